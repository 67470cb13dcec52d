/*
 * Finds the class path entry of the 003_step module and gives it a loader that looks in that entry
 * first. It then builds that module's GitCloneStep and GitOpsApplyStep reflectively from a source
 * CI and a path. The billing source has a targetPath and is cloned, pulled after a new commit,
 * cloned without a target, and applied from a path that does not exist. The portal source has no
 * targetPath and is cloned and applied with a null path. Each step runs in a fresh context, and
 * its exit code is printed next to repository existence checks.
 */
package examples.gitops;

import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.eclipse.jgit.api.Git;

/**
 * Runs 003_step's gitClone and xldAsCodeApply steps: clone into a target directory, pull there, clone
 * into a temporary directory, apply a clone found through the GitSource's targetPath, and apply with no
 * path a source with no targetPath, whose clone is found in its temporary directory.
 */
public final class StepModuleVersions {

    /**
     * Looking up one class file as a resource shows every class path entry that carries it.
     */
    private static final String CLASS_FILE = "ai/digital/deploy/gitops/step/GitCloneStep.class";

    public static void main(String[] args) throws Exception {
        // The loader is built first, so a missing module fails with IllegalStateException before
        // any repository is set up.
        ClassLoader plugin = pluginLoader();
        Path tmp = Files.createTempDirectory("gitops-steps");
        Git remote = GitRepos.remote(tmp.resolve("billing"), "infrastructure/db.yaml",
                "kind: Infrastructure\nspec:\n- name: Infrastructure/billing-db\n  type: sql.PostgresClient\n");
        // The same directory serves as the source's targetPath and as the path given to the first
        // clone.
        String target = tmp.resolve("checkout").toString();
        BaseConfigurationItem billing = GitRepos.createCi("Configuration/billing", "git.GitSource",
                "url", tmp.resolve("billing").toUri().toString(), "targetPath", target);

        System.out.println("== gitClone into " + target + ": " + step(plugin, "GitCloneStep", billing, target));
        // This commit adds environments/test.yaml, so the next clone into the same target has a
        // new commit to pull.
        GitRepos.commit(remote, "environments/test.yaml",
                "kind: Environments\nspec:\n- name: Environments/billing-test\n  type: udm.Environment\n");
        System.out.println("== gitClone again: " + step(plugin, "GitCloneStep", billing, target));
        System.out.println("== gitClone without target: " + step(plugin, "GitCloneStep", billing, null));
        // A mistake the step gets over: the repository path it was given does not exist.
        System.out.println("== xldAsCodeApply: "
                + step(plugin, "GitOpsApplyStep", billing, tmp.resolve("no-such-checkout").toString()));
        // Prints whether the environment from the second commit is now in the repository.
        System.out.println("Environments/billing-test exists: "
                + ServiceHolder.getRepositoryService().exists("Environments/billing-test"));

        GitRepos.remote(tmp.resolve("portal"), "environments/qa.yaml",
                "kind: Environments\nspec:\n- name: Environments/portal-qa\n  type: udm.Environment\n");
        BaseConfigurationItem portal = GitRepos.createCi("Configuration/portal", "git.GitSource",
                "url", tmp.resolve("portal").toUri().toString());
        System.out.println("== gitClone of a source with no targetPath: " + step(plugin, "GitCloneStep", portal, null));
        System.out.println("== xldAsCodeApply with no path: " + step(plugin, "GitOpsApplyStep", portal, null));
        System.out.println("Environments/portal-qa exists: "
                + ServiceHolder.getRepositoryService().exists("Environments/portal-qa"));
    }

    /**
     * The class is loaded by simple name from the step package through the plug-in loader. It must
     * have a (ConfigurationItem, String) constructor. A new context for each call means no
     * attributes pass between steps.
     */
    private static Object step(ClassLoader plugin, String name, ConfigurationItem source, String path) throws Exception {
        Step step = (Step) plugin.loadClass("ai.digital.deploy.gitops.step." + name)
                .getConstructor(ConfigurationItem.class, String.class).newInstance(source, path);
        return step.execute(new SimpleExecutionContext());
    }

    /**
     * 003_step ships classes under the same names as 002_gitops, so, as the server does for each plug-in,
     * its jar gets a class loader of its own that looks there first.
     */
    private static ClassLoader pluginLoader() throws Exception {
        URL stepModule = null;
        // The resources can include both modules' copies of the class; when several entries match
        // the test below, the last one is kept.
        for (URL url : Collections.list(StepModuleVersions.class.getClassLoader().getResources(CLASS_FILE))) {
            String found = url.toString();
            if (found.contains("gitops-step") || found.contains("003_step")) {
                // A jar URL such as "jar:file:/lib/gitops-step.jar!/ai/.../GitCloneStep.class"
                // becomes "file:/lib/gitops-step.jar". A directory URL loses the CLASS_FILE suffix
                // and keeps its root ending in "/".
                stepModule = new URL(found.startsWith("jar:") ? found.substring(4, found.indexOf("!/"))
                        : found.substring(0, found.length() - CLASS_FILE.length()));
            }
        }
        if (stepModule == null) {
            throw new IllegalStateException("003_step is not on the class path");
        }
        // The application's loader is the parent, so classes not found in the module still come
        // from there.
        return new URLClassLoader(new URL[] {stepModule}, StepModuleVersions.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // This takes the same per-name lock that ClassLoader.loadClass uses, so two
                // threads cannot define one class twice.
                synchronized (getClassLoadingLock(name)) {
                    // Checking findLoadedClass first avoids a second definition of a class this
                    // loader already defined.
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) {
                        try {
                            // findClass searches only the module's URL, so its copies take
                            // precedence over same-named classes in the parent.
                            loaded = findClass(name);
                        } catch (ClassNotFoundException e) {
                            // Classes that are not in the module, such as the platform API, are
                            // loaded through normal parent delegation.
                            return super.loadClass(name, resolve);
                        }
                    }
                    return loaded;
                }
            }
        };
    }
}
