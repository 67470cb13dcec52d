package ai.digital.deploy.gitops.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;

/**
 * Exports the CIs under the environment source directory as environment.yaml, like
 * {@link GitGenerateApplicationStep} does for applications.
 */
public class GitGenerateEnvironmentStep extends GitGenerateApplicationStep {

    public GitGenerateEnvironmentStep(String gitDirectoryId, String environmentSourceDir, boolean includeSecrets) {
        super(gitDirectoryId, environmentSourceDir, includeSecrets, "environment.yaml", "Environments", "Env", "Environment", 25);
    }

    @Override
    protected int exportArtifacts(String yamlContent, String gitDirectoryId, ExecutionContext ctx) {
        return 0;
    }
}
