package ai.digital.deploy.gitops.util;

import java.io.IOException;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.dataformat.yaml.YAMLFactory;

/**
 * Forces the configured GitOps policy values onto
 * {@code spec.allowConcurrentDeployments} and {@code spec.onSuccessPolicy}
 * before the YAML is applied.
 *
 * @see DeploymentYamlValidator
 */
public final class DeploymentYamlPolicyApplier {

    private static final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

    private DeploymentYamlPolicyApplier() {
    }

    /**
     * Rewrites {@code spec.allowConcurrentDeployments} and
     * {@code spec.onSuccessPolicy} on a Deployment YAML document to the supplied
     * configuration values. Fields that already match are left untouched; the
     * document is only re-serialized when a change is actually applied.
     *
     * @param deploymentYaml                   the raw YAML document
     * @param gitPollAllowConcurrentDeployments the value configured on the git
     *                                          poll
     * @param gitPollOnSuccessPolicy            the value configured on the git
     *                                          poll
     * @return the policy-applied document
     * @throws IOException if the YAML cannot be parsed
     */
    public static String apply(String deploymentYaml,
                                     boolean gitPollAllowConcurrentDeployments,
                                     String gitPollOnSuccessPolicy) throws IOException {
        // Null or blank input is returned unchanged, without any parsing.
        if (deploymentYaml == null || deploymentYaml.trim().isEmpty()) {
            return deploymentYaml;
        }
        JsonNode root = yamlMapper.readTree(deploymentYaml);
        // A scalar or sequence root, or a missing or non-mapping spec, passes through unmodified,
        // so this method never adds a spec section.
        if (!root.isObject()) {
            return deploymentYaml;
        }
        JsonNode specNode = root.get("spec");
        if (specNode == null || !specNode.isObject()) {
            return deploymentYaml;
        }
        ObjectNode spec = (ObjectNode) specNode;
        boolean modified = false;

        // Force allowConcurrentDeployments to the Git Poll value
        JsonNode allowConcurrent = spec.get(DeploymentYamlValidator.ALLOW_CONCURRENT_DEPLOYMENTS);
        // A non-boolean value, such as the string "true", is replaced as well, not only a value
        // that disagrees.
        if (allowConcurrent == null
                || !allowConcurrent.isBoolean()
                || allowConcurrent.asBoolean() != gitPollAllowConcurrentDeployments) {
            spec.put(DeploymentYamlValidator.ALLOW_CONCURRENT_DEPLOYMENTS, gitPollAllowConcurrentDeployments);
            modified = true;
        }

        // Force onSuccessPolicy to the Git Poll value
        JsonNode onSuccessPolicy = spec.get(DeploymentYamlValidator.ON_SUCCESS_POLICY);
        // gitPollOnSuccessPolicy must be non-null, or this throws NullPointerException whenever
        // the field exists as a string. The value is written without checking it against NOOP or
        // ARCHIVE.
        if (onSuccessPolicy == null
                || !onSuccessPolicy.isString()
                || !gitPollOnSuccessPolicy.equals(onSuccessPolicy.asString())) {
            spec.put(DeploymentYamlValidator.ON_SUCCESS_POLICY, gitPollOnSuccessPolicy);
            modified = true;
        }

        // Re-serializing drops comments and original formatting. Skipping it when nothing changed
        // keeps the file byte-for-byte.
        return modified ? yamlMapper.writeValueAsString(root) : deploymentYaml;
    }
}
