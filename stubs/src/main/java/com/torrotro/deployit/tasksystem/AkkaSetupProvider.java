package com.torrotro.deployit.tasksystem;

import akka.actor.setup.Setup;
import com.typesafe.config.Config;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public interface AkkaSetupProvider {
    Setup apply(Config systemConfig);
}
