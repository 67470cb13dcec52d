package examples.gitops;

import ai.digital.deploy.gitops.step.GitCloneStep;

import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;

/** Runs the gitClone step (002_gitops) twice on one GitSource, with a new commit in between, and once on a wrong URL. */
public final class CloneOrPull {

    public static void main(String[] args) throws Exception {
        Path tmp = Files.createTempDirectory("gitops-clone");
        // The server's working directory, under which the step keeps work/git_repos.
        System.setProperty("user.dir", tmp.resolve("server").toString());
        Git remote = GitRepos.remote(tmp.resolve("shop"), "applications/shop.yaml", "kind: Applications\n");
        ConfigurationItem shop = GitRepos.createCi("Configuration/shop", "git.GitSource",
                "url", tmp.resolve("shop").toUri().toString(), "branch", "main");

        System.out.println("== first run: " + new GitCloneStep(shop, null).execute(new SimpleExecutionContext()));
        GitRepos.commit(remote, "environments/dev.yaml", "kind: Environments\n");
        System.out.println("== second run: " + new GitCloneStep(shop, null).execute(new SimpleExecutionContext()));

        // A mistake the step reports: the URL names no repository.
        ConfigurationItem typo = GitRepos.createCi("Configuration/typo", "git.GitSource",
                "url", tmp.resolve("shpo").toUri().toString());
        System.out.println("== wrong URL: " + new GitCloneStep(typo, null).execute(new SimpleExecutionContext()));
    }
}
