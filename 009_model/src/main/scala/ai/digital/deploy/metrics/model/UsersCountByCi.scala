/*
 * Wraps a single Long value, usersCountByCi, unlike the Int used for the plugin count.
 */
package ai.digital.deploy.metrics.model

case class UsersCountByCi(
  usersCountByCi: Long
)
