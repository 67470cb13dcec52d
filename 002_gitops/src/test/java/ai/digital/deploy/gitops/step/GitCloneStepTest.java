/*
 * Tests GitCloneStep against a local origin: the first run clones into work/git_repos under the
 * server home, a later run pulls a new commit into the same clone, and an unreachable URL makes
 * the step fail. It also checks how YamlHandler names the clone folder from URLs with a port, with
 * an ssh scheme and in the scp-like form.
 */
package ai.digital.deploy.gitops.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.digital.deploy.gitops.GitFixture;
import ai.digital.deploy.gitops.ServerHomeTest;
import ai.digital.deploy.gitops.util.YamlHandler;

import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

class GitCloneStepTest extends ServerHomeTest {


    @Test
    void firstRunClonesSecondRunPulls() throws Exception {
        Git origin = GitFixture.repository(tmp.resolve("origin"), "a.yaml", "kind: Applications\n");
        ConfigurationItem source = GitFixture.ci("Configuration/clone-src", "git.GitSource",
                "url", GitFixture.url(tmp.resolve("origin")), "branch", "main");

        SimpleExecutionContext first = new SimpleExecutionContext();
        // The step reports clone or pull in its log depending on whether a clone already exists.
        assertEquals(StepExitCode.SUCCESS, new GitCloneStep(source, null).execute(first));
        assertTrue(first.getLog().contains("Git clone operation completed successfully"));

        GitFixture.commit(origin, "b.yaml", "kind: Environments\n");
        SimpleExecutionContext second = new SimpleExecutionContext();
        assertEquals(StepExitCode.SUCCESS, new GitCloneStep(source, null).execute(second));
        assertTrue(second.getLog().contains("Git pull operation completed successfully"));

        // ServerHomeTest points user.dir at tmp/server, so the workspace is created there.
        File[] workspaces = tmp.resolve("server/work/git_repos").toFile().listFiles();
        assertEquals(1, workspaces.length);
        File[] clones = workspaces[0].listFiles();
        // The two runs share one clone folder, and the pull brought b.yaml into it.
        assertEquals(1, clones.length);
        assertTrue(Files.exists(clones[0].toPath().resolve("b.yaml")));
    }

    @Test
    void repositoryFolderNameTakesTheOrganizationAfterAPort() {
        // Each form yields the repository name and then the organisation, joined by an underscore;
        // port 8443 or 2222 is never taken as the organisation.
        assertEquals("repo_team", YamlHandler.createOrgPrefixedRepositoryName("https://git.example.com:8443/team/repo.git"));
        assertEquals("repo_team", YamlHandler.createOrgPrefixedRepositoryName("ssh://git@git.example.com:2222/team/repo.git"));
        assertEquals("repo_team", YamlHandler.createOrgPrefixedRepositoryName("git@git.example.com:team/repo.git"));
    }

    @Test
    void unreachableRemoteFails() throws Exception {
        ConfigurationItem source = GitFixture.ci("Configuration/clone-missing", "git.GitSource",
                "url", GitFixture.url(tmp.resolve("nothing-here")));
        SimpleExecutionContext ctx = new SimpleExecutionContext();
        assertEquals(StepExitCode.FAIL, new GitCloneStep(source, null).execute(ctx));
        // The failure is logged as an ERROR line and returned as FAIL rather than thrown.
        assertTrue(ctx.getLog().stream().anyMatch(l -> l.startsWith("ERROR Failed to perform Git operation")));
    }
}
