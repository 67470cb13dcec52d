/*
 * Creates temporary work folders, sends a trigger the task states EXECUTING and then EXECUTED, and
 * prints whether the folders still exist after each. It then shows that a disabled trigger keeps
 * its folder after DONE, and the example deletes that folder itself.
 */
package examples.tasker

import ai.digital.deploy.tasker.common.WorkdirCleanerTrigger
import com.torrotro.deployit.engine.api.execution.{TaskExecutionState, TaskWithSteps}
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent
import com.torrotro.deployit.repository.WorkDir

import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters._

/** The host's part: registers work folders with the trigger and sends it the task's state changes. */
object WorkdirCleanupExample extends App {
  def dirs(n: Int): List[Path] = List.fill(n)(Files.createTempDirectory("workdir"))
  def exist(ds: List[Path]) = ds.map(d => s"${d.getFileName}: ${if (Files.exists(d)) "exists" else "deleted"}").mkString(", ")
  /**
   * Wraps the state in an event for a fixed task id and hands it to the trigger.
   */
  def send(trigger: WorkdirCleanerTrigger, state: TaskExecutionState) =
    trigger.taskStateChanged(new TaskExecutionStateEvent(new TaskWithSteps("task-1"), state))

  val cleaned = dirs(2)
  // A file in one folder makes it non-empty, so the cleanup has to remove contents as well.
  Files.writeString(cleaned.head.resolve("artifact.txt"), "content")
  val trigger = new WorkdirCleanerTrigger(cleaned.map(d => new WorkDir(d.toFile)).asJava)
  send(trigger, TaskExecutionState.EXECUTING)
  println(s"after EXECUTING: ${exist(cleaned)}")
  send(trigger, TaskExecutionState.EXECUTED)
  println(s"after EXECUTED: ${exist(cleaned)}")

  val kept = dirs(1)
  val disabled = new WorkdirCleanerTrigger(new WorkDir(kept.head.toFile))
  disabled.disable()
  send(disabled, TaskExecutionState.DONE)
  println(s"disabled trigger, after DONE: ${exist(kept)}")
  // Removes the folder the disabled trigger left behind, using WorkDir.delete.
  new WorkDir(kept.head.toFile).delete()
}
