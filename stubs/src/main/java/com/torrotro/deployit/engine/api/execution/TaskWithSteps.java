package com.torrotro.deployit.engine.api.execution;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public class TaskWithSteps {
    private String id;

    public TaskWithSteps() {
    }

    public TaskWithSteps(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
