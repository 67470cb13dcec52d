/*
 * Runs the checkConnection control task against local repositories. A remote with main and release
 * branches passes for both. A missing branch, a remote without any branch, and a GitDirectory
 * whose parent GitSource does not exist each fail with their own log message.
 */
package ai.digital.deploy.gitops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;

import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

class CheckGitConnectionTest extends ServerHomeTest {

    /**
     * Creates the GitSource with the repository's URL, then a GitDirectory below it, so the step
     * finds the source as the directory's parent by ID.
     */
    private SimpleExecutionContext check(String sourceId, Path repository, String branch) throws Exception {
        GitFixture.ci(sourceId, "git.GitSource", "url", GitFixture.url(repository));
        return run(controlTask("checkConnection", GitFixture.ci(sourceId + "/dir", "git.GitDirectory", "branch", branch), null));
    }

    @Test
    void checksBranchesOfTheSourceRemote() throws Exception {
        Git git = GitFixture.repository(tmp.resolve("origin"), "README.md", "hello");
        git.branchCreate().setName("release").call();
        // Initialised but never committed to, so this remote has no branches at all.
        Git.init().setDirectory(tmp.resolve("empty").toFile()).call();

        // The failed attribute stays null when every step succeeds. Otherwise it holds the failing
        // step's description.
        assertEquals(null, check("Configuration/src-main", tmp.resolve("origin"), "main").getAttribute("failed"));
        assertEquals(null, check("Configuration/src-release", tmp.resolve("origin"), "release").getAttribute("failed"));

        SimpleExecutionContext missing = check("Configuration/src-missing", tmp.resolve("origin"), "nope");
        assertEquals("Check Git connection", missing.getAttribute("failed"));
        assertTrue(missing.getLog().stream().anyMatch(l -> l.contains("Branch 'nope' does not exist in repository")));

        SimpleExecutionContext empty = check("Configuration/src-empty", tmp.resolve("empty"), "main");
        assertEquals("Check Git connection", empty.getAttribute("failed"));
        assertTrue(empty.getLog().stream().anyMatch(l -> l.contains("No branches found in repository")));

        // No GitSource exists at Configuration/no-source. Resolution throws before the URL is
        // read, so the error names the GitDirectory's ID.
        SimpleExecutionContext orphan = run(controlTask("checkConnection",
                GitFixture.ci("Configuration/no-source/dir", "git.GitDirectory", "branch", "main"), null));
        assertTrue(orphan.getLog().contains("ERROR Connection check failed for Configuration/no-source/dir: "
                + "Could not find parent GitSource with ID: Configuration/no-source"));
    }
}
