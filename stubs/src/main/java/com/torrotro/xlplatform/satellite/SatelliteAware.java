package com.torrotro.xlplatform.satellite;

import com.torrotro.deployit.plugin.api.flow.Step;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public interface SatelliteAware extends Step {
    Satellite getSatellite();
}
