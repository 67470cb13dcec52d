package com.torrotro.deployit.engine.api.execution;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public enum TaskExecutionState {
    PENDING(false), EXECUTING(false), STOPPED(false), EXECUTED(true), FAILED(false), DONE(true), CANCELLED(true);

    private final boolean isFinal;

    TaskExecutionState(boolean isFinal) {
        this.isFinal = isFinal;
    }

    public boolean isFinal() {
        return isFinal;
    }
}
