package examples.common

import ai.digital.deploy.core.common.security.permission.{DeployitPermissions, StitchPermissions}
import com.torrotro.deployit.security.permission.Permission

/** The host's part: initializes the permission objects at start-up, then looks permissions up by name. */
object PermissionsExample extends App {
  DeployitPermissions.init()
  StitchPermissions.init()
  for (name <- List("discovery", "deploy#initial", "task#skip_step", "import#remove", "stitch#view", "deploy#everything"))
    println(s"$name -> ${Option(Permission.find(name)).getOrElse("not defined")}")
}
