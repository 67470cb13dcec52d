package com.torrotro.deployit.security.permission;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public final class PermissionHandler {
    private PermissionHandler() {
    }

    public enum Level {
        GLOBAL, CI, BOTH
    }
}
