package com.torrotro.deployit.engine.api.dto;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public class ConfigurationItemId {
    private String id;

    public ConfigurationItemId() {
    }

    public ConfigurationItemId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
