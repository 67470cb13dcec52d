package ai.digital.deploy.sql.model.settings

/**
 * As a case class, equality and hashing compare all four string fields.
 */
case class GeneralSettings(headerColor: String,
                           instanceName: String,
                           loginScreenMessage: String,
                           logoFile: String)

object GeneralSettings {
    // Calls itself without end; it never returns a value.
    @scala.annotation.tailrec
    def apply(): GeneralSettings = apply()
}
