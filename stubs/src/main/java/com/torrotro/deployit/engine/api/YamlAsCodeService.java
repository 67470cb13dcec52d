/*
 * Parses one YAML document into CIs and writes CIs back out, over the RepositoryService it is
 * given and the Spring context's JDBC and artifactRepository beans. apply hands a Deployment to
 * deploy, which only checks that package and environment exist and records the spec under a random
 * task id for getTask; any other kind must be a root name, and collect walks the spec and its
 * children depth first, queuing each parent before its children, before each queued CI is updated
 * or created. applyWithScm runs apply and then records its data, while
 * applyWithArtifactResolutions rewrites the !file references first and then runs apply. generate
 * builds nested maps through describe, writes them with the YAMLMapper, then replaces each random
 * token from Export with its !value or !file text in the written output. Every public method locks
 * the instance.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.XLDAsCodeResult;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.ArtifactRepository;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlplatform.spring.SpringContextHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.dataformat.yaml.YAMLMapper;
import tools.jackson.dataformat.yaml.YAMLWriteFeature;

/**
 * Stand-in for the server's as-code service over the stand-in repository: {@code apply} reads one YAML
 * document ({@code kind}, {@code spec} list of CIs with name, type, properties and children; or a
 * Deployment of {@code spec.package} to {@code spec.environment}) and creates or updates its CIs;
 * {@code generate} writes the CI at a path and its descendants back as such a document, with its secrets
 * and artifact files as {@code !value} and {@code !file} references.
 */
