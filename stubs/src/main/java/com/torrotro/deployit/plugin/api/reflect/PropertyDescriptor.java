package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/** Stand-in for the deployment server's API, which is not rebuilt: reads the named property of a CI. */
public class PropertyDescriptor {
    private final Type owner;
    private final String name;
    private final PropertyKind kind;
    private final Type referencedType;
    private final boolean asContainment;

    public PropertyDescriptor(Type owner, String name, PropertyKind kind, Type referencedType, boolean asContainment) {
        this.owner = owner;
        this.name = name;
        this.kind = kind;
        this.referencedType = referencedType;
        this.asContainment = asContainment;
    }

    public String getFqn() {
        return owner + "." + name;
    }

    public Object get(ConfigurationItem item) {
        return item.getProperty(name);
    }

    public PropertyKind getKind() {
        return kind;
    }

    public Type getReferencedType() {
        return referencedType;
    }

    public boolean isAsContainment() {
        return asContainment;
    }
}
