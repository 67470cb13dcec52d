package com.torrotro.deployit.plugin.api.udm;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public interface Deployed<D, C> extends EmbeddedDeployedContainer<D, C> {
}
