package com.torrotro.deployit.plugin.api.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the engine's step context, which is not rebuilt: prints the log, keeps it and the attributes. */
public class SimpleExecutionContext implements ExecutionContext {
    private final Map<String, Object> attributes = new HashMap<>();
    private final List<String> log = new ArrayList<>();

    @Override
    public void logOutput(String output) {
        log.add(output);
        System.out.println(output);
    }

    @Override
    public void logError(String error) {
        log.add("ERROR " + error);
        System.out.println("ERROR " + error);
    }

    @Override
    public void logError(String error, Throwable t) {
        logError(error + ": " + t);
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public List<String> getLog() {
        return log;
    }
}
