/*
 * Seeds packages and an environment, commits two deployment files under prod to a local remote,
 * and creates a GitPoll CI below a GitDirectory. It then runs gitPollExecute four times: a first
 * poll, a poll with no new commit, a poll after a commit, and a poll of a second source that reads
 * mixed.yaml. Finally it asks for gitPollExecute on a GitDirectory and catches the
 * IllegalArgumentException. runControlTask runs the steps in one context and returns that context.
 * Callers read gitOps.deploymentTaskIds, gitOps.deploymentSkipReason or failed from it. The admin
 * authentication is set before any poll runs.
 */
package examples.gitops;

import ai.digital.deploy.gitops.scheduler.GitPollScheduledJob;

import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.engine.api.YamlAsCodeService;
import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Parameters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Runs the GitPoll control task gitPollExecute (delegate gitOpsPollDeployment) as the admin: a deployment
 * file with two Deployments, a poll with no new commit, a new commit, a file holding another kind, and the
 * task asked of a GitDirectory, whose type does not define it.
 */
public final class PollDeployment {

    public static void main(String[] args) throws Exception {
        Path tmp = Files.createTempDirectory("gitops-poll");
        // The server's working directory, under which the poll keeps work/git_repos and work/gitops-poll-state.
        System.setProperty("user.dir", tmp.resolve("server").toString());
        // The admin is installed as the current authentication, with null credentials and no
        // authorities, for every poll that follows.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", null, List.of()));
        for (String id : new String[] {"Applications/shop", "Applications/shop/1.0", "Applications/shop/1.1",
                "Applications/billing", "Applications/billing/4.2", "Environments/production"}) {
            // Ids beginning with "Env" become udm.Environment and all the others
            // udm.DeploymentPackage. For example, Applications/shop is created as a package too.
            GitRepos.createCi(id, id.startsWith("Env") ? "udm.Environment" : "udm.DeploymentPackage");
        }
        // Two Deployment documents are joined by "---". Only the first carries onSuccessPolicy
        // ARCHIVE, while the poll CI itself is set to NOOP.
        String deployments = "kind: Deployment\nspec:\n  package: Applications/shop/1.0\n"
                + "  environment: Environments/production\n  onSuccessPolicy: ARCHIVE\n---\n"
                + "kind: Deployment\nspec:\n  package: Applications/billing/4.2\n  environment: Environments/production\n";
        // Both files go into one commit. mixed.yaml is the same two documents followed by an
        // Environments document.
        Git remote = GitRepos.remote(tmp.resolve("releases"), "prod/deployment.yaml", deployments,
                // A mistake the poll checks: a deployment file may hold only Deployment documents.
                "prod/mixed.yaml", deployments + "---\nkind: Environments\nspec: []\n");
        GitPollScheduledJob poll = poll(tmp.resolve("releases"), "Configuration/releases", "deployment.yaml");

        // The first poll sees the commit made above and prints its deployment task ids.
        System.out.println("== first poll: " + run(poll).getAttribute("gitOps.deploymentTaskIds"));
        // No commit is made between the first and second polls, so this run prints the skip reason
        // attribute instead.
        System.out.println("== second poll, nothing new: " + run(poll).getAttribute("gitOps.deploymentSkipReason"));
        // The replace changes only the first document's package, to Applications/shop/1.1, which
        // was created at the start.
        GitRepos.commit(remote, "prod/deployment.yaml", deployments.replace("shop/1.0", "shop/1.1"));
        SimpleExecutionContext third = run(poll);
        System.out.println("== after a new commit: " + third.getAttribute("gitOps.deploymentTaskIds"));
        // Each task id from the third poll is looked up through the as-code service's getTask.
        for (Object task : (List<?>) third.getAttribute("gitOps.deploymentTaskIds")) {
            System.out.println("   task " + task + ": "
                    + ((YamlAsCodeService) ServiceHolder.getXLDAsCodeService()).getTask(task.toString()));
        }
        // A second source on the same remote reads mixed.yaml. failed holds the failing step's
        // description, or null if every step succeeded.
        System.out.println("== a file with another kind: failed at "
                + run(poll(tmp.resolve("releases"), "Configuration/mixed", "mixed.yaml")).getAttribute("failed"));
        try {
            // Configuration/mixed/prod is the git.GitDirectory that the poll call above created.
            run(ServiceHolder.getRepositoryService().read("Configuration/mixed/prod"));
        } catch (IllegalArgumentException e) {
            System.out.println("== gitPollExecute on a GitDirectory: refused: " + e.getMessage());
        }
    }

    /**
     * Creates three CIs in order: the source, its prod directory on main, and the poll below that
     * directory. The poll is made by the git.GitPoll descriptor, so it can be cast to
     * GitPollScheduledJob.
     */
    static GitPollScheduledJob poll(Path remote, String sourceId, String deploymentFile) {
        GitRepos.createCi(sourceId, "git.GitSource", "url", remote.toUri().toString());
        GitRepos.createCi(sourceId + "/prod", "git.GitDirectory", "gitRepositoryPath", "prod", "branch", "main");
        GitPollScheduledJob poll = (GitPollScheduledJob) Type.valueOf("git.GitPoll").getDescriptor()
                .newInstance(sourceId + "/prod/poll");
        // The properties are set before create, so they are saved with the poll.
        poll.setProperty("deploymentFile", deploymentFile);
        poll.setProperty("allowConcurrentDeployments", false);
        poll.setProperty("onSuccessPolicy", "NOOP");
        ServiceHolder.getRepositoryService().create(poll);
        return poll;
    }

    static SimpleExecutionContext run(ConfigurationItem poll) throws Exception {
        // gitPollExecute is run with null run options.
        return runControlTask("gitPollExecute", poll, null);
    }

    /** As the server does: the control task's steps run in one context until one fails. */
    static SimpleExecutionContext runControlTask(String controlTask, ConfigurationItem ci, Parameters runOpts)
            throws Exception {
        SimpleExecutionContext ctx = new SimpleExecutionContext();
        for (Step step : GitRepos.controlTask(controlTask, ci, runOpts)) {
            if (step.execute(ctx) != StepExitCode.SUCCESS) {
                // The failing step's description is stored in the context itself, so callers can
                // read it like any other attribute.
                ctx.setAttribute("failed", step.getDescription());
                break;
            }
        }
        return ctx;
    }
}
