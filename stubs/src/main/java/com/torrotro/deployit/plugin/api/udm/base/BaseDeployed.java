package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Deployed;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public class BaseDeployed<D, C> extends BaseConfigurationItem implements Deployed<D, C> {
    public BaseDeployed(String id, Type type) {
        super(id, type);
    }
}
