/**
 * Types declared in this package get the "git" type prefix.
 */
@Prefix("git")
package ai.digital.deploy.gitops.scheduler;

import com.torrotro.deployit.plugin.api.udm.Prefix;
