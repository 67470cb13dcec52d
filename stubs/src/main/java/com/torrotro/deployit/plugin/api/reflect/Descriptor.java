package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationContext;
import com.torrotro.deployit.plugin.api.validation.Validator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public class Descriptor {
    private final Type type;
    private final List<Type> superTypes;
    private final Type deployableType;
    private final Type containerType;
    private final boolean virtual;
    private final List<PropertyDescriptor> propertyDescriptors = new ArrayList<>();
    private final Map<String, MethodDescriptor> controlTasks = new LinkedHashMap<>();
    private final List<String> rules = new ArrayList<>();
    private Class<?> javaClass;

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

    /** The control task of this type or of a supertype; one that none defines is refused. */
    public MethodDescriptor getControlTask(String name) {
        for (Descriptor descriptor = this; descriptor != null; descriptor = descriptor.superDescriptor()) {
            if (descriptor.controlTasks.containsKey(name)) {
                return descriptor.controlTasks.get(name);
            }
        }
        throw new IllegalArgumentException("Control task " + name + " is not defined on type " + type);
    }

    /** Runs the validators of the rules that this type and its supertypes carry, as on saving a CI. */
    @SuppressWarnings("unchecked")
    public void validate(ConfigurationItem ci, ValidationContext context) {
        for (Descriptor descriptor = this; descriptor != null; descriptor = descriptor.superDescriptor()) {
            for (String rule : descriptor.rules) {
                try {
                    ((Validator<ConfigurationItem>) DescriptorRegistry.getValidator(rule).getDeclaredConstructor().newInstance())
                            .validate(ci, context);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot run rule " + rule, e);
                }
            }
        }
    }

    /** A new CI of this type, of the class of the nearest supertype that a class defines. */
    public BaseConfigurationItem newInstance(String id) {
        Descriptor descriptor = this;
        while (descriptor != null && descriptor.javaClass == null) {
            descriptor = descriptor.superDescriptor();
        }
        try {
            BaseConfigurationItem ci = descriptor == null ? new BaseConfigurationItem()
                    : (BaseConfigurationItem) descriptor.javaClass.getDeclaredConstructor().newInstance();
            ci.setId(id);
            ci.setType(type);
            return ci;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a " + type, e);
        }
    }

    private Descriptor superDescriptor() {
        return superTypes.isEmpty() ? null : DescriptorRegistry.getDescriptor(superTypes.get(0));
    }

    void addControlTask(MethodDescriptor controlTask) {
        controlTasks.put(controlTask.getName(), controlTask);
    }

    void addRule(String rule) {
        rules.add(rule);
    }

    void setJavaClass(Class<?> javaClass) {
        this.javaClass = javaClass;
    }
}
