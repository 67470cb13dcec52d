/*
 * Defines the fixed string keys for account metadata: most are built by putting the private
 * "Deploy_" prefix in front of a CamelCase name, and a few are left bare. The values are vals on a
 * Scala object, so every interpolated key is computed once, when the object is first accessed, and
 * stays the same after that. The keys fall into groups: deployment counts, license details,
 * instance and runtime facts, inventory and control-task totals, and user and CI counts.
 */
package ai.digital.deploy.pendo.utils

object PendoAccountMetadataConstants {
  /**
   * The one shared prefix for the interpolated keys. Changing it renames each of them together;
   * REPORT_DATE, for example, resolves to "Deploy_ReportDate".
   */
  private val DEPLOY_PREFIX = "Deploy_"

  /**
   * This key has no prefix and is the only one that starts in lower case, so its value is exactly
   * "accountId".
   */
  val ACCOUNT_ID = "accountId"

  val REPORT_DATE = s"${DEPLOY_PREFIX}ReportDate"
  /**
   * Yearly deployment totals. The constant name and the key text differ in case and separators, so
   * lookups must use the string value, e.g. "Deploy_StartedDeploymentsLastYearTotal".
   */
  val STARTED_DEPLOYMENTS_LAST_YEAR_TOTAL = s"${DEPLOY_PREFIX}StartedDeploymentsLastYearTotal"
  val SUCCESSFUL_DEPLOYMENTS_LAST_YEAR_TOTAL = s"${DEPLOY_PREFIX}SuccessfulDeploymentsLastYearTotal"
  val RETRIED_DEPLOYMENTS_LAST_YEAR_TOTAL = s"${DEPLOY_PREFIX}RetriedDeploymentsLastYearTotal"
  val ROLLBACK_DEPLOYMENTS_LAST_YEAR_TOTAL = s"${DEPLOY_PREFIX}RollbackDeploymentsLastYearTotal"
  val CANCELLED_DEPLOYMENTS_LAST_YEAR_TOTAL = s"${DEPLOY_PREFIX}CancelledDeploymentsLastYearTotal"
  /**
   * These four current-state totals name no time window, unlike the yearly, 24-hour and 30-day
   * keys around them.
   */
  val PENDING_DEPLOYMENTS_TOTAL = s"${DEPLOY_PREFIX}PendingDeploymentsTotal"
  val SCHEDULED_DEPLOYMENTS_TOTAL = s"${DEPLOY_PREFIX}ScheduledDeploymentsTotal"
  val QUEUED_DEPLOYMENTS_TOTAL = s"${DEPLOY_PREFIX}QueuedDeploymentsTotal"
  val ACTIVE_DEPLOYMENTS_TOTAL = s"${DEPLOY_PREFIX}ActiveDeploymentsTotal"
  val DEPLOYMENTS_LAST_24HOURS_TOTAL = s"${DEPLOY_PREFIX}DeploymentsLast24HoursTotal"
  val SUCCESSFUL_DEPLOYMENTS_LAST_24HOURS_TOTAL = s"${DEPLOY_PREFIX}SuccessfulDeploymentsLast24HoursTotal"
  val RETRIED_DEPLOYMENTS_LAST_24HOURS_TOTAL = s"${DEPLOY_PREFIX}RetriedDeploymentsLast24HoursTotal"
  val ROLLBACK_DEPLOYMENTS_LAST_24HOURS_TOTAL = s"${DEPLOY_PREFIX}RollbackDeploymentsLast24HoursTotal"
  val ABORTED_DEPLOYMENTS_LAST_24HOURS_TOTAL = s"${DEPLOY_PREFIX}AbortedDeploymentsLast24HoursTotal"
  val DEPLOYMENTS_LAST_30DAYS_TOTAL = s"${DEPLOY_PREFIX}DeploymentsLast30DaysTotal"
  val AVERAGE_DEPLOYMENT_TASKS_PER_DAY_PER_YEAR = s"${DEPLOY_PREFIX}AverageDeploymentTasksPerDayPerYear"
  val AVERAGE_DEPLOYMENT_TASKS_PER_DAY_PER_MONTH = s"${DEPLOY_PREFIX}AverageDeploymentTasksPerDayPerMonth"

  /**
   * License attributes all share the prefix. LICENSE resolves to "Deploy_License", which is also
   * the start of every other key in this group.
   */
  val LICENSED_PRODUCT = s"${DEPLOY_PREFIX}LicensedProduct"
  val LICENSED_TO = s"${DEPLOY_PREFIX}LicensedTo"
  val LICENSE_VERSION = s"${DEPLOY_PREFIX}LicenseVersion"
  val LICENSE_EDITION = s"${DEPLOY_PREFIX}LicenseEdition"
  val LICENSE_EXPIRES_AFTER = s"${DEPLOY_PREFIX}LicenseExpiresAfter"
  val LICENSE_PLUGINS = s"${DEPLOY_PREFIX}LicensePlugins"
  val LICENSE = s"${DEPLOY_PREFIX}License"

  val INSTANCE = s"${DEPLOY_PREFIX}Instance"
  /**
   * HOST, SATELLITE and APPLICATION skip the prefix, so their values are the bare words, e.g.
   * "Host". INSTANCE just above does carry "Deploy_".
   */
  val HOST = "Host"
  val SATELLITE = "Satellite"
  val APPLICATION = "Application"

