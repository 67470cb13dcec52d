package com.torrotro.xlplatform.scheduler.ci;

import java.util.Map;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public interface ControlTaskInvokable {
    String getConfigurationItemId();

    String getControlTaskName();

    Map<String, String> getControlTaskParams();
}
