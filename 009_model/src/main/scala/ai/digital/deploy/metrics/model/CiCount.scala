/*
 * Pairs a path string with a Long ciCount value in one record.
 */
package ai.digital.deploy.metrics.model

case class CiCount(
  path: String,
  ciCount: Long
)
