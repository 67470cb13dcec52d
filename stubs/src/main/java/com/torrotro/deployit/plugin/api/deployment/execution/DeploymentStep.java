package com.torrotro.deployit.plugin.api.deployment.execution;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public interface DeploymentStep {
    int getOrder();

    String getDescription();

    StepExitCode execute(ExecutionContext ctx) throws Exception;
}
