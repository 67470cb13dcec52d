package com.torrotro.deployit.plugin.api.reflect;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public final class DescriptorRegistry {
    private static final Map<Type, Descriptor> DESCRIPTORS = new LinkedHashMap<>();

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
}
