/*
 * Wraps a single Int value, pluginsCountByCi, as its own record type.
 */
package ai.digital.deploy.metrics.model

case class PluginsCountByCi(
  pluginsCountByCi: Int
)
