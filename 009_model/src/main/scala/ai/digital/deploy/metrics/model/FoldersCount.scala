/*
 * Pairs a path string with its foldersCount, held as a Long.
 */
package ai.digital.deploy.metrics.model

case class FoldersCount(
  path: String,
  foldersCount: Long
)
