/*
 * Builds two local git repositories, one with a README commit and a release branch and one
 * initialised with no commits. It registers a git.GitSource for each and four git.GitDirectory CIs
 * under them, each naming a branch. It then runs the checkConnection control task on each
 * directory, printing the directory id and then each step's description and exit code.
 */
package examples.gitops;

import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;

/** Runs the control task checkConnection (delegate gitOpsCheckConnection) on GitDirectories of two GitSources. */
public final class CheckGitConnection {

    public static void main(String[] args) throws Exception {
        Path tmp = Files.createTempDirectory("gitops-check");
        Path team = tmp.resolve("team-config");
        // The release branch is created on the repository returned by remote, at its current
        // commit.
        GitRepos.remote(team, "README.md", "team configuration\n").branchCreate().setName("release").call();
        Path empty = tmp.resolve("empty-repo");
        // A freshly initialised repository has no commits, so no branch exists in it yet.
        Git.init().setDirectory(empty.toFile()).call();

        GitRepos.createCi("Configuration/team", "git.GitSource", "url", team.toUri().toString());
        GitRepos.createCi("Configuration/empty", "git.GitSource", "url", empty.toUri().toString());
        // Each GitDirectory id sits under the id of the GitSource it belongs to.
        run(GitRepos.createCi("Configuration/team/main", "git.GitDirectory", "branch", "main"));
        run(GitRepos.createCi("Configuration/team/release", "git.GitDirectory", "branch", "release"));
        // A mistake the check catches: the branch was never pushed.
        run(GitRepos.createCi("Configuration/team/hotfix", "git.GitDirectory", "branch", "hotfix"));
        run(GitRepos.createCi("Configuration/empty/main", "git.GitDirectory", "branch", "main"));
    }

    /** As the server does: the control task's steps run in one context. */
    private static void run(ConfigurationItem gitDirectory) throws Exception {
        System.out.println("== checkConnection on " + gitDirectory.getId());
        SimpleExecutionContext ctx = new SimpleExecutionContext();
        // The control task gets null parameters. All steps run in order on the same context and
        // keep running after a failure.
        for (Step step : GitRepos.controlTask("checkConnection", gitDirectory, null)) {
            System.out.println("   -> " + step.getDescription() + ": " + step.execute(ctx));
        }
    }
}
