/*
 * Adds varargs overloads of addSteps to a planning context, so callers can pass steps one by one
 * instead of as a list.
 */
package com.torrotro.deployit.deployment.rules;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.flow.Step;

import java.util.Arrays;

public abstract class ScalaJavaBridgeDeploymentPlanningContext implements DeploymentPlanningContext {
    
    /**
     * Both overloads wrap the array as a fixed-size list and pass it to the interface's
     * list-taking addSteps.
     */
    public void addSteps(DeploymentStep... steps) {
        addSteps(Arrays.asList(steps));
    }

    public void addSteps(Step... steps) {
        addSteps(Arrays.asList(steps));
    }
}
