/*
 * Checks a deployment YAML file inside the cloned repository before it is applied, and decides
 * whether the deployment goes ahead. It reads the repository directory from an execution attribute
 * that an earlier step must have set, and it keeps the file path inside that directory. It then
 * requires that the file hold only Deployment documents and at least one of them. When the pull
 * left the file's commit unchanged, it ends with success and records a skip reason. Otherwise it
 * inspects each document against the Git Poll policy values and publishes per-document summaries
 * and the file path as context attributes.
 */
package ai.digital.deploy.gitops.step;

import ai.digital.deploy.gitops.util.DeploymentYamlValidator;
import ai.digital.deploy.gitops.util.YamlKindFilter;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GitValidateDeploymentYamlStep implements Step {

    /**
     * Passed to the kind filter, which sets aside every document of another kind; both the
     * skipped-kind check and the zero-match check depend on it.
     */
    private static final String KIND_DEPLOYMENT = "Deployment";
    // Matches either flow style (package: env-detector) or block style (package:\n  id: xxx),
    // capturing the first non-empty value after the key
    private static final Pattern SPEC_PACKAGE_PATTERN =
            Pattern.compile("^\\s{0,4}package\\s*:\\s*(.+)$", Pattern.MULTILINE);
    /**
     * Up to four spaces of indentation are allowed, so more deeply nested keys are not matched,
     * and the first match in a document wins; for example, "  environment: Dev" yields "Dev".
     */
    private static final Pattern SPEC_ENV_PATTERN =
            Pattern.compile("^\\s{0,4}environment\\s*:\\s*(.+)$", Pattern.MULTILINE);
    
    /**
     * Repository-relative path; it is trimmed before it is resolved, so surrounding spaces are
     * ignored.
     */
    private final String deploymentYaml;
    /**
     * The two Git Poll values are only handed to the validator, which turns any disagreement in
     * the file into warnings rather than errors.
     */
    private final boolean gitPollAllowConcurrentDeployments;
    private final String gitPollOnSuccessPolicy;
    
    /**
     * Creates a new validation step for the deployment YAML file.
     * 
     * @param deploymentYaml Path to the deployment YAML file relative to repository root
     */
    public GitValidateDeploymentYamlStep(
            String deploymentYaml,
            boolean gitPollAllowConcurrentDeployments,
            String gitPollOnSuccessPolicy) {
        this.deploymentYaml = deploymentYaml;
        this.gitPollAllowConcurrentDeployments = gitPollAllowConcurrentDeployments;
        this.gitPollOnSuccessPolicy = gitPollOnSuccessPolicy;
    }
    
    @Override
    public String getDescription() {
        return "Validating Changes in YAML";
    }
    
    @Override
    public int getOrder() {
        return 5;
    }
    
    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        ctx.logOutput("Validating deployment YAML file: " + deploymentYaml);
        
        // This has to run before the trim at resolution time, so that a blank path fails with a
        // clear message instead of resolving to the directory itself.
        if (deploymentYaml == null || deploymentYaml.trim().isEmpty()) {
            ctx.logError("Deployment YAML file is not configured.");
            return StepExitCode.FAIL;
        }
        
        Object directoryAttr = ctx.getAttribute(GitOpsExecutionAttributes.TARGET_DIRECTORY);
        if (directoryAttr == null) {
            ctx.logError("Target directory not found in context. Did the repository validation step run?");
            return StepExitCode.FAIL;
        }
        // The attribute is stored as an Object, so its string form is taken as the path.
        Path targetDirectory = Paths.get(directoryAttr.toString());
        
        if (!Files.exists(targetDirectory) || !Files.isDirectory(targetDirectory)) {
            ctx.logError("Cloned repository directory missing or invalid: " + targetDirectory);
            return StepExitCode.FAIL;
        }
        
        // normalize() folds away ".." segments, so a value such as "../other.yaml" ends up outside
        // the directory and fails the startsWith check, which compares whole path elements.
        Path deploymentYamlPath = targetDirectory.resolve(deploymentYaml.trim()).normalize();
        if (!deploymentYamlPath.startsWith(targetDirectory)) {
            ctx.logError("Deployment YAML path resolves outside the repository directory: " + deploymentYaml);
            return StepExitCode.FAIL;
        }
        if (!Files.exists(deploymentYamlPath) || !Files.isRegularFile(deploymentYamlPath)) {
            ctx.logError("Deployment YAML file not found in repository: " + deploymentYaml);
            ctx.logError("Expected location: " + deploymentYamlPath);
            return StepExitCode.FAIL;
        }

        // Read the deployment YAML file
        String yamlContent = new String(Files.readAllBytes(deploymentYamlPath));

        // Filter to only Deployment documents
        YamlKindFilter.FilterResult kindResult = YamlKindFilter.filterByKind(
                yamlContent, KIND_DEPLOYMENT, ctx);

        // Error if any document with a different kind was found
        if (kindResult.hasSkippedDocuments()) {
            // Every foreign kind is logged before the step fails, so a single run reports them
            // all.
            for (String skippedKind : kindResult.getSkippedKinds()) {
                ctx.logError("Invalid kind '" + skippedKind + "' found in: " + deploymentYaml);
            }
            ctx.logError("Only 'kind: Deployment' documents are allowed in the deployment file.");
            return StepExitCode.FAIL;
        }

        // Check if we found any Deployment documents
        if (kindResult.getMatchingDocuments() == 0) {
            ctx.logError("No document with 'kind: Deployment' found in: " + deploymentYaml);
            ctx.logError("The deployment file must contain at least one 'kind: Deployment' document.");
            return StepExitCode.FAIL;
        }

        ctx.logOutput("  Found " + kindResult.getMatchingDocuments() + " document(s) with kind: " + KIND_DEPLOYMENT);

        // Skip the deployment when the pull brought no new commit for the deployment file
        Object prePullCommitAttr = ctx.getAttribute(GitOpsExecutionAttributes.DEPLOYMENT_FILE_PRE_PULL_COMMIT);
        // The comparison happens only when a pre-pull commit was recorded; a missing post-pull
        // commit makes equals false, so the step carries on with validation.
        if (prePullCommitAttr != null) {
            String prePullCommit = prePullCommitAttr.toString();
            Object postPullCommitAttr = ctx.getAttribute(GitOpsExecutionAttributes.DEPLOYMENT_FILE_POST_PULL_COMMIT);
            String postPullCommit = postPullCommitAttr != null ? postPullCommitAttr.toString() : null;

            if (prePullCommit.equals(postPullCommit)) {
                String skipReason = "No changes detected — deployment skipped.";
                ctx.logOutput(skipReason);
                ctx.setAttribute(GitOpsExecutionAttributes.DEPLOYMENT_SKIP_REASON, skipReason);
                // This success path returns before the specs summary and the YAML path attributes
                // are set.
                return StepExitCode.SUCCESS;
            }

            ctx.logOutput("Deployment file changed after pull. Pre-pull commit: "
                    + prePullCommit + ", post-pull commit: " + postPullCommit);
        }

        List<String> specsInfo = new ArrayList<>();
        // Only the Deployment-filtered content is split, so each inspect call receives exactly one
        // document.
        List<String> docs = YamlKindFilter.splitToIndividualDocuments(kindResult.getFilteredContent());
        boolean hasValidationErrors = false;

        // The loop does not stop at the first failing document, so every document's errors and
        // warnings are logged before the overall result is decided.
        for (int i = 0; i < docs.size(); i++) {
            String doc = docs.get(i);
            String pkg = extractSpecValue(doc, SPEC_PACKAGE_PATTERN);
            String env = extractSpecValue(doc, SPEC_ENV_PATTERN);
            String pkgText = pkg != null ? pkg : "(package not specified)";
            String envText = env != null ? env : "(environment not specified)";
            // For instance, the second document with package "app" and environment "Dev" gives
            // "Document 2: app --> Dev".
            String info = "Document " + (i + 1) + ": " + pkgText + " --> " + envText;
            specsInfo.add(info);

            // A document that is not valid YAML makes inspect throw IOException, and that
            // exception propagates out of execute.
            DeploymentYamlValidator.InspectionResult inspection =
                    DeploymentYamlValidator.inspect(doc, gitPollAllowConcurrentDeployments, gitPollOnSuccessPolicy);
            if (!inspection.hasErrors() && !inspection.hasWarnings()) {
                ctx.logOutput("  " + info);
                continue;
            }
            if (inspection.hasErrors()) {
                hasValidationErrors = true;
                ctx.logError("  " + info + " - Validation Errors");
                for (String e : inspection.getErrors()) {
                    ctx.logError("\t- " + e);
                }
                ctx.logError("");
            }
            if (inspection.hasWarnings()) {
                // Warnings are written to the error log but never set hasValidationErrors, so on
                // their own they do not fail the step.
                ctx.logError("  " + info + " - Validation Warnings");
                for (String w : inspection.getWarnings()) {
                    ctx.logError("\t- " + w);
                }
                ctx.logError("");
            }
        }

        // The summaries are stored even when validation fails, so later consumers can show them.
        ctx.setAttribute(GitOpsExecutionAttributes.DEPLOYMENT_SPECS_INFO, specsInfo);

        if (hasValidationErrors) {
            ctx.logError("  Deployment YAML validation failed: " + deploymentYaml);
            return StepExitCode.FAIL;
        }

        ctx.logOutput("Found deployment YAML file: " + deploymentYamlPath);
        // The path attribute is set only after every document has passed.
        ctx.setAttribute(GitOpsExecutionAttributes.DEPLOYMENT_YAML_PATH, deploymentYamlPath.toString());

        return StepExitCode.SUCCESS;
    }
    
    private String extractSpecValue(String doc, Pattern pattern) {
        Matcher m = pattern.matcher(doc);
        // Returns the trimmed text of the first match, or null when the key is absent.
        return m.find() ? m.group(1).trim() : null;
    }
}
