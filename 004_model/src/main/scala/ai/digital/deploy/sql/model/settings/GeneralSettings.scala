/*
 * Holds four string settings as an immutable case class.
 */
package ai.digital.deploy.sql.model.settings

case class GeneralSettings(headerColor: String,
                           instanceName: String,
                           loginScreenMessage: String,
                           logoFile: String)

object GeneralSettings {
    // Settings with no values set.
    def apply(): GeneralSettings = new GeneralSettings(null, null, null, null)
}
