package ai.digital.deploy.gitops.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;

/**
 * Exports the CIs under the infrastructure source directory as infrastructure.yaml, like
 * {@link GitGenerateApplicationStep} does for applications.
 */
public class GitGenerateInfrastructureStep extends GitGenerateApplicationStep {

    public GitGenerateInfrastructureStep(String gitDirectoryId, String infrastructureSourceDir, boolean includeSecrets) {
        super(gitDirectoryId, infrastructureSourceDir, includeSecrets, "infrastructure.yaml", "Infrastructure", "Infra", "Infrastructure", 20);
    }

    @Override
    protected int exportArtifacts(String yamlContent, String gitDirectoryId, ExecutionContext ctx) {
        return 0;
    }
}
