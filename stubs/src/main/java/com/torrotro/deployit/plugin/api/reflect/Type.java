package com.torrotro.deployit.plugin.api.reflect;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public final class Type {
    private final String name;

    private Type(String name) {
        this.name = name;
    }

    public static Type valueOf(String name) {
        return new Type(name);
    }

    public static Type valueOf(Class<?> clazz) {
        return new Type(clazz.getName());
    }

    public Descriptor getDescriptor() {
        return DescriptorRegistry.getDescriptor(this);
    }

    /** Strict: a type is not its own supertype. */
    public boolean isSuperTypeOf(Type other) {
        return other.isSubTypeOf(this);
    }

    /** Strict: true when {@code other} is among this type's registered supertypes, transitively. */
    public boolean isSubTypeOf(Type other) {
        Descriptor descriptor = DescriptorRegistry.getDescriptor(this);
        if (descriptor == null) {
            return false;
        }
        for (Type superType : descriptor.getSuperTypes()) {
            if (superType.equals(other) || superType.isSubTypeOf(other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && ((Type) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
