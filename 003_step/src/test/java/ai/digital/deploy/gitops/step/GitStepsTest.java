/*
 * Tests the gitClone and xldAsCodeApply steps against real JGit repositories in a JUnit temporary
 * directory, with no server-home fixture. The first test uses one GitSource with a fixed
 * targetPath: the first run clones, the second run pulls a new commit, and an apply given a path
 * that does not exist still finds the clone at targetPath plus the origin folder name. The second
 * test leaves targetPath null, so clones go into new temporary directories outside tmp. It checks
 * that apply without a path finds its own source's clone even when another clone is newer, and
 * deletes those directories in a finally block.
 */
package ai.digital.deploy.gitops.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.util.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 003_step versions of the gitClone and xldAsCodeApply steps. */
class GitStepsTest {

    @TempDir
    Path tmp;

    /**
     * Writes the file into the work tree, stages everything and commits with a fixed author and
     * committer, so the commit does not depend on the machine's Git identity.
     */
    private static void commit(Git git, String file, String content) throws Exception {
        Files.writeString(git.getRepository().getWorkTree().toPath().resolve(file), content);
        git.add().addFilepattern(".").call();
        git.commit().setMessage("add " + file).setAuthor("dev", "dev@example.org")
                .setCommitter("dev", "dev@example.org").call();
    }

    /**
     * url is the origin directory's file URI. targetPath may be null, which makes the clone step
     * use a temporary directory, as in the second test.
     */
    private BaseConfigurationItem source(String id, String targetPath) {
        BaseConfigurationItem source = new BaseConfigurationItem(id, Type.valueOf("git.GitSource"));
        source.setProperty("url", tmp.resolve("origin").toUri().toString());
        source.setProperty("targetPath", targetPath);
        return source;
    }

    @Test
    void clonesIntoTargetThenPullsAndApplyFindsTheCloneThroughTheCalculatedPath() throws Exception {
        Git origin = Git.init().setDirectory(tmp.resolve("origin").toFile()).setInitialBranch("main").call();
        commit(origin, "hosts.yaml", "kind: Infrastructure\nspec:\n- name: Infrastructure/step-host\n"
                + "  type: overthere.LocalHost\n");
        String target = tmp.resolve("target").toString();
        BaseConfigurationItem source = source("Configuration/step-src", target);

        SimpleExecutionContext first = new SimpleExecutionContext();
        // The target does not exist yet, so this first run clones.
        assertEquals(StepExitCode.SUCCESS, new GitCloneStep(source, target).execute(first));
        assertTrue(first.getLog().contains("Git clone operation completed successfully"));

        commit(origin, "dev.yaml", "kind: Environments\nspec:\n- name: Environments/step-dev\n"
                + "  type: udm.Environment\n");
        SimpleExecutionContext second = new SimpleExecutionContext();
        // The same target a second time gives a pull, which brings in the dev.yaml commit made
        // after the first clone.
        assertEquals(StepExitCode.SUCCESS, new GitCloneStep(source, target).execute(second));
        assertTrue(second.getLog().contains("Git pull operation completed successfully"));

        SimpleExecutionContext apply = new SimpleExecutionContext();
        // The "gone" directory is never created, so the step falls back to the path it works out
        // from targetPath and the repository name: here target/origin.
        assertEquals(StepExitCode.SUCCESS, new GitOpsApplyStep(source, tmp.resolve("gone").toString()).execute(apply));
        assertTrue(apply.getLog().contains("Found repository at calculated path: " + new File(target, "origin")));
        // 2 = hosts.yaml from the clone plus dev.yaml from the pull, which shows the pulled file
        // was applied.
        assertTrue(apply.getLog().contains("Processing complete: 2 successful, 0 failed"));
        assertTrue(ServiceHolder.getRepositoryService().exists("Environments/step-dev"));
    }

    /**
     * Clones with a null target and reads the clone path back from the log line's prefix.
     * orElseThrow fails the test if the step never logs that line.
     */
    private static String clone(BaseConfigurationItem source) throws Exception {
        SimpleExecutionContext ctx = new SimpleExecutionContext();
        assertEquals(StepExitCode.SUCCESS, new GitCloneStep(source, null).execute(ctx));
        return ctx.getLog().stream().filter(l -> l.startsWith("Git repository cloned successfully to: "))
                .findFirst().orElseThrow().substring("Git repository cloned successfully to: ".length());
    }

    @Test
    void withoutTargetClonesIntoANewTemporaryDirectoryWhereApplyWithoutPathFindsIt() throws Exception {
        Git origin = Git.init().setDirectory(tmp.resolve("origin").toFile()).setInitialBranch("main").call();
        commit(origin, "a.yaml", "kind: Applications\nspec:\n- name: Applications/step-tmp-app\n  type: udm.Application\n");
        BaseConfigurationItem source = source("Configuration/step-tmp", null);
        String cloned = clone(source);
        // The clone sits inside a temporary directory named after the repository; this parent is
        // the one deleted at the end.
        File temporary = new File(cloned).getParentFile();
        Git other = Git.init().setDirectory(tmp.resolve("other").toFile()).setInitialBranch("main").call();
        commit(other, "b.yaml", "kind: Applications\nspec:\n- name: Applications/step-tmp-other\n  type: udm.Application\n");
        BaseConfigurationItem otherSource = source("Configuration/step-tmp-other", null);
        otherSource.setProperty("url", tmp.resolve("other").toUri().toString());
        File otherClone = new File(clone(otherSource));
        // Set one day ahead so that, by modification time, the other source's clone is the newest;
        // apply must still choose the clone of source.
        otherClone.setLastModified(System.currentTimeMillis() + 86_400_000L);
        try {
            assertTrue(temporary.getName().startsWith("git_source_origin_"));
            assertTrue(new File(cloned, "a.yaml").exists());
            SimpleExecutionContext apply = new SimpleExecutionContext();
            assertEquals(StepExitCode.SUCCESS, new GitOpsApplyStep(source, null).execute(apply));
            assertTrue(apply.getLog().contains("Found Git repository in temp directory: " + cloned));
            assertTrue(ServiceHolder.getRepositoryService().exists("Applications/step-tmp-app"));
            assertFalse(ServiceHolder.getRepositoryService().exists("Applications/step-tmp-other"));
        } finally {
            // These directories lie outside the @TempDir, so JUnit would not remove them; both are
            // deleted recursively here even when an assertion fails.
            FileUtils.delete(temporary, FileUtils.RECURSIVE);
            FileUtils.delete(otherClone.getParentFile(), FileUtils.RECURSIVE);
        }
    }
}
