package com.torrotro.deployit.plugin.api.reflect;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public class Descriptor {
    private final Type type;
    private final List<Type> superTypes;
    private final Type deployableType;
    private final Type containerType;
    private final boolean virtual;
    private final List<PropertyDescriptor> propertyDescriptors = new ArrayList<>();

    public Descriptor(Type type, List<Type> superTypes, Type deployableType, Type containerType, boolean virtual) {
        this.type = type;
        this.superTypes = superTypes;
        this.deployableType = deployableType;
        this.containerType = containerType;
        this.virtual = virtual;
    }

    public Type getType() {
        return type;
    }

    public List<Type> getSuperTypes() {
        return superTypes;
    }

    public Type getDeployableType() {
        return deployableType;
    }

    public Type getContainerType() {
        return containerType;
    }

    public boolean isVirtual() {
        return virtual;
    }

    /** Mutable: callers add the type's property descriptors. */
    public List<PropertyDescriptor> getPropertyDescriptors() {
        return propertyDescriptors;
    }

    /** Holds for the type itself and for each of its supertypes. */
    public boolean isAssignableTo(Type other) {
        return type.equals(other) || type.isSubTypeOf(other);
    }
}
