/*
 * Tests GitOpsApplyStep end to end against real local Git repositories. Each test builds an origin
 * repository with GitFixture and clones it with GitCloneStep under the server home that
 * ServerHomeTest sets up. It then runs the apply step and checks three things: the exit code, the
 * log lines collected in a SimpleExecutionContext, and the CIs that reach the repository service.
 * The tests cover the order in which files are applied, how failed and empty files are counted,
 * which clone is picked when no path is given, and what happens when no as-code service is
 * registered. ServiceHolder is static shared state, so the test that clears its service restores
 * it in a finally block.
 */
package ai.digital.deploy.gitops.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.digital.deploy.gitops.GitFixture;
import ai.digital.deploy.gitops.ServerHomeTest;

import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.engine.api.XLDAsCodeService;
import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class GitOpsApplyStepTest extends ServerHomeTest {


    /**
     * Builds an origin repository under tmp from the given path/content pairs and points a
     * git.GitSource CI with the given id at it. It clones with a null target path, so a later
     * apply step has to find the clone by itself. If the clone does not succeed, the test stops
     * here.
     */
    private ConfigurationItem clonedSource(String id, String... files) throws Exception {
        GitFixture.repository(tmp.resolve("origin"), files);
        ConfigurationItem source = GitFixture.ci(id, "git.GitSource", "url", GitFixture.url(tmp.resolve("origin")));
        assertEquals(StepExitCode.SUCCESS, new GitCloneStep(source, null).execute(new SimpleExecutionContext()));
        return source;
    }

    @Test
    void appliesClonedFilesDictionariesFirstAndCountsFailures() throws Exception {
        // Six files: four valid documents across three kinds, one spec entry with no type, and one
        // empty file.
        ConfigurationItem source = clonedSource("Configuration/apply-src",
                "applications/app.yaml", "kind: Applications\nspec:\n- name: Applications/apply-app\n"
                        + "  type: udm.Application\n  children:\n  - name: \"1.0\"\n    type: udm.DeploymentPackage\n",
                "environments/dev.yaml", "kind: Environments\nspec:\n- name: Environments/apply-dev\n"
                        + "  type: udm.Environment\n  members: [Infrastructure/apply-host]\n",
                "environments/dict.yaml", "kind: Environments\nspec:\n- name: Environments/apply-dict\n"
                        + "  type: udm.Dictionary\n  entries:\n    PORT: \"8080\"\n",
                "infrastructure/hosts.yaml", "kind: Infrastructure\nspec:\n- name: Infrastructure/apply-host\n"
                        + "  type: overthere.LocalHost\n  os: UNIX\n",
                "broken.yaml", "kind: Applications\nspec:\n- name: Applications/no-type\n",
                "empty.yml", "");

        SimpleExecutionContext ctx = new SimpleExecutionContext();
        // The step still returns SUCCESS although broken.yaml fails, so a partial failure shows
        // only in the log lines and the counts.
        assertEquals(StepExitCode.SUCCESS, new GitOpsApplyStep(source, null).execute(ctx));

        // Keeps only the per-file outcome lines, so the expected list pins the order. The
        // dictionary comes first, then infrastructure, then the environment, then the application.
        // The failed file and the skipped empty file come last.
        List<String> outcomes = ctx.getLog().stream()
                .filter(l -> l.startsWith("Success: ") || l.startsWith("Failed: ") || l.contains("Skipped"))
                .collect(Collectors.toList());
        assertEquals(List.of("Success: environments/dict.yaml", "Success: infrastructure/hosts.yaml",
                "Success: environments/dev.yaml", "Success: applications/app.yaml", "Failed: broken.yaml",
                "  Skipped (empty file): empty.yml"), outcomes);
        // 4 successful plus 1 failed makes 5 of the six files: empty.yml is logged as skipped and
        // counted in neither total.
        assertTrue(ctx.getLog().contains("Processing complete: 4 successful, 1 failed"));
        RepositoryService repository = ServiceHolder.getRepositoryService();
        // Reading back the nested 1.0 package and the environment's members list shows the
        // documents were actually stored, not only logged.
        assertEquals("udm.DeploymentPackage", repository.read("Applications/apply-app/1.0").getType().toString());
        assertEquals(List.of("Infrastructure/apply-host"), repository.read("Environments/apply-dev").getProperty("members"));
    }

    @Test
    void withoutPathTheNewestCloneOfTheStepsOwnSourceIsApplied() throws Exception {
        ConfigurationItem mine = clonedSource("Configuration/apply-mine", "hosts.yaml",
                "kind: Infrastructure\nspec:\n- name: Infrastructure/mine-host\n  type: overthere.LocalHost\n");
        GitFixture.repository(tmp.resolve("other"), "hosts.yaml",
                "kind: Infrastructure\nspec:\n- name: Infrastructure/other-host\n  type: overthere.LocalHost\n");
        ConfigurationItem other = GitFixture.ci("Configuration/apply-other", "git.GitSource", "url", GitFixture.url(tmp.resolve("other")));
        assertEquals(StepExitCode.SUCCESS, new GitCloneStep(other, null).execute(new SimpleExecutionContext()));
        for (File workspace : tmp.resolve("server/work/git_repos").toFile().listFiles()) {
            // 86_400_000 ms is one day. With these timestamps, picking the newest workspace of any
            // source would apply other-host, so the test passes only if the step limits itself to
            // clones of its own source.
            workspace.setLastModified(workspace.getName().contains("other") ? System.currentTimeMillis() + 86_400_000L : 0);
        }

        assertEquals(StepExitCode.SUCCESS, new GitOpsApplyStep(mine, null).execute(new SimpleExecutionContext()));
        assertTrue(ServiceHolder.getRepositoryService().exists("Infrastructure/mine-host"));
        assertFalse(ServiceHolder.getRepositoryService().exists("Infrastructure/other-host"));
    }

    @Test
    void withoutServiceInProcessEveryFileFailsThroughTheAdapter() throws Exception {
        ConfigurationItem source = clonedSource("Configuration/apply-nosvc",
                "infrastructure/hosts.yaml", "kind: Infrastructure\nspec:\n- name: Infrastructure/nosvc-host\n"
                        + "  type: overthere.LocalHost\n");
        // Saved so the finally block can put it back; ServiceHolder is static, and a null left
        // behind would reach every later test.
        XLDAsCodeService service = ServiceHolder.getXLDAsCodeService();
        ServiceHolder.setXLDAsCodeService(null);
        try {
            SimpleExecutionContext ctx = new SimpleExecutionContext();
            assertEquals(StepExitCode.FAIL, new GitOpsApplyStep(source, null).execute(ctx));
            assertTrue(ctx.getLog().contains("External worker mode - using adapter approach"));
            assertTrue(ctx.getLog().contains("Processing complete: 0 successful, 1 failed"));
        } finally {
            ServiceHolder.setXLDAsCodeService(service);
        }
    }
}
