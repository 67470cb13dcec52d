/*
 * Boots the permissions service on a random port bound to loopback, checks that the context runs
 * with no DataSource bean, and always closes it.
 */
package ai.digital.deploy.permissions

import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import org.springframework.boot.SpringApplication

import javax.sql.DataSource

class PermissionsServiceApplicationTest {

  @Test
  def bootsWithoutADataSource(): Unit = {
    val context = SpringApplication.run(classOf[PermissionsServiceApplication], "--server.port=0", "--server.address=127.0.0.1")
    try {
      assertTrue(context.isRunning)
      assertEquals(0, context.getBeanNamesForType(classOf[DataSource]).length)
    } finally context.close()
  }
}
