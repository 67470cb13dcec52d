package examples.gitops;

import ai.digital.deploy.gitops.scheduler.GitPollScheduledJob;

import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Parameters;
import com.torrotro.xlplatform.scheduler.ci.ControlTaskInvokable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The host's scheduler fires two GitPoll jobs (GitPollScheduledJob): each names its CI, the control task
 * gitPollExecute and its parameters, and the scheduler runs that control task on the CI, as the GitPoll
 * type's definition gives it.
 */
public final class ScheduledPoll {

    public static void main(String[] args) throws Exception {
        Path tmp = Files.createTempDirectory("gitops-schedule");
        System.setProperty("user.dir", tmp.resolve("server").toString());
        for (String id : new String[] {"Applications/portal", "Applications/portal/7.0", "Environments/staging",
                "Environments/qa"}) {
            GitRepos.createCi(id, id.startsWith("Env") ? "udm.Environment" : "udm.DeploymentPackage");
        }
        GitRepos.remote(tmp.resolve("staging"), "prod/deployment.yaml",
                "kind: Deployment\nspec:\n  package: Applications/portal/7.0\n  environment: Environments/staging\n");
        GitRepos.remote(tmp.resolve("qa"), "prod/deployment.yaml",
                "kind: Deployment\nspec:\n  package: Applications/portal/7.0\n  environment: Environments/qa\n");
        GitPollScheduledJob staging = PollDeployment.poll(tmp.resolve("staging"), "Configuration/staging", "deployment.yaml");
        GitPollScheduledJob qa = PollDeployment.poll(tmp.resolve("qa"), "Configuration/qa", "deployment.yaml");

        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", null, List.of()));
        for (GitPollScheduledJob job : List.of(staging, qa, staging)) {
            fire(job);
        }
        // A mistake the poll checks: the job fires in the name of a user other than the admin.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("deployer", null, List.of()));
        fire(qa);
    }

    /** The scheduler's part when a job is due: it runs the job's control task on the CI the job names. */
    private static void fire(ControlTaskInvokable job) throws Exception {
        ConfigurationItem ci = ServiceHolder.getRepositoryService().read(job.getConfigurationItemId());
        System.out.println("== " + job.getConfigurationItemId() + " (" + ci.getType() + "): " + job.getControlTaskName()
                + " " + job.getControlTaskParams());
        try {
            Parameters runOpts = new Parameters();
            job.getControlTaskParams().forEach(runOpts::setProperty);
            SimpleExecutionContext ctx = PollDeployment.runControlTask(job.getControlTaskName(), ci, runOpts);
            Object tasks = ctx.getAttribute("gitOps.deploymentTaskIds");
            System.out.println("   -> " + (tasks != null ? "tasks " + tasks : ctx.getAttribute("gitOps.deploymentSkipReason")));
        } catch (RuntimeException e) {
            System.out.println("   -> refused: " + e.getMessage());
        }
    }
}
