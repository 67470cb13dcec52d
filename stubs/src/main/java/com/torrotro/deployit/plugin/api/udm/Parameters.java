package com.torrotro.deployit.plugin.api.udm;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public class Parameters {
    private final Map<String, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        return (T) values.get(name);
    }

    public void setProperty(String name, Object value) {
        values.put(name, value);
    }
}
