/*
 * Scheduled cron job that, when fired, names itself as the target CI and asks for the control task
 * "gitPollExecute" to run on it with no parameters.
 */
package ai.digital.deploy.gitops.scheduler;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.xlplatform.scheduler.ci.ControlTaskInvokable;
import com.torrotro.xlplatform.scheduler.ci.CronJob;

import java.util.HashMap;
import java.util.Map;

@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.CONFIGURATION,
        description = "Base scheduled job that invokes a control task on itself")
public class GitPollScheduledJob extends CronJob implements ControlTaskInvokable {

    @Override
    public String getConfigurationItemId() {
        // The target CI is this job itself, found by its own id.
        return getId();
    }

    @Override
    public String getControlTaskName() {
        return "gitPollExecute";
    }

    @Override
    public Map<String, String> getControlTaskParams() {
        // A new empty map on each call, so the task gets no parameters.
        return new HashMap<>();
    }
}
