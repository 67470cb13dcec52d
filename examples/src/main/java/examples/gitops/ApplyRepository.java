/*
 * Builds a local git repository with five YAML files and registers a git.GitSource CI whose url
 * points at it. It runs the clone step and then the apply step on one shared
 * SimpleExecutionContext and prints each exit code. Finally, for six ids, it prints whether the
 * repository service holds the CI and, if so, its type. The YAML file for Applications/draft has
 * no type.
 */
package examples.gitops;

import ai.digital.deploy.gitops.step.GitCloneStep;
import ai.digital.deploy.gitops.step.GitOpsApplyStep;

import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.nio.file.Files;
import java.nio.file.Path;

/** Clones a repository of as-code YAML files and applies them all with the xldAsCodeApply step (002_gitops). */
public final class ApplyRepository {

    public static void main(String[] args) throws Exception {
        Path tmp = Files.createTempDirectory("gitops-apply");
        // The working directory is set to a folder inside the temporary directory.
        System.setProperty("user.dir", tmp.resolve("server").toString());
        // After the repository path, the arguments come in pairs: a file path in the repository,
        // then that file's content.
        GitRepos.remote(tmp.resolve("platform"),
                "applications/web.yaml", "kind: Applications\nspec:\n- name: Applications/web\n"
                        + "  type: udm.Application\n  children:\n  - name: \"2.1\"\n    type: udm.DeploymentPackage\n",
                "environments/prod.yaml", "kind: Environments\nspec:\n- name: Environments/prod\n"
                        + "  type: udm.Environment\n  members: [Infrastructure/web-host]\n"
                        + "  dictionaries: [Environments/prod-settings]\n",
                "environments/settings.yaml", "kind: Environments\nspec:\n- name: Environments/prod-settings\n"
                        + "  type: udm.Dictionary\n  entries:\n    PORT: \"8443\"\n",
                "infrastructure/hosts.yaml", "kind: Infrastructure\nspec:\n- name: Infrastructure/web-host\n"
                        + "  type: overthere.SshHost\n  address: web.internal\n",
                // A mistake the apply reports and counts: the CI has no type.
                "applications/draft.yaml", "kind: Applications\nspec:\n- name: Applications/draft\n");
        // After the id and type, createCi takes property name and value pairs. Here the url is the
        // file URI of the repository built above.
        ConfigurationItem platform = GitRepos.createCi("Configuration/platform", "git.GitSource",
                "url", tmp.resolve("platform").toUri().toString());

        SimpleExecutionContext ctx = new SimpleExecutionContext();
        System.out.println("== gitClone: " + new GitCloneStep(platform, null).execute(ctx));
        System.out.println("== xldAsCodeApply: " + new GitOpsApplyStep(platform, null).execute(ctx));

        RepositoryService repository = ServiceHolder.getRepositoryService();
        // Applications/web/2.1 comes from the children list in web.yaml, not from a file of its
        // own.
        for (String id : new String[] {"Environments/prod-settings", "Infrastructure/web-host", "Environments/prod",
                "Applications/web", "Applications/web/2.1", "Applications/draft"}) {
            // For an id that is absent, this prints "not created" and skips the read.
            System.out.println(id + (repository.exists(id) ? " -> " + repository.read(id).getType() : " -> not created"));
        }
    }
}
