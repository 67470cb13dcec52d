/*
 * Declares an empty trait that a type can extend without gaining any behaviour.
 */
package ai.digital.deploy.task.serdes.yaml

trait TaskerSerializableYaml
