package ai.digital.deploy.core.common.security.permission

import com.torrotro.deployit.security.permission.PermissionHandler.Level.{BOTH, CI, GLOBAL}
import com.torrotro.deployit.plugin.api.udm.Metadata
import com.torrotro.deployit.security.permission.Permission

/**
  * Core permissions.
  */
object DeployitPermissions {

  /**
    * Permission to perform discovery
    */
  val DISCOVERY: Permission = Permission.definePermission("discovery", GLOBAL)

  /**
    * Permission to reassign a task to another user
    */
  val TASK_ASSIGN: Permission = Permission.definePermission("task#assign", GLOBAL)

  /**
    * Permission to view a task
    */
  val TASK_VIEW: Permission = Permission.definePermission("task#view", GLOBAL)

  /**
    * Permission to preview the result of a step
    */
  val TASK_PREVIEWSTEP: Permission = Permission.definePermission("task#preview_step", GLOBAL)

  /**
    * Permission to execute a single control task
    */
  val CONTROLTASK_EXECUTE: Permission = Permission.definePermission("controltask#execute", BOTH)

  /**
    * Permission to import a new version into an application
    */
  val IMPORT_INITIAL: Permission = Permission.definePermission("import#initial", CI, Metadata.ConfigurationItemRoot.APPLICATIONS, true)

  /**
    * Permission to import a version for upgrading an application
    */
  val IMPORT_UPGRADE: Permission = Permission.definePermission("import#upgrade", CI, Metadata.ConfigurationItemRoot.APPLICATIONS, true)

  /**
    * Permission to import a version for removal from the repository
    */
  val IMPORT_REMOVE: Permission = Permission.definePermission("import#remove", CI, Metadata.ConfigurationItemRoot.APPLICATIONS, true)

  /**
    * Permission to deploy an initial version of an application
    */
  val DEPLOY_INITIAL: Permission = Permission.definePermission("deploy#initial", CI, Metadata.ConfigurationItemRoot.ENVIRONMENTS, true)

  /**
    * Permission to deploy an upgrade version of an application
    */
  val DEPLOY_UPGRADE: Permission = Permission.definePermission("deploy#upgrade", CI, Metadata.ConfigurationItemRoot.ENVIRONMENTS, true)

  /**
    * Permission to undeploy a version from an environment
    */
  val UNDEPLOY: Permission = Permission.definePermission("deploy#undeploy", CI, Metadata.ConfigurationItemRoot.ENVIRONMENTS, true)

  /**
    * Permission to move a step up or down
    */
  val TASK_MOVESTEP: Permission = Permission.definePermission("task#move_step", BOTH, Metadata.ConfigurationItemRoot.ENVIRONMENTS)

  /**
    * Permission to skip a step
    */
  val TASK_SKIPSTEP: Permission = Permission.definePermission("task#skip_step", BOTH, Metadata.ConfigurationItemRoot.ENVIRONMENTS)

  /**
    * Permission to take over a task
    */
  val TASK_TAKEOVER: Permission = Permission.definePermission("task#takeover", BOTH, Metadata.ConfigurationItemRoot.ENVIRONMENTS)

  /**
    * Permission to view reports
    */
  val REPORT_VIEW: Permission = Permission.definePermission("report#view", GLOBAL)

  /**
    * Initialization function that can be called to ensure all permissions are properly initialized.
    *
    * When using Scala objects to register types or perform other initialization tasks you need to ensure that the file
    * is 'touched' to trigger the initialization block.
    */
  def init(): Unit = {
  }
}
