package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public class BaseConfigurationItem implements ConfigurationItem {
    private String id;
    private Type type;
    private final Map<String, Object> properties = new HashMap<>();

    public BaseConfigurationItem() {
    }

    public BaseConfigurationItem(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The last segment of the id. */
    @Override
    public String getName() {
        return id == null ? null : id.substring(id.lastIndexOf('/') + 1);
    }

    @Override
    public Type getType() {
        return type != null ? type : Type.valueOf(getClass());
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        return (T) properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return getType() + "[" + id + "]";
    }
}
