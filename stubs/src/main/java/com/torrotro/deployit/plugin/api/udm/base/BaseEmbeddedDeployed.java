package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public class BaseEmbeddedDeployed<D, C> extends BaseConfigurationItem implements EmbeddedDeployed<D, C> {
    public BaseEmbeddedDeployed(String id, Type type) {
        super(id, type);
    }
}
