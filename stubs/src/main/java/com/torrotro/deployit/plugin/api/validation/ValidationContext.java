package com.torrotro.deployit.plugin.api.validation;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public interface ValidationContext {
    void error(String format, Object... args);
}
