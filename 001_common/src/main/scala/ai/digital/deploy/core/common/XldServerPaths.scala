/*
 * Fixed file locations for server configuration, extensions and plugins; each path is relative, so
 * it resolves against the process working directory.
 */
package ai.digital.deploy.core.common

import java.io.File

object XldServerPaths {
  val CENTRAL_CONFIG_PATH: String = "centralConfiguration"
  val CENTRAL_CONFIG_FOLDER = new File(CENTRAL_CONFIG_PATH)
  val CONFIG_FOLDER: File = new File("conf")
  val DEFAULT_CENTRAL_CONFIG_VERSION_FILE: File = new File("conf", "central-config.version")
  val DEFAULT_CONFIGURATION_FILE: File = new File("conf", "deployit.conf")
  val EXT_FOLDER: File = new File("ext")
  /**
   * Built on CENTRAL_CONFIG_FOLDER, so it moves with CENTRAL_CONFIG_PATH.
   */
  val TYPE_DEFAULTS: File = new File(CENTRAL_CONFIG_FOLDER, "type-defaults.properties")

  val XL_HOTFIX_PLUGINS_FOLDER = new File("hotfix/plugins")
  val XL_PLUGIN_EXTENSION = "xldp"
  val XL_PLUGINS_LOCAL_FOLDER = new File("plugins/__local__")
  val XL_PLUGINS_OFFICIAL_FOLDER = new File("plugins/xld-official")
}
