package com.torrotro.deployit.plugin.api.deployment.specification;

import com.torrotro.deployit.plugin.api.udm.Deployed;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public interface Delta {
    Operation getOperation();

    Deployed<?, ?> getPrevious();

    Deployed<?, ?> getDeployed();
}