public class YamlAsCodeService implements XLDAsCodeService {
    private static final List<String> ROOTS = List.of("Applications", "Environments", "Infrastructure", "Configuration");
    private final RepositoryService repository;
    private final YAMLMapper yaml = YAMLMapper.builder().disable(YAMLWriteFeature.WRITE_DOC_START_MARKER)
            .enable(YAMLWriteFeature.MINIMIZE_QUOTES, YAMLWriteFeature.ALWAYS_QUOTE_NUMBERS_AS_STRINGS).build();
    private final JsonMapper json = new JsonMapper();
    private static final Pattern FILE_REFERENCE = Pattern.compile("!file[ \\t]+(?:\"([^\"\\r\\n]+)\"|([^\\s\"#]+))");
    private final Map<String, Map<String, String>> scmData = new LinkedHashMap<>();
    private final Map<String, JsonNode> tasks = new LinkedHashMap<>();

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
        String taskId = UUID.randomUUID().toString();
        tasks.put(taskId, spec);
        response.put("task", Map.of("id", taskId));
        return new XLDAsCodeResult(true, json.writeValueAsString(response),
                "Deployment task created for " + pkg + " to " + env, null, null);
    }

    /** The deployment spec (package, environment, policies) of the task of this id, or null. */
    public synchronized JsonNode getTask(String taskId) {
        return tasks.get(taskId);
    }

    /** Applies the document and records the SCM data on each CI it created or updated. */
    @Override
    public synchronized XLDAsCodeResult applyWithScm(String yaml, String kind, String commit, String author,
            String date, String message, String remote, String fileName) {
        XLDAsCodeResult result = apply(yaml);
        if (result.isSuccess()) {
            Map<String, String> scm = new LinkedHashMap<>();
            scm.put("kind", kind);
            scm.put("commit", commit);
            scm.put("author", author);
            scm.put("date", date);
            scm.put("message", message);
            scm.put("remote", remote);
            scm.put("fileName", fileName);
            JsonNode content = json.readTree(result.getContent());
            for (String list : List.of("created", "updated")) {
                content.path(list).values().forEach(id -> scmData.put(id.asString(), scm));
            }
        }
        return result;
    }

    /** The SCM data last applied with the CI of this id, or null. */
    public synchronized Map<String, String> getScmData(String ciId) {
        return scmData.get(ciId);
    }

    /**
     * Applies the document with each {@code !file "artifacts/..."} reference replaced by its resolution
     * ({@code internal:<sha256>/<file>}); a reference without one, or whose bytes the core artifact
     * store does not hold, fails the document.
     */
    @Override
    public synchronized XLDAsCodeResult applyWithArtifactResolutions(String yaml, String resolutionsJson) {
        JsonNode resolutions = json.readTree(resolutionsJson);
        ArtifactRepository store = SpringContextHolder.getApplicationContext()
                .getBean("artifactRepository", ArtifactRepository.class);
        Matcher reference = FILE_REFERENCE.matcher(yaml);
        StringBuilder resolved = new StringBuilder();
        while (reference.find()) {
            String key = reference.group(1) != null ? reference.group(1) : reference.group(2);
            String uri = resolutions.path(key).asString("");
            String checksum = uri.startsWith("internal:") ? uri.substring(9, uri.indexOf('/')) : "";
            if (checksum.isEmpty() || !store.existsByChecksum(checksum)) {
                return failure("Artifact file " + key + " not found");
            }
            reference.appendReplacement(resolved, Matcher.quoteReplacement("\"" + uri + "\""));
        }
        reference.appendTail(resolved);
        return apply(resolved.toString());
    }

    /**
     * Writes the CI at {@code path} (each child of a root) and its descendants as one document. A
     * password property ({@link #isPassword}) is left out, or with {@code includeSecrets} written as
     * {@code !value "<ci id>.<property>"} with its plain value in the secrets content (properties text). A
     * {@code file} of the form {@code internal:<sha256>/<file>} is written as
     * {@code !file "artifacts/<ci id>/<file>"}, and the core artifact store then holds those bytes under
     * the CI's path.
     */
    @Override
    public synchronized XLDAsCodeResult generate(String path, boolean globalPermissions, boolean roles, boolean users,
            boolean includeSecrets, boolean defaults) {
        String root = path == null ? "" : path.split("/")[0];
        if (!ROOTS.contains(root) || (!ROOTS.contains(path) && !repository.exists(path))) {
            return failure("Path " + path + " not found");
        }
        Export export = new Export(includeSecrets);
        List<Object> spec = new ArrayList<>();
        if (ROOTS.contains(path)) {
            for (ConfigurationItemId child : repository.query(null, path, null, null, null, null, 0L, 0L)) {
                spec.add(describe(repository.read(child.getId()), child.getId(), export));
            }
        } else {
            spec.add(describe(repository.read(path), path, export));
        }
        if (spec.isEmpty()) {
            return new XLDAsCodeResult(true, "", null, null, null);
        }
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("apiVersion", "xl-deploy/v1");
        document.put("kind", root);
        document.put("spec", spec);
        String text = yaml.writeValueAsString(document);
        for (Map.Entry<String, String> tag : export.tags.entrySet()) {
            text = text.replace(tag.getKey(), tag.getValue());
        }
        String secrets = null;
        if (!export.secrets.isEmpty()) {
            java.io.StringWriter writer = new java.io.StringWriter();
            try {
                export.secrets.store(writer, null);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            secrets = writer.toString();
        }
        return new XLDAsCodeResult(true, text, null, null, secrets);
    }

    /** The tags to put in place of their tokens, and the secrets, of one generate call. */
    private static final class Export {
        private final boolean includeSecrets;
        private final String prefix = "tag" + UUID.randomUUID().toString().replace("-", "");
        private final Map<String, String> tags = new LinkedHashMap<>();
        private final java.util.Properties secrets = new java.util.Properties();

        private Export(boolean includeSecrets) {
            this.includeSecrets = includeSecrets;
        }

        private String tag(String text) {
            String token = prefix + "x" + tags.size() + "x";
            tags.put(token, text);
            return token;
        }
    }

    /** The stand-in type system has no password flag: a property named like a password is one. */
    private static boolean isPassword(String property) {
        String name = property.toLowerCase(java.util.Locale.ROOT);
        return name.contains("password") || name.contains("passphrase");
    }

    private Map<String, Object> describe(ConfigurationItem ci, String name, Export export) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", name);
        item.put("type", ci.getType().toString());
        if (ci instanceof BaseConfigurationItem) {
            ((BaseConfigurationItem) ci).getProperties().forEach((key, value) -> {
                if (isPassword(key) && value instanceof String) {
                    if (export.includeSecrets) {
                        String secret = ci.getId() + "." + key;
                        export.secrets.setProperty(secret, PasswordEncrypter.getInstance().ensureDecrypted((String) value));
                        item.put(key, export.tag("!value \"" + secret + "\""));
                    }
                } else if (value instanceof String && ((String) value).startsWith("internal:")
                        && ((String) value).indexOf('/') > 0) {
                    item.put(key, export.tag("!file \"artifacts/" + ci.getId() + "/" + storeArtifact(ci.getId(), (String) value) + "\""));
                } else {
                    item.put(key, value instanceof ConfigurationItem ? ((ConfigurationItem) value).getId() : value);
                }
            });
        }
        List<Object> children = new ArrayList<>();
        for (ConfigurationItemId child : repository.query(null, ci.getId(), null, null, null, null, 0L, 0L)) {
            ConfigurationItem c = repository.read(child.getId());
            children.add(describe(c, c.getName(), export));
        }
        if (!children.isEmpty()) {
            item.put("children", children);
        }
        return item;
    }

    /**
     * Puts the bytes of {@code internal:<sha256>/<file>} in the core artifact store under the CI's path
     * (taken from any row holding that checksum) unless they are there already; gives the file name.
     */
    private static String storeArtifact(String ciPath, String uri) {
        String checksum = uri.substring("internal:".length(), uri.indexOf('/'));
        ApplicationContext context = SpringContextHolder.getApplicationContext();
        if (!checksum.equals(context.getBean("artifactRepository", ArtifactRepository.class).getStorageChecksumByCiPath(ciPath))) {
            JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
            jdbc.update("DELETE FROM \"XLD_ARTIFACT_DATA\" WHERE \"ci_path\" = ?", ciPath);
            jdbc.update("INSERT INTO \"XLD_ARTIFACT_DATA\" (\"ci_path\", \"checksum\", \"data\") SELECT ?, \"checksum\", \"data\" "
                    + "FROM \"XLD_ARTIFACT_DATA\" WHERE \"checksum\" = ? LIMIT 1", ciPath, checksum);
        }
        return java.net.URLDecoder.decode(uri.substring(uri.indexOf('/') + 1), java.nio.charset.StandardCharsets.UTF_8);
    }

    private static XLDAsCodeResult failure(String message) {
        return new XLDAsCodeResult(false, "{\"errors\": {\"generic\": \"" + message.replace("\"", "'") + "\"}}",
                message, message, null);
    }
}
