package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

public final class MultiDeltaSpecificationHelper {
    private MultiDeltaSpecificationHelper() {
    }

    /** The deployed application a specification stands for: the previous one where there is no current one, as on undeploy. */
    public static DeployedApplication correctDeployedApplication(DeltaSpecification specification) {
        DeployedApplication deployedApplication = specification.getDeployedApplication();
        return deployedApplication != null ? deployedApplication : specification.getPreviousDeployedApplication();
    }
}
