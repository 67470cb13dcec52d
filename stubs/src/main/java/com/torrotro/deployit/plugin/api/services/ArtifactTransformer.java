package com.torrotro.deployit.plugin.api.services;

import java.io.InputStream;
import java.util.Map;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public interface ArtifactTransformer {
    InputStream transform(InputStream content, Map<String, Object> context);
}
