package com.torrotro.deployit.plugin.api.deployment.specification;

import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.util.List;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public interface DeltaSpecification {
    Operation getOperation();

    DeployedApplication getDeployedApplication();

    DeployedApplication getPreviousDeployedApplication();

    List<Delta> getDeltas();

    boolean isRollback();
}
