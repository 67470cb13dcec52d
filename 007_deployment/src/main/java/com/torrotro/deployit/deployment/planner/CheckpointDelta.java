package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;

import java.io.Serializable;

/**
 * The serializable form of a checkpoint's delta: the operation to record and the ids of the CIs it concerns.
 */
public class CheckpointDelta implements Serializable {
    private Operation operation;
    private String previousId;
    private String deployedId;
    private String intermediateCheckpointName;

    /** Lets a deserializer rebuild a delta and set its fields. */
    private CheckpointDelta() {
    }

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
