package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the deployment server's API, which is not rebuilt: records the CIs to create, update and delete. */
public class ChangeSet {
    private final List<ConfigurationItem> createCis = new ArrayList<>();
    private final List<ConfigurationItem> updateCis = new ArrayList<>();
    private final List<ConfigurationItem> createOrUpdateCis = new ArrayList<>();
    private final List<ConfigurationItem> deleteCis = new ArrayList<>();
    private boolean forceRedeploy;

    public void create(ConfigurationItem ci) {
        createCis.add(ci);
    }

    public void update(ConfigurationItem ci) {
        updateCis.add(ci);
    }

    public void createOrUpdate(ConfigurationItem ci) {
        createOrUpdateCis.add(ci);
    }

    public void delete(ConfigurationItem ci) {
        deleteCis.add(ci);
    }

    public List<ConfigurationItem> getCreateCis() {
        return createCis;
    }

    public List<ConfigurationItem> getUpdateCis() {
        return updateCis;
    }

    public List<ConfigurationItem> getCreateOrUpdateCis() {
        return createOrUpdateCis;
    }

    public List<ConfigurationItem> getDeleteCis() {
        return deleteCis;
    }

    public boolean isForceRedeploy() {
        return forceRedeploy;
    }

    public void setForceRedeploy(boolean forceRedeploy) {
        this.forceRedeploy = forceRedeploy;
    }
}
