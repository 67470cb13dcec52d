/*
 * Checks that permissions exist only after the two init calls and then carry the expected level
 * and root: stitch#view is global, deploy#initial is per CI under Environments, and
 * controltask#execute is both.
 */
package ai.digital.deploy.core.common.security.permission

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot
import com.torrotro.deployit.security.permission.Permission
import com.torrotro.deployit.security.permission.PermissionHandler.Level
import org.junit.jupiter.api.Assertions.{assertEquals, assertNull}
import org.junit.jupiter.api.Test

class PermissionsTest {

  @Test
  def initDefinesThePermissions(): Unit = {
    // stitch#view must be undefined here, so this relies on no earlier test in the same JVM having
    // called init.
    assertNull(Permission.find("stitch#view"))
    DeployitPermissions.init()
    StitchPermissions.init()
    assertEquals(Level.GLOBAL, Permission.find("stitch#view").getLevel)
    val deploy = Permission.find("deploy#initial")
    assertEquals(Level.CI, deploy.getLevel)
    assertEquals(ConfigurationItemRoot.ENVIRONMENTS, deploy.getRoot)
    assertEquals(ConfigurationItemRoot.ENVIRONMENTS, Permission.find("task#skip_step").getRoot)
    assertEquals(Level.BOTH, Permission.find("controltask#execute").getLevel)
  }
}
