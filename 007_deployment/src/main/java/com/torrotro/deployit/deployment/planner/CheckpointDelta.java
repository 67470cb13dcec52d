package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;

import java.io.Serializable;

/**
 * The serializable form of a checkpoint's delta: the operation to record and the ids of the CIs it concerns.
 */
public class CheckpointDelta implements Serializable {
    private final Operation operation;
    private final String previousId;
    private final String deployedId;
    private final String intermediateCheckpointName;

    public CheckpointDelta(StepPlan.Checkpoint checkpoint) {
        Delta delta = checkpoint.getDelta();
        this.operation = checkpoint.getOperation();
        this.previousId = delta.getPrevious() != null ? delta.getPrevious().getId() : null;
        this.deployedId = delta.getDeployed() != null ? delta.getDeployed().getId() : null;
        this.intermediateCheckpointName = checkpoint.getIntermediateCheckpointName();
    }

    public Operation getOperation() {
        return operation;
    }

    public String getPreviousId() {
        return previousId;
    }

    public String getDeployedId() {
        return deployedId;
    }

    public String getIntermediateCheckpointName() {
        return intermediateCheckpointName;
    }
}
