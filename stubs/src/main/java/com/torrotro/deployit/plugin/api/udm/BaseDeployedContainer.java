package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public class BaseDeployedContainer<D, C> extends BaseDeployed<D, C> {
    public BaseDeployedContainer(String id, Type type) {
        super(id, type);
    }
}
