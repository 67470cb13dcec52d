/*
 * Listens to task execution events and deletes the registered work directories once the task
 * reaches a final state. Directories come in through the constructors, step events are ignored,
 * and calling disable() before the final event makes the listener only log that the directories
 * are kept.
 */
package ai.digital.deploy.tasker.common

import java.util

import com.torrotro.deployit.engine.spi.execution.{IgnoreOnRollbackExecutionStateListener, NonRemotableExecutionStateListener, StepExecutionStateEvent, TaskExecutionStateEvent}
import com.torrotro.deployit.repository.WorkDir
import grizzled.slf4j.Logging
import org.slf4j.LoggerFactory

import scala.jdk.CollectionConverters._

class WorkdirCleanerTrigger extends NonRemotableExecutionStateListener with IgnoreOnRollbackExecutionStateListener with Logging {

  final private val workDirs = new util.ArrayList[WorkDir]()
  /**
   * Set only by disable(); it is never reset, so once disabled this instance never deletes
   * anything.
   */
  private var keepWorkdirsIntactOnTaskEnd = false

  def this(workDir: WorkDir) = {
    this()
    workDirs.add(workDir)
  }

  def this(dirs: util.List[WorkDir]) = {
    this()
    for (dir <- dirs.asScala) {
      logger.debug(s"Registering workdir [$dir] for cleanup on task completion.")
      workDirs.add(dir)
    }
  }

  override def stepStateChanged(event: StepExecutionStateEvent): Unit = {}

  override def taskStateChanged(event: TaskExecutionStateEvent): Unit = {
    // Non-final states do nothing.
    if (event.currentState.isFinal) if (!keepWorkdirsIntactOnTaskEnd) {
      WorkdirCleanerTrigger.logger.info("Cleaning Workdirs [{}] for task [{}]", workDirs, event.task.getId)
      cleanWorkdirs()
    }
    else WorkdirCleanerTrigger.logger.info("Workdirs [{}] are kept intact for task [{}]", workDirs, event.task.getId)
  }

  private def cleanWorkdirs(): Unit = {
    for (workDir <- workDirs.asScala) {
      try workDir.delete()
      catch {
        // Catching per directory lets the loop go on, so one failed delete does not leave the
        // later directories in place.
        case re: RuntimeException =>
          WorkdirCleanerTrigger.logger.error("Failed to clean WorkDir [{}]", workDir)
      }
    }
  }

  /**
   * Returns the backing list itself, so directories a caller adds here are deleted too.
   */
  def getWorkDirs: util.List[WorkDir] = workDirs

  override def disable(): Unit = {
    keepWorkdirsIntactOnTaskEnd = true
  }
}

object WorkdirCleanerTrigger extends Serializable {
  private val logger = LoggerFactory.getLogger(classOf[WorkdirCleanerTrigger])
}
