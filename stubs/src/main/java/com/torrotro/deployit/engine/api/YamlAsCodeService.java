package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.XLDAsCodeResult;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.dataformat.yaml.YAMLMapper;
import tools.jackson.dataformat.yaml.YAMLWriteFeature;

/**
 * Stand-in for the server's as-code service over the stand-in repository: {@code apply} reads one YAML
 * document ({@code kind}, {@code spec} list of CIs with name, type, properties and children; or a
 * Deployment of {@code spec.package} to {@code spec.environment}) and creates or updates its CIs;
 * {@code generate} writes the CI at a path and its descendants back as such a document.
 */
public class YamlAsCodeService implements XLDAsCodeService {
    private static final List<String> ROOTS = List.of("Applications", "Environments", "Infrastructure", "Configuration");
    private final RepositoryService repository;
    private final YAMLMapper yaml = YAMLMapper.builder().disable(YAMLWriteFeature.WRITE_DOC_START_MARKER)
            .enable(YAMLWriteFeature.MINIMIZE_QUOTES).build();
    private final JsonMapper json = new JsonMapper();

    public YamlAsCodeService(RepositoryService repository) {
        this.repository = repository;
    }

    @Override
    public synchronized XLDAsCodeResult apply(String document) {
        JsonNode doc;
        try {
            doc = yaml.readTree(document);
        } catch (JacksonException e) {
            return failure("Invalid YAML: " + e.getOriginalMessage());
        }
        String kind = doc == null ? "" : doc.path("kind").asString("");
        JsonNode spec = doc == null ? null : doc.path("spec");
        if ("Deployment".equals(kind)) {
            return deploy(spec);
        }
        if (!ROOTS.contains(kind)) {
            return failure("Unsupported kind: '" + kind + "'");
        }
        if (!spec.isArray()) {
            return failure("The spec of kind " + kind + " must be a list of CIs");
        }
        Map<String, BaseConfigurationItem> pending = new LinkedHashMap<>();
        try {
            String home = doc.path("metadata").path("home").asString(kind);
            for (JsonNode item : spec) {
                collect(item, home, true, pending);
            }
        } catch (IllegalArgumentException e) {
            return failure(e.getMessage());
        }
        List<String> created = new ArrayList<>();
        List<String> updated = new ArrayList<>();
        for (BaseConfigurationItem ci : pending.values()) {
            if (repository.exists(ci.getId())) {
                repository.update(ci);
                updated.add(ci.getId());
            } else {
                repository.create(ci);
                created.add(ci.getId());
            }
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("kind", kind);
        response.put("created", created);
        response.put("updated", updated);
        response.put("deleted", List.of());
        return new XLDAsCodeResult(true, json.writeValueAsString(response),
                "Created " + created.size() + ", updated " + updated.size() + " CI(s)", null, null);
    }

    private void collect(JsonNode item, String parent, boolean top, Map<String, BaseConfigurationItem> pending) {
        String name = item.path("name").asString("");
        String type = item.path("type").asString("");
        if (name.isEmpty() || type.isEmpty()) {
            throw new IllegalArgumentException("Every CI needs a name and a type (under " + parent + ")");
        }
        String id = top && ROOTS.stream().anyMatch(root -> name.startsWith(root + "/")) ? name : parent + "/" + name;
        String parentId = id.substring(0, id.lastIndexOf('/'));
        if (!ROOTS.contains(parentId) && !repository.exists(parentId) && !pending.containsKey(parentId)) {
            throw new IllegalArgumentException("Parent " + parentId + " of " + id + " does not exist");
        }
        BaseConfigurationItem ci = new BaseConfigurationItem(id, Type.valueOf(type));
        for (Map.Entry<String, JsonNode> property : item.properties()) {
            String key = property.getKey();
            if (!key.equals("name") && !key.equals("type") && !key.equals("children")) {
                ci.setProperty(key, toValue(property.getValue()));
            }
        }
        pending.put(id, ci);
        for (JsonNode child : item.path("children")) {
            collect(child, id, false, pending);
        }
    }

    private Object toValue(JsonNode node) {
        if (node.isArray()) {
            List<Object> values = new ArrayList<>();
            node.values().forEach(v -> values.add(toValue(v)));
            return values;
        }
        if (node.isObject()) {
            Map<String, Object> values = new LinkedHashMap<>();
            node.properties().forEach(e -> values.put(e.getKey(), toValue(e.getValue())));
            return values;
        }
        return node.asString();
    }

    private XLDAsCodeResult deploy(JsonNode spec) {
        String pkg = spec.path("package").isObject() ? spec.path("package").path("id").asString("")
                : spec.path("package").asString("");
        String env = spec.path("environment").asString("");
        for (String id : List.of(pkg, env)) {
            if (id.isEmpty() || !repository.exists(id)) {
                return failure("Deployment target '" + id + "' not found");
            }
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("kind", "Deployment");
        response.put("created", List.of());
        response.put("updated", List.of());
        response.put("task", Map.of("id", UUID.randomUUID().toString()));
        return new XLDAsCodeResult(true, json.writeValueAsString(response),
                "Deployment task created for " + pkg + " to " + env, null, null);
    }

    @Override
    public XLDAsCodeResult applyWithScm(String yaml, String kind, String commit, String author, String date,
            String message, String remote, String fileName) {
        return apply(yaml);
    }

    @Override
    public XLDAsCodeResult applyWithArtifactResolutions(String yaml, String resolutionsJson) {
        return apply(yaml);
    }

    @Override
    public synchronized XLDAsCodeResult generate(String path, boolean globalPermissions, boolean roles, boolean users,
            boolean includeSecrets, boolean defaults) {
        String root = path == null ? "" : path.split("/")[0];
        if (!ROOTS.contains(root) || (!ROOTS.contains(path) && !repository.exists(path))) {
            return failure("Path " + path + " not found");
        }
        List<Object> spec = new ArrayList<>();
        if (ROOTS.contains(path)) {
            for (ConfigurationItemId child : repository.query(null, path, null, null, null, null, 0L, 0L)) {
                spec.add(describe(repository.read(child.getId()), child.getId()));
            }
        } else {
            spec.add(describe(repository.read(path), path));
        }
        if (spec.isEmpty()) {
            return new XLDAsCodeResult(true, "", null, null, null);
        }
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("apiVersion", "xl-deploy/v1");
        document.put("kind", root);
        document.put("spec", spec);
        return new XLDAsCodeResult(true, yaml.writeValueAsString(document), null, null, null);
    }

    private Map<String, Object> describe(ConfigurationItem ci, String name) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", name);
        item.put("type", ci.getType().toString());
        if (ci instanceof BaseConfigurationItem) {
            ((BaseConfigurationItem) ci).getProperties().forEach((key, value) ->
                    item.put(key, value instanceof ConfigurationItem ? ((ConfigurationItem) value).getId() : value));
        }
        List<Object> children = new ArrayList<>();
        for (ConfigurationItemId child : repository.query(null, ci.getId(), null, null, null, null, 0L, 0L)) {
            ConfigurationItem c = repository.read(child.getId());
            children.add(describe(c, c.getName()));
        }
        if (!children.isEmpty()) {
            item.put("children", children);
        }
        return item;
    }

    private static XLDAsCodeResult failure(String message) {
        return new XLDAsCodeResult(false, "{\"errors\": {\"generic\": \"" + message.replace("\"", "'") + "\"}}",
                message, message, null);
    }
}
