package examples.gitops;

import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Parameters;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;

/** The host's part for the GitOps examples: local Git remotes and CIs in the server's repository. */
final class GitRepos {

    private GitRepos() {
    }

    /** A repository on branch main with one commit of the given files (name, content, ...). */
    static Git remote(Path dir, String... files) throws Exception {
        Git git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call();
        commit(git, files);
        return git;
    }

    static void commit(Git git, String... files) throws Exception {
        for (int i = 0; i < files.length; i += 2) {
            Path file = git.getRepository().getWorkTree().toPath().resolve(files[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
        }
        git.add().addFilepattern(".").call();
        git.commit().setMessage("add " + files[0]).setAuthor("dev", "dev@example.org")
                .setCommitter("dev", "dev@example.org").call();
    }

    /** As the server does: the CI's type definition names the control task's delegate, which gives the steps. */
    static List<Step> controlTask(String name, ConfigurationItem ci, Parameters runOpts) {
        return ci.getType().getDescriptor().getControlTask(name).invoke(ci, runOpts);
    }

    static BaseConfigurationItem createCi(String id, String type, String... properties) {
        BaseConfigurationItem ci = new BaseConfigurationItem(id, Type.valueOf(type));
        for (int i = 0; i < properties.length; i += 2) {
            ci.setProperty(properties[i], properties[i + 1]);
        }
        ServiceHolder.getRepositoryService().create(ci);
        return ci;
    }
}
