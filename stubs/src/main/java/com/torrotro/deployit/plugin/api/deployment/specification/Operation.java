package com.torrotro.deployit.plugin.api.deployment.specification;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public enum Operation {
    CREATE, MODIFY, NOOP, DESTROY
}