  /**
   * The constant name and the value diverge here: DEPLOY_VERSION holds "Deploy_ProductVersion".
   */
  val DEPLOY_VERSION = s"${DEPLOY_PREFIX}ProductVersion"
  val VM_VERSION = s"${DEPLOY_PREFIX}VmVersion"
  val VM_ARGUMENTS = s"${DEPLOY_PREFIX}VmArguments"
  val OS = s"${DEPLOY_PREFIX}Os"
  val OS_ARCHITECTURE = s"${DEPLOY_PREFIX}OsArchitecture"
  val OS_AVAILABLE_PROCESSORS = s"${DEPLOY_PREFIX}OsAvailableProcessors"
  val SYSTEM_NAME = s"${DEPLOY_PREFIX}SystemName"
  val MAX_MEMORY = s"${DEPLOY_PREFIX}MaxMemory"
  val USED_MEMORY = s"${DEPLOY_PREFIX}UsedMemory"
  val MAIN_DB_TYPE = s"${DEPLOY_PREFIX}MainDbType"
  val ARCHIVE_DB_TYPE = s"${DEPLOY_PREFIX}ArchiveDbType"
  val CLUSTER_MODE = s"${DEPLOY_PREFIX}ClusterMode"
  val CLUSTER = s"${DEPLOY_PREFIX}Cluster"
  val NUMBER_OF_NODES = s"${DEPLOY_PREFIX}NumberOfNodes"

  /**
   * Inventory and control-task totals follow the same prefix-plus-name pattern as the deployment
   * counts.
   */
  val APPLICATIONS_TOTAL = s"${DEPLOY_PREFIX}ApplicationsTotal"
  val HOSTS_TOTAL = s"${DEPLOY_PREFIX}HostsTotal"
  val SATELLITES_TOTAL = s"${DEPLOY_PREFIX}SatellitesTotal"
  val WORKERS_TOTAL = s"${DEPLOY_PREFIX}WorkersTotal"
  val GLOBAL_ROLES_TOTAL = s"${DEPLOY_PREFIX}GlobalRolesTotal"
  val APPLICATION_FOLDERS_TOTAL = s"${DEPLOY_PREFIX}ApplicationFoldersTotal"
  val ENVIRONMENT_FOLDERS_TOTAL = s"${DEPLOY_PREFIX}EnvironmentFoldersTotal"
  val INFRASTRUCTURE_FOLDERS_TOTAL = s"${DEPLOY_PREFIX}InfrastructureFoldersTotal"
  val PLACEHOLDERS_TOTAL = s"${DEPLOY_PREFIX}PlaceholdersTotal"
  val PENDING_CONTROL_TASKS_TOTAL = s"${DEPLOY_PREFIX}PendingControlTasksTotal"
  val SCHEDULED_CONTROL_TASKS_TOTAL = s"${DEPLOY_PREFIX}ScheduledControlTasksTotal"
  val QUEUED_CONTROL_TASKS_TOTAL = s"${DEPLOY_PREFIX}QueuedControlTasksTotal"
  val ACTIVE_CONTROL_TASKS_TOTAL = s"${DEPLOY_PREFIX}ActiveControlTasksTotal"
  val CONTROL_TASKS_LAST_24HOURS_TOTAL = s"${DEPLOY_PREFIX}ControlTasksLast24HoursTotal"
  val CONTROL_TASKS_LAST_30DAYS_TOTAL = s"${DEPLOY_PREFIX}ControlTasksLast30DaysTotal"
  /**
   * Unlike the keys around them, these two end without "Total" in both the constant name and the
   * key string.
   */
  val SUCCESSFUL_CONTROL_TASKS_LAST_24HOURS = s"${DEPLOY_PREFIX}SuccessfulControlTasksLast24Hours"
  val ABORTED_CONTROL_TASKS_LAST_24HOURS = s"${DEPLOY_PREFIX}AbortedControlTasksLast24Hours"
  val AVERAGE_CONTROL_TASKS_PER_DAY_PER_YEAR = s"${DEPLOY_PREFIX}AverageControlTasksPerDayPerYear"
  val AVERAGE_CONTROL_TASKS_PER_DAY_PER_MONTH = s"${DEPLOY_PREFIX}AverageControlTasksPerDayPerMonth"

  /**
   * CI_COUNT has no prefix and equals "CiCount", while the license and instance CI counts below do
   * carry "Deploy_".
   */
  val CI_COUNT = "CiCount"
  val USERS_TOTAL = s"${DEPLOY_PREFIX}UsersTotal"
  val ENABLED_USERS_TOTAL = s"${DEPLOY_PREFIX}EnabledUsersTotal"
  val ENABLED_INTERNAL_USERS_TOTAL = s"${DEPLOY_PREFIX}EnabledInternalUsersTotal"
  val ENABLED_EXTERNAL_USERS_TOTAL = s"${DEPLOY_PREFIX}EnabledExternalUsersTotal"
  val INSTANCE_OVERTHERE_CI_COUNT = s"${DEPLOY_PREFIX}InstanceOverthereCiCount"
  val LICENSE_OVERTHERE_CI_COUNT = s"${DEPLOY_PREFIX}LicenseOverthereCiCount"
  val LICENSE_DEPLOYED_APPLICATION_CI_COUNT = s"${DEPLOY_PREFIX}LicenseDeployedApplicationCiCount"
  val INSTANCE_DEPLOYED_APPLICATION_CI_COUNT = s"${DEPLOY_PREFIX}InstanceDeployedApplicationCiCount"
  val LICENSE_SATELLITE_CI_COUNT = s"${DEPLOY_PREFIX}LicenseSatelliteCiCount"
  val INSTANCE_SATELLITE_CI_COUNT = s"${DEPLOY_PREFIX}InstanceSatelliteCiCount"
  /**
   * The key text is "Deploy_PluginUsedInDeploymentsLast180Days", which differs in wording from the
   * constant name. Any code that reads this key must match the string value.
   */
  val PLUGIN_DATA_BY_DEPLOYMENT_LAST_180_DAYS = s"${DEPLOY_PREFIX}PluginUsedInDeploymentsLast180Days"

}
