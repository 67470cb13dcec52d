/*
 * Checks that generateId sets a feature settings id of Configuration/features/ followed by the
 * class name, and that GeneralSettings() equals one built from four nulls.
 */
package ai.digital.deploy.sql.model.settings

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SettingsTest {

  @Test
  def featureSettingsIdIsMadeFromItsType(): Unit = {
    val settings = new FeatureSettings
    settings.generateId()
    assertEquals("Configuration/features/" + classOf[FeatureSettings].getName, settings.getId)
  }

  @Test
  def generalSettingsWithoutArgumentsHaveNoValues(): Unit =
    assertEquals(GeneralSettings(null, null, null, null), GeneralSettings())
}
