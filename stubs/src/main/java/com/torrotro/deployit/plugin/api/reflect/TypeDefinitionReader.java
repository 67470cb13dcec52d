package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.Delegate;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Prefix;
import com.torrotro.deployit.plugin.api.validation.Rule;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the server's plug-in loading, which is not rebuilt. Each plug-in on the class path ships its
 * types in {@value #RESOURCE}: types with their supertype and properties, control tasks with their delegate
 * and run-option defaults, and the rule types that check them. The plug-in's classes give the rest: the
 * {@link Delegate} methods, the {@link Rule} annotations with their validators, and the {@link Metadata}
 * classes, a type named by their package's {@link Prefix}.
 */
final class TypeDefinitionReader {
    static final String RESOURCE = "type-definitions.xml";

    private TypeDefinitionReader() {
    }

    static void readClassPath(ClassLoader loader) {
        try {
            for (URL definitions : Collections.list(loader.getResources(RESOURCE))) {
                for (String file : pluginFiles(definitions)) {
                    if (file.endsWith(".class") && !file.endsWith("package-info.class")) {
                        readClass(file.substring(0, file.length() - ".class".length()).replace('/', '.'), loader);
                    }
                }
                try (InputStream in = definitions.openStream()) {
                    readTypes(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the plug-ins' type definitions", e);
        }
    }

    /** The files of the jar or class folder that holds the definitions. */
    private static List<String> pluginFiles(URL definitions) throws Exception {
        if ("jar".equals(definitions.getProtocol())) {
            String path = definitions.getPath();
            try (JarFile jar = new JarFile(new File(new URI(path.substring(0, path.indexOf("!/")))))) {
                return jar.stream().map(JarEntry::getName).collect(Collectors.toList());
            }
        }
        Path root = Path.of(definitions.toURI()).getParent();
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(f -> root.relativize(f).toString().replace(File.separatorChar, '/')).collect(Collectors.toList());
        }
    }

    private static void readClass(String name, ClassLoader loader) {
        try {
            Class<?> type = Class.forName(name, false, loader);
            Rule rule = type.getAnnotation(Rule.class);
            if (rule != null) {
                DescriptorRegistry.VALIDATORS.put(rule.type(), rule.clazz());
            }
            Metadata metadata = type.getAnnotation(Metadata.class);
            Prefix prefix = type.getPackage().getAnnotation(Prefix.class);
            if (metadata != null && prefix != null) {
                Descriptor descriptor = new Descriptor(Type.valueOf(prefix.value() + "." + type.getSimpleName()), List.of(),
                        null, null, metadata.virtual());
                descriptor.setJavaClass(type);
                DescriptorRegistry.register(descriptor);
            }
            for (Method method : type.getDeclaredMethods()) {
                Delegate delegate = method.getAnnotation(Delegate.class);
                if (delegate != null) {
                    DescriptorRegistry.DELEGATES.put(delegate.name(), method);
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            // A class whose own dependencies are not on the class path declares nothing here.
        }
    }

    private static void readTypes(Element definitions) {
        for (Element type : children(definitions, "type")) {
            Type name = Type.valueOf(type.getAttribute("type"));
            Descriptor descriptor = new Descriptor(name, type.hasAttribute("extends")
                    ? List.of(Type.valueOf(type.getAttribute("extends"))) : List.of(), null, null, false);
            for (Element property : children(type, "property")) {
                descriptor.getPropertyDescriptors().add(new PropertyDescriptor(name, property.getAttribute("name"),
                        PropertyKind.valueOf(property.hasAttribute("kind") ? property.getAttribute("kind").toUpperCase() : "STRING"),
                        property.hasAttribute("referenced-type") ? Type.valueOf(property.getAttribute("referenced-type")) : null,
                        Boolean.parseBoolean(property.getAttribute("as-containment"))));
            }
            for (Element rule : children(type, "rule")) {
                descriptor.addRule(rule.getAttribute("type"));
            }
            for (Element method : children(type, "method")) {
                Map<String, Object> defaults = new LinkedHashMap<>();
                for (Element parameter : children(method, "parameter")) {
                    if (parameter.hasAttribute("default")) {
                        String value = parameter.getAttribute("default");
                        defaults.put(parameter.getAttribute("name"),
                                "boolean".equals(parameter.getAttribute("kind")) ? Boolean.valueOf(value) : value);
                    }
                }
                descriptor.addControlTask(new MethodDescriptor(method.getAttribute("name"), method.getAttribute("delegate"), defaults));
            }
            DescriptorRegistry.register(descriptor);
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tag.equals(node.getNodeName())) {
                found.add((Element) node);
            }
        }
        return found;
    }
}
