package com.torrotro.deployit.deployment;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecificationWithDependencies;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.BaseDeployedContainer;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.repository.ChangeSet;

import java.util.Collection;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeSetBuilder {

    /**
     * Maps a configuration item to its name.
     *
     * @see #addEmbeddeds(com.torrotro.deployit.repository.ChangeSet, EmbeddedDeployedContainer, EmbeddedDeployedContainer, com.torrotro.deployit.plugin.api.deployment.specification.Operation)
     */
    public static final Function<ConfigurationItem, String> CI_2_NAME_FUNCTION = ci -> ci.getName();

    private static final String CI_DEBUG = "The CI [{}] will be {} in the repository";

    private ChangeSetBuilder() {
    }

    /**
     * <p>
     * Takes a multiple delta of all CIs that have changed between a previous deployed application and the new one provided in the delta specification. Each of the deltas in the specification
     * instructs which operation must be performed on the Configuration Item (create, modify or destroy) and the changeSet will be constructed accordingly. The delta also has to take the state of
     * embedded CIs into consideration when they change.
     * </p>
     * <p>
     * If an embedded has changed, this method will recursively gather the deltas of all previous / current embeddeds.
     * </p>
     *
     * @param specification
     *            the multi-delta specification that contains multiple delta specifications
     * @return the change set which forms the basis for determining the steps for the whole deployment plan
     * @throws NullPointerException
     *             if {@code specification} is {@code null}
     */
    public static ChangeSet determineChanges(final DeltaSpecificationWithDependencies specification) {

        final ChangeSet changeSet = new ChangeSet();

        // All specifications write into one shared change set, in the order returned by
        // getAllDeltaSpecifications.
        for (DeltaSpecification deltaSpecification : specification.getAllDeltaSpecifications()) {
            determineChanges(changeSet, deltaSpecification);
        }

        return changeSet;

    }

    /**
     * <p>
     * Takes a delta of all CIs that changed between a previous deployed application and the new one provided in the delta specification. Each of the deltas in the specification instructs which
     * operation must be performed on the Configuration Item (create, modify or destroy) and the changeSet will be constructed accordingly. The delta also has to take the state of embedded CIs
     * into consideration when they change.
     * </p>
     * <p>
     * If an embedded has changed, this method will recursively gather the deltas of all previous / current embeddeds.
     * </p>
     *
     * @param specification
     *            the delta specification
     * @return the change set which forms the basis for determining the steps for the whole deployment plan
     * @throws NullPointerException
     *             if {@code specification} is {@code null}
     */
    public static ChangeSet determineChanges(final DeltaSpecification specification) {

        final ChangeSet changeSet = new ChangeSet();
        determineChanges(changeSet, specification);
        return changeSet;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void determineChanges(ChangeSet changeSet, final DeltaSpecification specification) {

        logger.debug("Determining change set for deployed application [{}]", specification.getDeployedApplication());

        DeployedApplication deployedApplication = specification.getDeployedApplication();

        // Must run before addDeployedApplication, which reads the force redeploy flag to choose
        // between update and delete-plus-create.
        setForceRedeploy(changeSet, specification);

        addDeployedApplication(changeSet, specification);

        for (Delta delta : specification.getDeltas()) {
            switch (delta.getOperation()) {
                case CREATE:
                    changeSet.create(delta.getDeployed());
                    addEmbeddeds(changeSet, null, delta.getDeployed(), Operation.CREATE);
                    // Created and kept deployeds are attached to the new deployed application;
                    // destroyed ones are not, so it ends up holding only what survives.
                    deployedApplication.addDeployed(delta.getDeployed());
                    logger.debug(CI_DEBUG, delta.getDeployed().getId(), delta.getOperation());

                    break;
                case MODIFY:
                case NOOP:
                    changeSet.update(delta.getDeployed());
                    addEmbeddeds(changeSet, delta.getPrevious(), delta.getDeployed(), delta.getOperation());
                    deployedApplication.addDeployed(delta.getDeployed());
                    logger.debug(CI_DEBUG, delta.getDeployed().getId(), delta.getOperation());
                    break;
                case DESTROY:

                    // Containers are not removed here.
                    if (!(delta.getPrevious() instanceof BaseDeployedContainer)) {
                        changeSet.delete(delta.getPrevious());
                        addEmbeddeds(changeSet, delta.getPrevious(), null, Operation.DESTROY);
                        logger.debug(CI_DEBUG, delta.getPrevious().getId(), delta.getOperation());
                    }
                    break;
            }
        }

        logger.debug("DeployedApplication [{}] will contain the following {} deployeds: {}", deployedApplication, deployedApplication.getDeployeds().size(),
                deployedApplication.getDeployeds());
    }

    /**
     * Set the force redeploy flag.
     *
     * @param changeSet
     *            the changeSet being created
     * @param specification
     *            the specification whose after state should be checked
     */
    private static void setForceRedeploy(ChangeSet changeSet, DeltaSpecification specification) {
        DeployedApplication deployedApplication = specification.getDeployedApplication();
        DeployedApplication previousDeployedApplication = specification.getPreviousDeployedApplication();

        // On rollback the force flag is taken from the previous application only when that flag is
        // true; otherwise the current application's flag applies.
        if (specification.isRollback() && previousDeployedApplication != null && previousDeployedApplication.isForceRedeploy()) {
            changeSet.setForceRedeploy(previousDeployedApplication.isForceRedeploy());
        } else {
            changeSet.setForceRedeploy(deployedApplication.isForceRedeploy());
        }
    }

    private static void addDeployedApplication(ChangeSet changeSet, DeltaSpecification specification) {
        DeployedApplication deployedApplication = specification.getDeployedApplication();
        switch (specification.getOperation()) {
            case CREATE:
                changeSet.create(deployedApplication);
                break;
            case MODIFY:
                // With force redeploy a MODIFY becomes a delete followed by a create of the same
                // application, in that order.
                if (changeSet.isForceRedeploy()) {
                    changeSet.delete(deployedApplication);
                    changeSet.create(deployedApplication);
                    break;
                }
                changeSet.update(deployedApplication);
                break;
            case DESTROY:
                changeSet.delete(deployedApplication);
                break;
            default:
                // do nothing for NOOP
        }
    }

    /**
     * <p>
     * Adds the embedded CIs of a container to the changeSet, recursing into their own embeddeds.
     * </p>
     * <p>
     * If an embedded CI exists in both the previous and current container it must have an embedded delta. If an embedded CI exists in either the previous or current container but not in the
     * other, it has to be deleted or created respectively.
     * </p>
     *
     *
     * @param changeSet
     *            the changeSet to add the deltas/steps to
     * @param previous
     *            the previous embedded
     * @param current
     *            the current embedded
     * @param operation
     *            the operation performed on the container
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void addEmbeddeds(ChangeSet changeSet, EmbeddedDeployedContainer<?, ?> previous, EmbeddedDeployedContainer<?, ?> current, Operation operation) {
        // On DESTROY only the previous container exists and otherwise only the current one, so the
        // other argument may be null; a null container for the chosen operation throws a
        // NullPointerException.
        EmbeddedDeployedContainer edc = operation != Operation.DESTROY ? current : previous;

        logger.trace("Going to scan whether {}[{}] has embeddeds", edc.getType(), edc.getId());

        for (PropertyDescriptor propertyDescriptor : edc.getType().getDescriptor().getPropertyDescriptors()) {
            logger.trace("Analyzing property [{}]", propertyDescriptor.getFqn());
            if (!isEmbeddedProperty(propertyDescriptor)) {
                logger.trace("[{}] is not an embedded property", propertyDescriptor.getFqn());
                continue;
            }

            logger.debug("Determining changeset for embeddeds in property [{}] of [{}]", propertyDescriptor.getFqn(), edc.getId());

            // MODIFY and NOOP compare both sides by name; CREATE and DESTROY only walk the one
            // existing side.
            if (operation != Operation.CREATE && operation != Operation.DESTROY) {
                Collection<EmbeddedDeployed> currentEmbeddeds = (Collection<EmbeddedDeployed>) propertyDescriptor.get(current);
                // A null collection is treated as empty, so a property set on only one side still
                // yields creates or deletes.
                currentEmbeddeds = currentEmbeddeds != null ? currentEmbeddeds : Sets.<EmbeddedDeployed> newHashSet();
                Collection<EmbeddedDeployed> previousEmbeddeds = (Collection<EmbeddedDeployed>) propertyDescriptor.get(previous);
                previousEmbeddeds = previousEmbeddeds != null ? previousEmbeddeds : Sets.<EmbeddedDeployed> newHashSet();

                // Bucket the CIs by their names
                ImmutableListMultimap<String, EmbeddedDeployed> nameToCiMap = Multimaps.index(Iterables.concat(previousEmbeddeds, currentEmbeddeds), CI_2_NAME_FUNCTION);

                for (String ciName : nameToCiMap.keySet()) {
                    ImmutableList<EmbeddedDeployed> embeddedDeployeds = nameToCiMap.get(ciName);

                    // The index concatenates previous before current, so with two entries index 0
                    // is the previous embedded and index 1 the current one; swapping the concat
                    // order would update the old CI and recurse with reversed roles.
                    if (embeddedDeployeds.size() == 2) {
                        // Present in both previous and current: update it
                        final EmbeddedDeployed embedded = embeddedDeployeds.get(1);
                        changeSet.update(embedded);
                        logger.debug("The CI {} will be {} in the repository", embedded.getId(), operation);
                        addEmbeddeds(changeSet, (EmbeddedDeployedContainer) embeddedDeployeds.get(0), (EmbeddedDeployedContainer) embedded, operation);
                    } else if (embeddedDeployeds.size() == 1) {

                        EmbeddedDeployed embedded = embeddedDeployeds.get(0);

                        // Target container that has this CI ? then its a new Embeddd deployed
                        if (currentEmbeddeds.contains(embedded)) {
                            changeSet.createOrUpdate(embedded);
                            logger.debug("The CI {} will be {} in the repository", embedded.getId(), Operation.CREATE);
                            addEmbeddeds(changeSet, null, (EmbeddedDeployedContainer) embedded, Operation.CREATE);
                        } else {
                            // not in target container ? then we must delete the CI
                            changeSet.delete(embedded);
                            logger.debug("The CI {} will be {} in the repository", embedded.getId(), Operation.DESTROY);
                            addEmbeddeds(changeSet, (EmbeddedDeployedContainer) embedded, null, Operation.DESTROY);
                        }
                    } else {
                        // Three or more entries mean names repeat within one container, which
                        // breaks the name-based pairing of previous and current embeddeds.
                        throw new IllegalStateException("Shouldn't have seen more than 2 ConfigurationItems with the same name (" + ciName + "): " + nameToCiMap);
                    }
                }

            } else {
                Collection<EmbeddedDeployed> embeddeds = (Collection<EmbeddedDeployed>) propertyDescriptor.get(edc);
                if (embeddeds != null && !embeddeds.isEmpty()) {
                    for (EmbeddedDeployed embedded : embeddeds) {
                        if (operation == Operation.CREATE) {
                            // After a forced redeploy the application is deleted and recreated, so
                            // embeddeds are created outright rather than merged with existing
                            // ones.
                            if (changeSet.isForceRedeploy()) {
                                changeSet.create(embedded);
                            } else {
                                changeSet.createOrUpdate(embedded);
                            }
                            logger.debug("The CI {} will be {} in the repository", embedded.getId(), operation);
                            addEmbeddeds(changeSet, null, (EmbeddedDeployedContainer) embedded, operation);
                        } else {
                            logger.debug("The CI {} will be {} in the repository", embedded.getId(), operation);
                            addEmbeddeds(changeSet, (EmbeddedDeployedContainer) embedded, null, operation);
                        }
                    }
                }
            }

        }
    }

    /**
     * Determine whether a property is an embedded delta. Only contained sets and lists of CIs should be seen as an embedded delta.
     *
     * @param propertyDescriptor
     *            the property descriptor
     * @return whether it is an embedded delta or not
     */
    private static boolean isEmbeddedProperty(PropertyDescriptor propertyDescriptor) {
        // A property counts only when it is contained, is a set or list of CIs, and holds
        // EmbeddedDeployed subtypes.
        return propertyDescriptor.isAsContainment()
                && EnumSet.of(PropertyKind.SET_OF_CI, PropertyKind.LIST_OF_CI).contains(propertyDescriptor.getKind())
                && propertyDescriptor.getReferencedType().isSubTypeOf(Type.valueOf(EmbeddedDeployed.class));
    }

    private static final Logger logger = LoggerFactory.getLogger(ChangeSetBuilder.class);
}
