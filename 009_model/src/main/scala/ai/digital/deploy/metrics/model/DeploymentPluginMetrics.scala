/*
 * Minimal pairing of a deployment task id with its item type.
 */
package ai.digital.deploy.metrics.model

case class DeploymentPluginMetrics(taskId : String, ciType : String)
