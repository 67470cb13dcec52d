package com.torrotro.deployit.plugin.api.flow;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public enum StepExitCode {
    SUCCESS, FAIL
}
