package com.torrotro.deployit.plugin.api.reflect;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the deployment server's type registry, which is not rebuilt: only the members the parts call.
 * As the server does, it first reads the type definitions that the plug-ins on the class path ship
 * ({@link TypeDefinitionReader}), with the delegates and rules that their classes declare.
 */
public final class DescriptorRegistry {
    private static final Map<Type, Descriptor> DESCRIPTORS = new LinkedHashMap<>();
    static final Map<String, Method> DELEGATES = new HashMap<>();
    static final Map<String, Class<?>> VALIDATORS = new HashMap<>();

    static {
        TypeDefinitionReader.readClassPath(DescriptorRegistry.class.getClassLoader());
    }

    private DescriptorRegistry() {
    }

    public static synchronized void register(Descriptor descriptor) {
        DESCRIPTORS.put(descriptor.getType(), descriptor);
    }

    public static synchronized Descriptor getDescriptor(Type type) {
        return DESCRIPTORS.get(type);
    }

    /** The registered types that are strict subtypes of the given one. */
    public static synchronized Collection<Type> getSubtypes(Type type) {
        return DESCRIPTORS.keySet().stream().filter(t -> t.isSubTypeOf(type)).collect(Collectors.toList());
    }

    static synchronized Method getDelegate(String name) {
        return DELEGATES.get(name);
    }

    static synchronized Class<?> getValidator(String ruleType) {
        if (!VALIDATORS.containsKey(ruleType)) {
            throw new IllegalStateException("No validator for rule " + ruleType);
        }
        return VALIDATORS.get(ruleType);
    }
}
