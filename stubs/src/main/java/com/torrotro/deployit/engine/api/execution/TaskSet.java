package com.torrotro.deployit.engine.api.execution;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public enum TaskSet {
}
