package com.torrotro.deployit.plugin.api.reflect;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public enum PropertyKind {
    STRING, BOOLEAN, CI, SET_OF_CI, LIST_OF_CI
}
