/*
 * Checks that the trigger leaves its registered work folders in place during EXECUTING and deletes
 * them, including non-empty ones, once a task reaches EXECUTED. After disable, it keeps a folder
 * even on DONE.
 */
package ai.digital.deploy.tasker.common

import com.torrotro.deployit.engine.api.execution.TaskExecutionState
import com.torrotro.deployit.engine.api.execution.TaskWithSteps
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent
import com.torrotro.deployit.repository.WorkDir
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import java.nio.file.Files
import scala.jdk.CollectionConverters._

class WorkdirCleanerTriggerTest {

  /**
   * Wraps a state in an event for a fixed task id, so the calls differ only in their state.
   */
  private def event(state: TaskExecutionState) = new TaskExecutionStateEvent(new TaskWithSteps("task-1"), state)

  @Test
  def foldersAreDeletedWhenTheTaskReachesAFinalState(): Unit = {
    val dirs = List(Files.createTempDirectory("wd"), Files.createTempDirectory("wd"))
    // A file in the first folder shows that deletion removes contents as well.
    Files.writeString(dirs.head.resolve("f.txt"), "x")
    val trigger = new WorkdirCleanerTrigger(dirs.map(d => new WorkDir(d.toFile)).asJava)

    trigger.taskStateChanged(event(TaskExecutionState.EXECUTING))
    assertEquals(List(true, true), dirs.map(Files.exists(_)))
    trigger.taskStateChanged(event(TaskExecutionState.EXECUTED))
    assertEquals(List(false, false), dirs.map(Files.exists(_)))
  }

  @Test
  def foldersAreKeptAfterDisable(): Unit = {
    val dir = Files.createTempDirectory("wd")
    val trigger = new WorkdirCleanerTrigger(new WorkDir(dir.toFile))
    trigger.disable()
    trigger.taskStateChanged(event(TaskExecutionState.DONE))
    assertEquals(true, Files.exists(dir))
    // The test removes the kept folder itself, because the disabled trigger left it.
    Files.delete(dir)
  }
}
