package com.torrotro.deployit.plugin.api.services;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the deployment server's API, which is not rebuilt: hands the delegate the given context merged over the default one. */
public class ContextInjectingArtifactTransformer implements ArtifactTransformer {
    private final ArtifactTransformer delegate;
    private final Map<String, Object> defaultContext;

    public ContextInjectingArtifactTransformer(ArtifactTransformer delegate, Map<String, Object> defaultContext) {
        this.delegate = delegate;
        this.defaultContext = defaultContext;
    }

    @Override
    public InputStream transform(InputStream content, Map<String, Object> context) {
        Map<String, Object> merged = new HashMap<>(defaultContext);
        merged.putAll(context);
        return delegate.transform(content, merged);
    }
}
