/*
 * Exports configuration CIs through the parent generate step, passing configuration.yaml and order
 * 15, and also exports the file artifacts that the generated YAML refers to.
 */
package ai.digital.deploy.gitops.step;

import ai.digital.deploy.gitops.artifacts.GitOpsFileArtifactManager;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;

/**
 * Exports the CIs under the configuration source directory as configuration.yaml, like
 * {@link GitGenerateApplicationStep} does for applications.
 */
public class GitGenerateConfigurationStep extends GitGenerateApplicationStep {

    public GitGenerateConfigurationStep(String gitDirectoryId, String configurationSourceDir, boolean includeSecrets) {
        super(gitDirectoryId, configurationSourceDir, includeSecrets, "configuration.yaml", "Configuration", "Config", "Configuration", 15);
    }

    @Override
    protected int exportArtifacts(String yamlContent, String gitDirectoryId, ExecutionContext ctx) {
        // The environment and infrastructure variants return 0. This one delegates to the artifact
        // manager and returns the count it reports.
        return GitOpsFileArtifactManager.exportConfigurationArtifacts(yamlContent, gitDirectoryId, ctx);
    }
}
