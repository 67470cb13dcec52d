/*
 * Checks that calling an existing CiMetrics or CiPluginMetrics with a new id yields a record that
 * carries that id. In the instance call the plugin list comes after the first user, not before it.
 */
package ai.digital.deploy.metrics.model

import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MetricsApplyTest {

  @Test
  def instanceApplyTakesTheGivenCiId(): Unit = {
    val now = DateTime.now()
    val ci = CiMetrics(1, "app", "udm.Application", "Applications/app", "admin", now, "admin", now)
    assertEquals(2, ci(2, "app", "udm.Application", "Applications/app", "admin", now, "admin", now).id)
    val plugin = CiPluginMetrics(1, "app", "udm.Application", "Applications/app", List("p"), "admin", now, "admin", now)
    assertEquals(2, plugin(2, "app", "udm.Application", "Applications/app", "admin", List("p"), now, "admin", now).id)
  }
}
