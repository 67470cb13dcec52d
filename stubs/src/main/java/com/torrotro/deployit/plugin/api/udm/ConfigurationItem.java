package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public interface ConfigurationItem {
    String getId();

    String getName();

    Type getType();

    <T> T getProperty(String name);
}
