package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

/**
 * Presents a {@link DeploymentStep} as a {@link Step}.
 */
public final class StepAdapter implements Step {
    final DeploymentStep deploymentStep;

    private StepAdapter(DeploymentStep deploymentStep) {
        this.deploymentStep = deploymentStep;
    }

    /** A deployment step that already is a Step is returned as it is. */
    public static Step wrapIfNeeded(DeploymentStep deploymentStep) {
        return deploymentStep instanceof Step ? (Step) deploymentStep : new StepAdapter(deploymentStep);
    }

    @Override
    public String getDescription() {
        return deploymentStep.getDescription();
    }

    @Override
    public int getOrder() {
        return deploymentStep.getOrder();
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        return deploymentStep.execute(ctx);
    }
}
