package com.torrotro.deployit.plugin.api.deployment.planning;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.services.ArtifactTransformer;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.io.InputStream;
import java.util.Collection;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public interface DeploymentPlanningContext {
    void addStep(DeploymentStep step);

    void addSteps(Collection<DeploymentStep> steps);

    void addStep(Step step);

    void addSteps(Iterable<Step> steps);

    void addCheckpoint(Step step, Checkpoint checkpoint);

    void addCheckpoint(Step step, Delta delta);

    void addCheckpoint(Step step, Delta delta, Operation overrideOperation);

    void addCheckpoint(Step step, Iterable<Delta> deltas);

    void addStepWithCheckpoint(Step step, Checkpoint checkpoint);

    void addStepWithCheckpoint(Step step, Delta delta);

    void addStepWithCheckpoint(Step step, Delta delta, Operation overrideOperation);

    void addStepWithCheckpoint(Step step, Iterable<Delta> deltas);

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    DeployedApplication getDeployedApplication();

    DeployedApplication getPreviousDeployedApplication();

    Repository getRepository();

    String patch(String content, ConfigurationItem ci);

    InputStream patch(InputStream content, ConfigurationItem ci);

    ArtifactTransformer getArtifactTransformer(String name);

    boolean isRollback();
}
