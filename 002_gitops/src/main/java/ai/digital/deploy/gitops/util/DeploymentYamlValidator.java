package ai.digital.deploy.gitops.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.dataformat.yaml.YAMLFactory;

/**
 * Validates the contents of a deployment YAML document, checking
 * {@code spec.allowConcurrentDeployments} and {@code spec.onSuccessPolicy}.
 * <p>
 * Operates on the parsed content of a single YAML document; callers that need
 * to iterate multiple documents are responsible for splitting them first.
 * <p>
 * Findings are returned to the caller rather than logged here.
 *
 * @see DeploymentYamlPolicyApplier
 **/

public final class DeploymentYamlValidator {

    // Spec field names
    public static final String ALLOW_CONCURRENT_DEPLOYMENTS = "allowConcurrentDeployments";
    public static final String ON_SUCCESS_POLICY = "onSuccessPolicy";

    /**
     * The comparison is case-sensitive, so "noop" is an error.
     */
    private static final List<String> VALID_ON_SUCCESS_POLICIES = Collections.unmodifiableList(
            Arrays.asList("NOOP", "ARCHIVE"));

    private static final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

    private DeploymentYamlValidator() {
    }

    /**
     * Accumulated errors and warnings produced by {@link #inspect}.
     * <p>
     * Inconsistencies with the Git Poll configuration
     * (e.g a value that disagrees with what the user selected) surface as
     * warnings because {@link DeploymentYamlPolicyApplier#apply} normalises them
     * automatically before apply.
     */
    public static final class InspectionResult {
        /**
         * These lists are returned directly, so callers can modify them.
         */
        private final List<String> errors = new ArrayList<>();
        private final List<String> warnings = new ArrayList<>();

        public List<String> getErrors() {
            return errors;
        }

        public List<String> getWarnings() {
            return warnings;
        }

        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        public boolean hasWarnings() {
            return !warnings.isEmpty();
        }
    }

    /**
     * Inspects one Deployment YAML document.
     *
     * @param deploymentYaml                    the document text (must be a single
     *                                          Deployment YAML document)
     * @param gitPollAllowConcurrentDeployments value configured on Git Poll;
     *                                          passed by the caller
     * @param gitPollOnSuccessPolicy            value configured on Git Poll;
     *                                          passed by the caller
     *
     * @return an {@link InspectionResult} carrying every issue found; callers
     *         decide whether to fail and how to surface context
     * @throws IOException if {@code deploymentYaml} is not valid YAML
     */
    public static InspectionResult inspect(String deploymentYaml,
            boolean gitPollAllowConcurrentDeployments,
            String gitPollOnSuccessPolicy) throws IOException {
        InspectionResult result = new InspectionResult();

        if (deploymentYaml == null || deploymentYaml.trim().isEmpty()) {
            result.errors.add("Deployment document is empty.");
            return result;
        }

        // Only the first YAML document is read. Callers must split multi-document files first.
        JsonNode root = yamlMapper.readTree(deploymentYaml);
        if (!root.isObject()) {
            result.errors.add("Deployment document root is not a mapping.");
            return result;
        }

        JsonNode spec = root.get("spec");
        // Structural problems stop inspection after one error, so field checks run only when spec
        // is a mapping.
        if (spec == null || !spec.isObject()) {
            result.errors.add("Deployment document has no 'spec' section.");
            return result;
        }

        inspectAllowConcurrentDeployments(spec.get(ALLOW_CONCURRENT_DEPLOYMENTS),
                gitPollAllowConcurrentDeployments, result);
        inspectOnSuccessPolicy(spec.get(ON_SUCCESS_POLICY),
                gitPollOnSuccessPolicy, result);

        return result;
    }

    private static void inspectAllowConcurrentDeployments(JsonNode value,
            boolean gitPollValue,
            InspectionResult result) {
        // Absence is valid.
        if (value == null || value.isNull()) {
            return;
        }
        // A quoted "true" is a string node, not a boolean, and is reported as an error rather than
        // coerced.
        if (!value.isBoolean()) {
            result.errors.add("'" + ALLOW_CONCURRENT_DEPLOYMENTS
                    + "' must be a boolean, but was: " + value.asString());
            return;
        }
        // A mismatch is only a warning, because the policy applier overwrites the value before
        // apply.
        if (value.asBoolean() != gitPollValue) {
            result.warnings.add("'" + ALLOW_CONCURRENT_DEPLOYMENTS + "' is set to " + value.asBoolean()
                    + " in the deployment file, but the Git Poll configuration enforces "
                    + gitPollValue + ". The deployment file value is ignored.");
        }
    }

    private static void inspectOnSuccessPolicy(JsonNode value,
            String gitPollValue,
            InspectionResult result) {
        // Absence is valid.
        if (value == null || value.isNull()) {
            return;
        }
        if (!value.isString()) {
            result.errors.add("'" + ON_SUCCESS_POLICY + "' must be one of "
                    + VALID_ON_SUCCESS_POLICIES + ", but was: " + value.asString());
            return;
        }
        String policy = value.asString();
        // Only an allowed value is compared with the Git Poll value, so an invalid policy gets an
        // error but no warning.
        if (!VALID_ON_SUCCESS_POLICIES.contains(policy)) {
            result.errors.add("'" + ON_SUCCESS_POLICY + "' must be one of "
                    + VALID_ON_SUCCESS_POLICIES + ", but was: " + policy);
            return;
        }
        if (!policy.equals(gitPollValue)) {
            result.warnings.add("'" + ON_SUCCESS_POLICY + "' is set to " + policy
                    + " in the deployment file, but the Git Poll configuration enforces "
                    + gitPollValue + ". The deployment file value is ignored.");
        }
    }

}
