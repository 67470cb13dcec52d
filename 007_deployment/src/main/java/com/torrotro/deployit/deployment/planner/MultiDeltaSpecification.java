/*
 * Holds delta specifications as an ordered list of groups, along with the main deployed
 * application. The dependency constructor copies each dependency group and appends the main
 * specification as a last, single-element group. The rollback and undeploy factories keep the
 * given groups as they are. Flattening joins the groups in order, and the derived lists of
 * deployed applications and deltas follow that same order.
 */
package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecificationWithDependencies;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MultiDeltaSpecification implements DeltaSpecificationWithDependencies {
    /**
     * The outer list gives the order of the groups, and each inner list is one group of
     * specifications.
     */
    private final List<List<DeltaSpecification>> deltaSpecifications;
    private final DeployedApplication mainApplication;

    public MultiDeltaSpecification(DeltaSpecification deltaSpecification) {
        this(deltaSpecification, Collections.emptyList());
    }

    private MultiDeltaSpecification(DeltaSpecification mainDeltaSpecification,
                                    List<List<DeltaSpecification>> dependencies) {
        Checks.checkNotNull(mainDeltaSpecification, "Wrong usage of internal API: mainDeltaSpecification must not be null");
        // Copies each group into a new ArrayList and collects them into a new list, so the add
        // below works even when dependencies is Collections.emptyList(). For example, two
        // dependency groups give three groups, with the main specification last.
        this.deltaSpecifications = dependencies.stream().map(ArrayList::new).collect(Collectors.toList());
        List<DeltaSpecification> mainGroup = new ArrayList<>();
        mainGroup.add(mainDeltaSpecification);
        this.deltaSpecifications.add(mainGroup);
        this.mainApplication = mainDeltaSpecification.getDeployedApplication();
    }

    public MultiDeltaSpecification(List<List<DeltaSpecification>> allDeltaSpecifications,
                                   DeployedApplication mainApplication) {
        // Only checks that the list is not empty. The list is stored as given, so
        // getAllGroupedDeltaSpecifications returns the caller's own list.
        Checks.checkArgument(!allDeltaSpecifications.isEmpty(),
                "Wrong usage of internal API: allDeltaSpecifications must contain 1 element");
        this.deltaSpecifications = allDeltaSpecifications;
        this.mainApplication = mainApplication;
    }

    private Stream<List<DeltaSpecification>> deltaSpecificationStream() {
        return deltaSpecifications.stream();
    }

    @Override
    public List<DeltaSpecification> getAllDeltaSpecifications() {
        return flattenDeltaSpecs();
    }

    private List<DeltaSpecification> flattenDeltaSpecs() {
        final List<DeltaSpecification> deltaSpecs = new ArrayList<>();
        // Builds a new list on each call; for example, groups [[a, b], [c]] give [a, b, c].
        deltaSpecificationStream().forEach(deltaSpecs::addAll);
        return deltaSpecs;
    }

    @Override
    public List<List<DeltaSpecification>> getAllGroupedDeltaSpecifications() {
        return deltaSpecifications;
    }

    public List<DeployedApplication> getAllDeployedApplications() {
        // Maps each flattened specification through the helper, keeping the flattened order.
        return flattenDeltaSpecs().stream()
                .map(MultiDeltaSpecificationHelper::correctDeployedApplication)
                .collect(Collectors.toList());
    }

    public List<Delta> getAllDeltas() {
        // Joins every specification's deltas in flattened order, so the deltas of earlier groups
        // come first.
        return flattenDeltaSpecs().stream()
                .flatMap(spec -> spec.getDeltas().stream())
                .collect(Collectors.toList());
    }

    public List<String> getOrchestrators() {
        // Callers get a read-only view of the main application's orchestrator list, and the view
        // reflects any later change to that list.
        return Collections.unmodifiableList(mainApplication.getOrchestrator());
    }

    public DeployedApplication getMainApplication() {
        return mainApplication;
    }

    public static MultiDeltaSpecification withDependencies(final DeltaSpecification main,
                                                           final List<List<DeltaSpecification>> dependencies) {
        return new MultiDeltaSpecification(main, dependencies);
    }


    /**
     * Same constructor as forUndeploy; the two factories differ only by name.
     */
    public static MultiDeltaSpecification forRollback(final List<List<DeltaSpecification>> deltaSpecifications,
                                                      final DeployedApplication mainApplication) {
        return new MultiDeltaSpecification(deltaSpecifications, mainApplication);
    }

    public static MultiDeltaSpecification forUndeploy(final List<List<DeltaSpecification>> deltaSpecifications,
                                                      final DeployedApplication mainApplication) {
        return new MultiDeltaSpecification(deltaSpecifications, mainApplication);
    }
}
