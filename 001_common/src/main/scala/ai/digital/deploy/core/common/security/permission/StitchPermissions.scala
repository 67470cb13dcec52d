package ai.digital.deploy.core.common.security.permission

import com.torrotro.deployit.security.permission.PermissionHandler.Level.GLOBAL
import com.torrotro.deployit.security.permission.Permission

/**
  * Stitch permissions definition
  */
object StitchPermissions {

  private val VIEW_PERMISSION_NAME = "stitch#view"

  /**
   * Defined when the object is first referenced, so this permission exists only after something,
   * such as init(), touches StitchPermissions.
   */
  var VIEW: Permission = Permission.definePermission(VIEW_PERMISSION_NAME, GLOBAL)

  /**
    * Initialization function that can be called to ensure all permissions are properly initialized.
    *
    * When using Scala objects to register types or perform other initialization tasks you need to ensure that the file
    * is 'touched' to trigger the initialization block.
    */
  def init(): Unit = {}
}
