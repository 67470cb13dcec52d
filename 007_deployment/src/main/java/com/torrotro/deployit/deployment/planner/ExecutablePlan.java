package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.xlplatform.satellite.Satellite;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A plan the engine executes: its description, the listeners told of its state, and the satellite it runs on
 * (none when it runs on the server itself).
 */
public abstract class ExecutablePlan {
    private final String description;
    private final List<ExecutionStateListener> listeners;
    private final Satellite satellite;

    protected ExecutablePlan(String description, List<ExecutionStateListener> listeners) {
        this(description, listeners, null);
    }

    protected ExecutablePlan(String description, List<ExecutionStateListener> listeners, Satellite satellite) {
        this.description = description;
        this.listeners = new ArrayList<>(listeners);
        this.satellite = satellite;
    }

    public String getDescription() {
        return description;
    }

    /** The live list: planning adds listeners to it. */
    public List<ExecutionStateListener> getListeners() {
        return listeners;
    }

    public abstract List<StepPlan.Checkpoint> findCheckpoints();

    public abstract Writer writePlan(Writer writer);
}
