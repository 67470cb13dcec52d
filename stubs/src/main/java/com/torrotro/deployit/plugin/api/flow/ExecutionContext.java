package com.torrotro.deployit.plugin.api.flow;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public interface ExecutionContext {
    void logOutput(String output);

    void logError(String error);

    void logError(String error, Throwable t);

    Object getAttribute(String name);

    void setAttribute(String name, Object value);
}
