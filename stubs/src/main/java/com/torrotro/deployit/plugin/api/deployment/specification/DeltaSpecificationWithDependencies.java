package com.torrotro.deployit.plugin.api.deployment.specification;

import java.util.List;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public interface DeltaSpecificationWithDependencies {
    List<DeltaSpecification> getAllDeltaSpecifications();

    List<List<DeltaSpecification>> getAllGroupedDeltaSpecifications();
}
