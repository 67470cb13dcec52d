/*
 * Test fixtures: the static block registers descriptors for SERVER and RESOURCE in
 * DescriptorRegistry once, when the class loads. Records implement Delta and DeltaSpecification,
 * and the delta and spec factories build them. Any test that touches SERVER, RESOURCE, delta or
 * spec loads this class, so the types are registered before it creates deployeds.
 */
package com.torrotro.deployit.deployment;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;

import java.util.List;

/** Deltas and specifications as the engine hands them to planning, and the types they use. */
public final class Specs {
    public static final Type SERVER = Type.valueOf("test.Server");
    public static final Type RESOURCE = Type.valueOf("test.Resource");

    static {
        // SERVER gets no supertypes. RESOURCE names EmbeddedDeployed, which is what makes the
        // tests' resources embedded.
        register(SERVER, List.of());
        register(RESOURCE, List.of(Type.valueOf(EmbeddedDeployed.class)));
    }

    /**
     * Both types get the same two properties: a string "label", and "resources", a set of CIs of
     * type RESOURCE.
     */
    private static void register(Type type, List<Type> superTypes) {
        Descriptor descriptor = new Descriptor(type, superTypes, null, null, false);
        descriptor.getPropertyDescriptors().add(new PropertyDescriptor(type, "label", PropertyKind.STRING, null, false));
        descriptor.getPropertyDescriptors().add(new PropertyDescriptor(type, "resources", PropertyKind.SET_OF_CI, RESOURCE, true));
        DescriptorRegistry.register(descriptor);
    }

    private Specs() {
    }

    /**
     * The record component names match the interface getters, so the generated accessors implement
     * Delta and DeltaSpecification directly.
     */
    public record SimpleDelta(Operation getOperation, Deployed<?, ?> getPrevious, Deployed<?, ?> getDeployed) implements Delta {
    }

    public record Spec(Operation getOperation, DeployedApplication getDeployedApplication,
                       DeployedApplication getPreviousDeployedApplication, List<Delta> getDeltas,
                       boolean isRollback) implements DeltaSpecification {
    }

    public static Delta delta(Operation operation, Deployed<?, ?> previous, Deployed<?, ?> deployed) {
        return new SimpleDelta(operation, previous, deployed);
    }

    /**
     * The result is never a rollback; tests that need a rollback call the Spec constructor
     * themselves. List.of throws on a null delta.
     */
    public static DeltaSpecification spec(Operation operation, DeployedApplication current, DeployedApplication previous, Delta... deltas) {
        return new Spec(operation, current, previous, List.of(deltas), false);
    }
}
