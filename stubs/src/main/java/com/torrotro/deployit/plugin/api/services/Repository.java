package com.torrotro.deployit.plugin.api.services;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public interface Repository {
}
