/*
 * Holds an Int ciId together with a pluginType string.
 */
package ai.digital.deploy.metrics.model

case class PluginMetrics(
  ciId: Int,
  pluginType: String
) {
  /**
   * Ignores this instance's own fields and returns a new instance built only from the two
   * arguments.
   */
  def apply(ciId: Int, pluginType: String): PluginMetrics =
    new PluginMetrics(ciId, pluginType)
}
