/*
 * Defines a virtual, unversioned configuration item under the configuration root whose id comes
 * from its type.
 */
package ai.digital.deploy.sql.model.settings

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION
import com.torrotro.deployit.plugin.api.udm.Metadata
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem

@Metadata(
  root = CONFIGURATION,
  virtual = true,
  versioned = false)
class FeatureSettings extends BaseConfigurationItem {

    import FeatureSettings._
    def generateId() {
        // The id is the fixed prefix followed by the type's string form, so every instance of one
        // type gets the same id.
        setId(BASE_FEATURE_ID + this.getType.toString)
    }

}

object FeatureSettings {
    val BASE_FEATURE_ID = "Configuration/features/"
}
