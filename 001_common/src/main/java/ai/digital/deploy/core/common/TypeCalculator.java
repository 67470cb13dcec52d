/*
 * Finds the embedded deployed types that fit a deployable type and a container type, and narrows
 * them to the most specific ones. The public finders first collect every non-virtual subtype of
 * EmbeddedDeployedContainer whose declared deployable and container types accept the given pair,
 * then pass that list to filterMostSpecific. That filter drops any candidate that is more general
 * than another candidate. All type information comes from the static DescriptorRegistry, so the
 * registry must already hold descriptors for every type involved.
 */
package ai.digital.deploy.core.common;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains calculations for types so that the correct embedded deployed type can be found.
 */
public class TypeCalculator {


    /**
     * Finds the single most specific embedded deployed type for the given deployable and container types.
     *
     * @return null when no deployed for these types is found, the appropriate deployed type when exactly one found.
     * @throws Checks.IncorrectArgumentException when multiple deployed types are found.
     */
    public Type findMostSpecificDeployedType(Type deployableType, Type containerType) {
        // Keep the unfiltered candidates so the error message can show both the list before
        // filtering and the list after it.
        final List<Type> deployedTypesForDeployableAndContainer = findDeployedTypesForDeployableAndContainerTypes(deployableType, containerType);

        final List<Type> copy = filterMostSpecific(deployedTypesForDeployableAndContainer);

        // An empty result means no registered deployed type fits the pair; callers get null rather
        // than an exception.
        if (copy.isEmpty()) {
            return null;
        }
        if (copy.size() == 1) {
            return copy.get(0);
        }

        // Two or more survivors mean no single type is more specific than the rest. For example,
        // two deployed types with unrelated deployable types that both accept the given pair would
        // both survive, so the choice is ambiguous.
        throw new Checks.IncorrectArgumentException(String.format("Found %s for %s and %s, expected exactly 1. Before filtering we had: %s", copy, deployableType, containerType, deployedTypesForDeployableAndContainer));
    }

    /**
     * Same lookup as findMostSpecificDeployedType but returns every survivor, so an empty list or
     * several types are normal results here rather than null or an exception.
     */
    public List<Type> findAllMostSpecificDeployedTypesForDeployableAndContainerTypes(Type deployableType, Type containerType) {
        return filterMostSpecific(findDeployedTypesForDeployableAndContainerTypes(deployableType, containerType));
    }


    /**
     * Compares each type in the input list against every entry still in the working copy. Removal
     * only ever happens in the copy, so every input type acts as a reference, including one that
     * an earlier pass has already removed. An entry is dropped when its own type is a supertype of
     * the reference. It is also dropped when its deployable and container types are a more general
     * combination of the reference's: one is equal and the other a supertype, or both are
     * supertypes.
     */
    List<Type> filterMostSpecific(List<Type> deployedTypesForDeployableAndContainer) {
        // Filter out deployed types that are supertypes of others.
        final List<Type> copy = Lists.newArrayList(deployedTypesForDeployableAndContainer);
        // While going through we remove thing being compared.
        for (final Type currentType : deployedTypesForDeployableAndContainer) {
            final Descriptor currentDescriptor = DescriptorRegistry.getDescriptor(currentType);
            final Type currentDeployableType = currentDescriptor.getDeployableType();
            final Type currentContainerType = currentDescriptor.getContainerType();

            // The explicit iterator allows copyIt.remove() during the walk; removing through the
            // list inside a for-each would throw ConcurrentModificationException.
            final Iterator<Type> copyIt = copy.iterator();
            while (copyIt.hasNext()) {
                final Type comparedType = copyIt.next();
                final Descriptor comparedDescriptor = DescriptorRegistry.getDescriptor(comparedType);
                final Type comparedDeployableType = comparedDescriptor.getDeployableType();
                final Type comparedContainerType = comparedDescriptor.getContainerType();

                final boolean deployableEquals = comparedDeployableType.equals(currentDeployableType);
                final boolean containerEquals = comparedContainerType.equals(currentContainerType);
                final boolean containerSupertype = comparedContainerType.isSuperTypeOf(currentContainerType);
                final boolean deployableSupertype = comparedDeployableType.isSuperTypeOf(currentDeployableType);
                final boolean isSupertype = comparedType.isSuperTypeOf(currentType);
                // These strings only feed trace messages, in the form type<deployable, container>.
                final String currentTypeString = String.format("%s<%s, %s>", currentType, currentDeployableType, currentContainerType);
                final String comparedTypeString = String.format("%s<%s, %s>", comparedType, comparedDeployableType, comparedContainerType);
                if (containerSupertype && deployableEquals) {
                    logger.trace("Filtering out [{}] because is has a container supertype wrt. [{}]", comparedTypeString, currentTypeString);
                    copyIt.remove();
                    continue;
                } else if (deployableSupertype && containerEquals) {
                    logger.trace("Filtering out [{}] because is has a deployable supertype wrt. [{}]", comparedTypeString, currentTypeString);
                    copyIt.remove();
                    continue;
                } else if (deployableSupertype && containerSupertype) {
                    logger.trace("Filtering out [{}] because is has a container and deployable supertype wrt. [{}]", comparedTypeString, currentTypeString);
                    copyIt.remove();
                    continue;
                } else if (isSupertype) {
                    logger.trace("Filtering out [{}] because is a supertype of [{}]", comparedTypeString, currentTypeString);
                    copyIt.remove();
                    continue;
                }
            }
        }
        logger.trace("Result of filtering most specific: {}", copy);
        return copy;
    }

    public List<Type> findDeployedTypesForDeployableAndContainerTypes(Type deployableType, Type containerType) {
        // Candidates are all registered subtypes of EmbeddedDeployedContainer.
        final Collection<Type> deployedTypes = DescriptorRegistry.getSubtypes(Type.valueOf(EmbeddedDeployedContainer.class));
        final Descriptor deployableDesc = DescriptorRegistry.getDescriptor(deployableType);
        final Descriptor containerDesc = DescriptorRegistry.getDescriptor(containerType);
        final ArrayList<Type> result = Lists.newArrayList(Collections2.filter(deployedTypes, new Predicate<Type>() {
            @Override
            public boolean apply(Type deployedType) {
                final Descriptor deployedDesc = DescriptorRegistry.getDescriptor(deployedType);
                // Virtual descriptors are skipped. A deployed type matches when the given
                // deployable is assignable to its deployable type and the given container is
                // assignable to its container type. So a deployed type declared for a supertype of
                // the deployable still matches and is left for filterMostSpecific to weigh.
                return !deployedDesc.isVirtual() &&
                        deployableDesc.isAssignableTo(deployedDesc.getDeployableType()) &&
                        containerDesc.isAssignableTo(deployedDesc.getContainerType());
            }
        }));
        logger.trace("Found types {} for <{}, {}>", result, deployableType, containerType);
        return result;
    }

    /**
     * Used only for trace-level messages that show how candidates are found and filtered.
     */
    private static final Logger logger = LoggerFactory.getLogger(TypeCalculator.class);
}
