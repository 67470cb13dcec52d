/*
 * Keeps a map from names to transformers, filled once in the constructor, and hands out entries by
 * name; an unknown name fails at once. The one registered transformer reads the whole stream into
 * a string, substitutes the dictionary's entries, and returns a new in-memory stream.
 */
package com.torrotro.deployit.deployment.service;

import com.torrotro.deployit.plugin.api.services.ArtifactTransformer;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * The engine's artifact transformers by name. "patchDictionaryTransformer" replaces each {{key}} in the content
 * with the entry of that key in the dictionary CI given as "configurationItem" (property "entries").
 */
public class ArtifactTransformerFactory {
    /**
     * Written only in the constructor; afterwards it is only read by getArtifactTransformer.
     */
    private final Map<String, ArtifactTransformer> transformers = new HashMap<>();

    public ArtifactTransformerFactory() {
        transformers.put("patchDictionaryTransformer", ArtifactTransformerFactory::patchDictionary);
    }

    public ArtifactTransformer getArtifactTransformer(String name) {
        ArtifactTransformer transformer = transformers.get(name);
        // An unknown name throws instead of returning null, so a caller never receives a null
        // transformer.
        if (transformer == null) {
            throw new IllegalArgumentException("No artifact transformer named " + name);
        }
        return transformer;
    }

    private static InputStream patchDictionary(InputStream content, Map<String, Object> context) {
        try {
            // The whole content is held in memory. The platform default charset is used both to
            // decode here and to encode the result.
            String text = new String(content.readAllBytes(), Charset.defaultCharset());
            ConfigurationItem dictionary = (ConfigurationItem) context.get("configurationItem");
            // A missing dictionary, or one without entries, returns the text unchanged. For
            // example, entries {PORT=8080} turn "port={{PORT}}" into "port=8080", while {{HOST}},
            // with no entry, stays as written.
            Map<String, String> entries = dictionary != null ? dictionary.<Map<String, String>>getProperty("entries") : null;
            if (entries != null) {
                // Entries are replaced one at a time in map iteration order. If a value itself
                // contains a {{key}}, whether that key is replaced depends on whether its entry
                // comes later.
                for (Map.Entry<String, String> entry : entries.entrySet()) {
                    text = text.replace("{{" + entry.getKey() + "}}", entry.getValue());
                }
            }
            return new ByteArrayInputStream(text.getBytes(Charset.defaultCharset()));
        } catch (IOException e) {
            // Read failures surface as UncheckedIOException, because this method declares no
            // checked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
