/*
 * Builds the shared test data for the gitops tests: local Git repositories on branch main that are
 * reached by file URIs, commits of name and content pairs, and configuration items stored through
 * the server's repository service. repository initialises a repository and commits only when files
 * are given. commit writes each pair under the work tree, stages everything and commits. ci sets
 * string properties pairwise before creating the item.
 */
package ai.digital.deploy.gitops;

import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;

/** Local repositories reached by file:// URLs, and GitSource CIs in the stand-in repository. */
public final class GitFixture {

    private GitFixture() {
    }

    /** A repository on branch main holding the given files (name, content, name, content...). */
    public static Git repository(Path dir, String... files) throws Exception {
        Git git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call();
        // With no files, commit is skipped, because it names its commit after files[0]; the
        // repository is then left without any commit.
        if (files.length > 0) {
            commit(git, files);
        }
        return git;
    }

    public static void commit(Git git, String... files) throws Exception {
        File root = git.getRepository().getWorkTree();
        // Arguments are read as pairs of a path relative to the work tree and its content, so the
        // count must be even.
        for (int i = 0; i < files.length; i += 2) {
            Path file = root.toPath().resolve(files[i]);
            // Creates the parent folders so that nested paths such as gitops/application.yaml can
            // be written.
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
        }
        // The pattern "." stages every change in the work tree, not only the files just written.
        git.add().addFilepattern(".").call();
        git.commit().setMessage("add " + files[0]).setAuthor("dev", "dev@example.org")
                .setCommitter("dev", "dev@example.org").call();
    }

    public static String url(Path dir) {
        // A file: URI that JGit can clone and pull from as if it were a remote.
        return dir.toUri().toString();
    }

    public static BaseConfigurationItem ci(String id, String type, String... properties) {
        BaseConfigurationItem ci = new BaseConfigurationItem(id, Type.valueOf(type));
        for (int i = 0; i < properties.length; i += 2) {
            ci.setProperty(properties[i], properties[i + 1]);
        }
        // The item is stored before it is returned, so steps that read it by id find it.
        ServiceHolder.getRepositoryService().create(ci);
        return ci;
    }
}
