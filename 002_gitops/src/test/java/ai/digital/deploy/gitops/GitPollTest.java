/*
 * Tests the gitPollExecute control task of a git.GitPoll job that sits under a GitDirectory: it
 * reads a deployment file from the polled folder and creates one deployment task for each
 * Deployment document. Every test logs in as admin first and clears the security context
 * afterwards. poll builds the GitSource, the GitDirectory and the stored job, and fire replays
 * what the scheduler does with the job's CI id, task name and parameters. The tests cover policy
 * enforcement, skipping when the deployment file has no new commit, the scheduler path, refusal
 * rules, and validation failures that create no task.
 */
package ai.digital.deploy.gitops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.digital.deploy.gitops.scheduler.GitPollScheduledJob;
import ai.digital.deploy.gitops.step.GitRepositoryValidationStep;

import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.engine.api.YamlAsCodeService;
import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Parameters;
import com.torrotro.xlplatform.scheduler.ci.ControlTaskInvokable;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class GitPollTest extends ServerHomeTest {

    /**
     * Two Deployment documents for the same environment; the first requests ARCHIVE, which clashes
     * with the NOOP policy that each test's poll sets.
     */
    private static final String DEPLOYMENTS = "kind: Deployment\nspec:\n  package: Applications/poll-web/1.0\n"
            + "  environment: Environments/poll-dev\n  onSuccessPolicy: ARCHIVE\n---\n"
            + "kind: Deployment\nspec:\n  package: Applications/poll-api/2.0\n  environment: Environments/poll-dev\n";

    @BeforeEach
    void admin() {
        // The poll task refuses any user other than admin, so each test starts authenticated as
        // admin.
        login("admin");
    }

    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    private static void login(String user) {
        // An authentication that carries only a user name, with no credentials and an empty
        // authority list.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, List.of()));
    }

    /** The host's scheduler: it runs the job's control task on the CI the job names, with the job's parameters. */
    static SimpleExecutionContext fire(ControlTaskInvokable job) throws Exception {
        // The job carries only the CI id, task name and parameters, so the CI is read back from
        // the repository.
        ConfigurationItem ci = ServiceHolder.getRepositoryService().read(job.getConfigurationItemId());
        Parameters runOpts = new Parameters();
        // Each scheduler parameter is copied into the run options handed to the control task.
        job.getControlTaskParams().forEach(runOpts::setProperty);
        return run(controlTask(job.getControlTaskName(), ci, runOpts));
    }

    private GitPollScheduledJob poll(String sourceId, Path origin, String deploymentFile) {
        GitFixture.ci(sourceId, "git.GitSource", "url", GitFixture.url(origin));
        GitFixture.ci(sourceId + "/dir", "git.GitDirectory", "branch", "main", "gitRepositoryPath", "deploy");
        // Created through the git.GitPoll descriptor, so the instance is a GitPollScheduledJob
        // with an id nested under the directory.
        GitPollScheduledJob poll = (GitPollScheduledJob) Type.valueOf("git.GitPoll").getDescriptor()
                .newInstance(sourceId + "/dir/poll");
        poll.setProperty("deploymentFile", deploymentFile);
        // Poll-level settings that every created task must carry, whatever the deployment file
        // asks for.
        poll.setProperty("allowConcurrentDeployments", true);
        poll.setProperty("onSuccessPolicy", "NOOP");
        ServiceHolder.getRepositoryService().create(poll);
        return poll;
    }

    private static void targets(String... ids) {
        for (String id : ids) {
            // The package and environment ids must exist for the deployment documents to resolve,
            // so each one is created as a udm.Directory.
            GitFixture.ci(id, "udm.Directory");
        }
    }

    private static List<String> lines(SimpleExecutionContext ctx, String part) {
        return ctx.getLog().stream().filter(l -> l.contains(part)).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static List<String> tasks(SimpleExecutionContext ctx) {
        // Holds the ids of the created deployment tasks; it stays null when no task is created.
        return (List<String>) ctx.getAttribute("gitOps.deploymentTaskIds");
    }

    @Test
    void pollDeploysEachDocumentWithThePollsPolicyOncePerCommitOfTheDeploymentFile() throws Exception {
        targets("Applications/poll-web", "Applications/poll-web/1.0", "Applications/poll-api",
                "Applications/poll-api/2.0", "Environments/poll-dev");
        Git git = GitFixture.repository(tmp.resolve("origin"), "deploy/deployment.yaml", DEPLOYMENTS);
        GitPollScheduledJob poll = poll("Configuration/poll-src", tmp.resolve("origin"), "deployment.yaml");

        // No run options are needed; the job's own properties drive the poll.
        SimpleExecutionContext first = run(controlTask("gitPollExecute", poll, null));
        assertNull(first.getAttribute("failed"));
        List<String> tasks = tasks(first);
        assertEquals(2, tasks.size());
        assertNotEquals(tasks.get(0), tasks.get(1));
        // One task per document, logged in document order.
        assertEquals(List.of(
                "Deployment task ID " + tasks.get(0) + " created for Applications/poll-web/1.0 to Environments/poll-dev",
                "Deployment task ID " + tasks.get(1) + " created for Applications/poll-api/2.0 to Environments/poll-dev"),
                lines(first, "Deployment task ID"));
        // The conflicting file value is logged at ERROR level, yet the run does not fail and the
        // poll's NOOP wins.
        assertEquals(List.of("ERROR \t- 'onSuccessPolicy' is set to ARCHIVE in the deployment file, but the Git Poll "
                + "configuration enforces NOOP. The deployment file value is ignored."), lines(first, "\t- "));
        YamlAsCodeService service = (YamlAsCodeService) ServiceHolder.getXLDAsCodeService();
        for (String task : tasks) {
            assertEquals("NOOP", service.getTask(task).path("onSuccessPolicy").asString());
            assertTrue(service.getTask(task).path("allowConcurrentDeployments").asBoolean());
        }

        // This commit leaves deployment.yaml untouched, so the next poll creates no task and
        // records why.
        GitFixture.commit(git, "deploy/README.md", "not the deployment file");
        SimpleExecutionContext unchanged = run(controlTask("gitPollExecute", poll, null));
        assertNull(unchanged.getAttribute("failed"));
        assertNull(tasks(unchanged));
        assertEquals("No changes detected — deployment skipped.", unchanged.getAttribute("gitOps.deploymentSkipReason"));

        // A new commit to the deployment file triggers deployment again; with ARCHIVE replaced by
        // NOOP, no conflict line is logged.
        GitFixture.commit(git, "deploy/deployment.yaml", DEPLOYMENTS.replace("ARCHIVE", "NOOP"));
        SimpleExecutionContext changed = run(controlTask("gitPollExecute", poll, null));
        assertNull(changed.getAttribute("failed"));
        assertEquals(2, tasks(changed).size());
        assertTrue(lines(changed, "\t- ").isEmpty());
    }

    @Test
    void changeDetectionWithoutDeploymentFileStillReadiesTheRepository() throws Exception {
        GitFixture.repository(tmp.resolve("nofile"), "deploy/a.yaml", "kind: Applications\n");
        // Built directly, with several null arguments and a final true flag, the validation step
        // succeeds although deploy holds only a.yaml.
        assertEquals(StepExitCode.SUCCESS, new GitRepositoryValidationStep(GitFixture.url(tmp.resolve("nofile")), null, null,
                "deploy", "Configuration/nofile/dir", "main", null, true).execute(new SimpleExecutionContext()));
    }

    @Test
    void scheduledJobInvokesThePollControlTaskOnItself() throws Exception {
        targets("Applications/sched-app", "Applications/sched-app/3.1", "Environments/sched-prod");
        GitFixture.repository(tmp.resolve("sched"), "deploy/deployment.yaml",
                "kind: Deployment\nspec:\n  package: Applications/sched-app/3.1\n  environment: Environments/sched-prod\n");
        GitPollScheduledJob job = poll("Configuration/sched-src", tmp.resolve("sched"), "deployment.yaml");

        // The job's CI id is the poll's own id, so the scheduler runs the task on the poll itself.
        assertEquals("Configuration/sched-src/dir/poll", job.getConfigurationItemId());
        SimpleExecutionContext ctx = fire(job);
        assertNull(ctx.getAttribute("failed"));
        assertEquals(1, tasks(ctx).size());
    }

    @Test
    void pollIsRefusedToOthersThanAdminAndWithoutDeploymentFile() throws Exception {
        // The deployment file is a single blank, and the origin path is never created.
        GitPollScheduledJob blank = poll("Configuration/blank-src", tmp.resolve("none"), " ");
        login("deployer");
        // The user check comes before the deployment-file check, so the deployer sees only the
        // admin message.
        assertEquals("Git polling can only be executed by the \"admin\" user.",
                assertThrows(RuntimeException.class, () -> fire(blank)).getMessage());
        login("admin");
        assertEquals("Deployment YAML File must be configured on Configuration/blank-src/dir.",
                assertThrows(RuntimeException.class, () -> fire(blank)).getMessage());
        ConfigurationItem directory = ServiceHolder.getRepositoryService().read("Configuration/blank-src/dir");
        // gitPollExecute exists on git.GitPoll only; asking a GitDirectory's descriptor for it
        // throws IllegalArgumentException.
        assertEquals("Control task gitPollExecute is not defined on type git.GitDirectory",
                assertThrows(IllegalArgumentException.class, () -> controlTask("gitPollExecute", directory, null)).getMessage());
    }

    @Test
    void deploymentFileWithAnotherKindOrAnInvalidPolicyCreatesNoTask() throws Exception {
        // deployment.yaml gains an Environments document; bad-policy.yaml has a string "yes" for
        // the boolean and DELETE for the policy.
        GitFixture.repository(tmp.resolve("mixed"), "deploy/deployment.yaml",
                DEPLOYMENTS + "---\nkind: Environments\nspec: []\n",
                "deploy/bad-policy.yaml", "kind: Deployment\nspec:\n  package: Applications/x/1\n"
                        + "  environment: Environments/x\n  allowConcurrentDeployments: \"yes\"\n  onSuccessPolicy: DELETE\n");

        SimpleExecutionContext mixed = fire(poll("Configuration/mixed-src", tmp.resolve("mixed"), "deployment.yaml"));
        // Both cases stop at the YAML validation step, before any deployment task is created.
        assertEquals("Validating Changes in YAML", mixed.getAttribute("failed"));
        assertEquals(List.of("ERROR Invalid kind 'Environments' found in: deployment.yaml"), lines(mixed, "Invalid kind"));

        SimpleExecutionContext bad = fire(poll("Configuration/bad-src", tmp.resolve("mixed"), "bad-policy.yaml"));
        assertEquals("Validating Changes in YAML", bad.getAttribute("failed"));
        // Both invalid fields are reported, each on its own tab-indented ERROR line.
        assertEquals(List.of("ERROR \t- 'allowConcurrentDeployments' must be a boolean, but was: yes",
                "ERROR \t- 'onSuccessPolicy' must be one of [NOOP, ARCHIVE], but was: DELETE"), lines(bad, "\t- "));
        assertNull(tasks(bad));
    }
}
