package com.torrotro.xlplatform.scheduler.ci;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public class CronJob extends BaseConfigurationItem {
}
