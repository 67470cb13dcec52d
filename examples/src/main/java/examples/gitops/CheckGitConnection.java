package examples.gitops;

import ai.digital.deploy.gitops.GitOpsDelegate;

import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Delegate;
import com.torrotro.deployit.plugin.api.udm.Parameters;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;

/** Runs the control task gitOpsCheckConnection on GitDirectories of three GitSources. */
public final class CheckGitConnection {

    public static void main(String[] args) throws Exception {
        Path tmp = Files.createTempDirectory("gitops-check");
        Path team = tmp.resolve("team-config");
        GitRepos.remote(team, "README.md", "team configuration\n").branchCreate().setName("release").call();
        Path empty = tmp.resolve("empty-repo");
        Git.init().setDirectory(empty.toFile()).call();

        GitRepos.createCi("Configuration/team", "git.GitSource", "url", team.toUri().toString());
        GitRepos.createCi("Configuration/empty", "git.GitSource", "url", empty.toUri().toString());
        run(GitRepos.createCi("Configuration/team/main", "git.GitDirectory", "branch", "main"));
        run(GitRepos.createCi("Configuration/team/release", "git.GitDirectory", "branch", "release"));
        // A mistake the check catches: the branch was never pushed.
        run(GitRepos.createCi("Configuration/team/hotfix", "git.GitDirectory", "branch", "hotfix"));
        run(GitRepos.createCi("Configuration/empty/main", "git.GitDirectory", "branch", "main"));
    }

    /** As the server does: the control task names the delegate, whose steps then run in one context. */
    @SuppressWarnings("unchecked")
    private static void run(ConfigurationItem gitDirectory) throws Exception {
        System.out.println("== gitOpsCheckConnection on " + gitDirectory.getId());
        for (Method method : GitOpsDelegate.class.getMethods()) {
            Delegate delegate = method.getAnnotation(Delegate.class);
            if (delegate != null && delegate.name().equals("gitOpsCheckConnection")) {
                SimpleExecutionContext ctx = new SimpleExecutionContext();
                for (Step step : (List<Step>) method.invoke(null, gitDirectory, "gitOpsCheckConnection",
                        Map.of(), new Parameters())) {
                    System.out.println("   -> " + step.getDescription() + ": " + step.execute(ctx));
                }
            }
        }
    }
}
