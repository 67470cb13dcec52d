package com.torrotro.deployit.engine.spi.execution;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public class TaskExecutionStateEvent {
    private final TaskWithSteps task;
    private final TaskExecutionState currentState;

    public TaskExecutionStateEvent(TaskWithSteps task, TaskExecutionState currentState) {
        this.task = task;
        this.currentState = currentState;
    }

    public TaskWithSteps task() {
        return task;
    }

    public TaskExecutionState currentState() {
        return currentState;
    }
}
