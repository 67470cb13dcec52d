package ai.digital.deploy.gitops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Delegate;
import com.torrotro.deployit.plugin.api.udm.Parameters;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckGitConnectionTest {

    @TempDir
    Path tmp;

    /** The server finds the control task's delegate by its name and runs the steps it returns. */
    @SuppressWarnings("unchecked")
    private static SimpleExecutionContext runControlTask(String name, ConfigurationItem ci) throws Exception {
        for (Method method : GitOpsDelegate.class.getMethods()) {
            Delegate delegate = method.getAnnotation(Delegate.class);
            if (delegate != null && delegate.name().equals(name)) {
                SimpleExecutionContext ctx = new SimpleExecutionContext();
                for (Step step : (List<Step>) method.invoke(null, ci, name, Map.of(), new Parameters())) {
                    if (step.execute(ctx) != StepExitCode.SUCCESS) {
                        ctx.setAttribute("failed", step.getDescription());
                    }
                }
                return ctx;
            }
        }
        throw new IllegalArgumentException("No delegate " + name);
    }

    private SimpleExecutionContext check(String sourceId, Path repository, String branch) throws Exception {
        GitFixture.ci(sourceId, "git.GitSource", "url", GitFixture.url(repository));
        return runControlTask("gitOpsCheckConnection",
                GitFixture.ci(sourceId + "/dir", "git.GitDirectory", "branch", branch));
    }

    @Test
    void checksBranchesOfTheSourceRemote() throws Exception {
        Git git = GitFixture.repository(tmp.resolve("origin"), "README.md", "hello");
        git.branchCreate().setName("release").call();
        Git.init().setDirectory(tmp.resolve("empty").toFile()).call();

        assertEquals(null, check("Configuration/src-main", tmp.resolve("origin"), "main").getAttribute("failed"));
        assertEquals(null, check("Configuration/src-release", tmp.resolve("origin"), "release").getAttribute("failed"));

        SimpleExecutionContext missing = check("Configuration/src-missing", tmp.resolve("origin"), "nope");
        assertEquals("Check Git connection", missing.getAttribute("failed"));
        assertTrue(missing.getLog().stream().anyMatch(l -> l.contains("Branch 'nope' does not exist in repository")));

        SimpleExecutionContext empty = check("Configuration/src-empty", tmp.resolve("empty"), "main");
        assertEquals("Check Git connection", empty.getAttribute("failed"));
        assertTrue(empty.getLog().stream().anyMatch(l -> l.contains("No branches found in repository")));

        SimpleExecutionContext orphan = runControlTask("gitOpsCheckConnection",
                GitFixture.ci("Configuration/no-source/dir", "git.GitDirectory", "branch", "main"));
        assertTrue(orphan.getLog().contains("ERROR Connection check failed for Configuration/no-source/dir: "
                + "Could not find parent GitSource with ID: Configuration/no-source"));
    }
}
