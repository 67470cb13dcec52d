package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public class DeployedApplication extends BaseConfigurationItem {
    private final Set<Deployed<?, ?>> deployeds = new LinkedHashSet<>();
    private List<String> orchestrator = new ArrayList<>();
    private boolean forceRedeploy;

    public DeployedApplication(String id) {
        super(id, Type.valueOf(DeployedApplication.class));
    }

    public void addDeployed(Deployed<?, ?> deployed) {
        deployeds.add(deployed);
    }

    public Set<Deployed<?, ?>> getDeployeds() {
        return deployeds;
    }

    public List<String> getOrchestrator() {
        return orchestrator;
    }

    public void setOrchestrator(List<String> orchestrator) {
        this.orchestrator = orchestrator;
    }

    public boolean isForceRedeploy() {
        return forceRedeploy;
    }

    public void setForceRedeploy(boolean forceRedeploy) {
        this.forceRedeploy = forceRedeploy;
    }
}
