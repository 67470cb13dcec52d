/*
 * Turns the deployment YAML file recorded earlier in the execution context into one or more
 * deployment tasks. execute runs doExecute inside a GitOps authentication context and always
 * leaves it in finally. doExecute reads attributes stored by earlier steps: the skip reason, YAML
 * path, local repository directory, cached SCM data and remote URL. It keeps only documents of
 * kind Deployment, rewrites each one with the Git Poll policy, and applies it through
 * XLDAsCodeService, or through the GitOpsServiceHolder adapter when that service is absent. The
 * created task IDs are written back to the context, where the summary step reads them, and the
 * first failing document ends the step with FAIL.
 */
package ai.digital.deploy.gitops.step;

import ai.digital.deploy.gitops.service.GitOpsServiceHolder;
import ai.digital.deploy.gitops.util.AsCodeResponseLogger;
import ai.digital.deploy.gitops.util.DeploymentYamlPolicyApplier;
import ai.digital.deploy.gitops.util.SCMInfo;
import ai.digital.deploy.gitops.util.SCMInfoExtractor;
import ai.digital.deploy.gitops.util.YamlKindFilter;

import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.engine.api.XLDAsCodeService;
import com.torrotro.deployit.engine.api.dto.XLDAsCodeResult;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.taskexecution.security.GitOpsAuthenticationContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class GitCreateDeploymentTaskStep implements Step {

    private static final String DEPLOYMENT_YAML_FILE_NAME = "deployment.yaml";
    private static final String KIND_DEPLOYMENT = "Deployment";

    /**
     * Both policy inputs are passed unchanged to DeploymentYamlPolicyApplier for every document
     * this step applies.
     */
    private final boolean gitPollAllowConcurrentDeployments;
    private final String gitPollOnSuccessPolicy;

    public GitCreateDeploymentTaskStep(boolean gitPollAllowConcurrentDeployments,
                                       String gitPollOnSuccessPolicy) {
        this.gitPollAllowConcurrentDeployments = gitPollAllowConcurrentDeployments;
        this.gitPollOnSuccessPolicy = gitPollOnSuccessPolicy;
    }

    @Override
    public String getDescription() {
        return "Creating Deployment Tasks";
    }

    @Override
    public int getOrder() {
        return 10;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        try {
            // Entering before doExecute and exiting in finally keeps the authentication context
            // balanced, even when doExecute throws.
            GitOpsAuthenticationContext.enterGitOpsContext();
            return doExecute(ctx);
        } finally {
            GitOpsAuthenticationContext.exitGitOpsContext();
        }
    }

    private StepExitCode doExecute(ExecutionContext ctx) {
        Object skipReason = ctx.getAttribute(GitOpsExecutionAttributes.DEPLOYMENT_SKIP_REASON);
        // A skip reason stored by an earlier step ends the step with SUCCESS, not FAIL; the
        // summary step prints the same reason again.
        if (skipReason != null) {
            ctx.logOutput(skipReason.toString());
            return StepExitCode.SUCCESS;
        }

        Object deploymentYamlAttr = ctx.getAttribute(GitOpsExecutionAttributes.DEPLOYMENT_YAML_PATH);
        // The absence of the attribute counts as a failure, unlike a skip reason, because an
        // earlier step is expected to store the path.
        if (deploymentYamlAttr == null) {
            ctx.logError("Deployment YAML path not found in context. Did the validation step run?");
            return StepExitCode.FAIL;
        }

        Path deploymentYamlPath = Paths.get(deploymentYamlAttr.toString());
        // The path is checked again here because the file is read later than the step that
        // recorded it, and it may be gone or may no longer be a regular file.
        if (!Files.exists(deploymentYamlPath) || !Files.isRegularFile(deploymentYamlPath)) {
            ctx.logError("Deployment YAML file no longer exists: " + deploymentYamlPath);
            return StepExitCode.FAIL;
        }

        XLDAsCodeService xldAsCodeService = ServiceHolder.getXLDAsCodeService();
        GitOpsServiceHolder.GitOpsServiceAdapter adapter = null;

        // The adapter is fetched only when the service is missing; otherwise it stays null and
        // every document goes through the service.
        if (xldAsCodeService == null) {
            ctx.logOutput("XLDAsCodeService not available. Falling back to adapter.");
            adapter = GitOpsServiceHolder.getGitOpsService();
        }

        try {
            // new String(byte[]) decodes with the platform default charset, and trim() makes
            // whitespace-only content count as empty.
            String yamlContent = new String(Files.readAllBytes(deploymentYamlPath));
            if (yamlContent.trim().isEmpty()) {
                ctx.logError("Deployment YAML file is empty: " + deploymentYamlPath);
                return StepExitCode.FAIL;
            }

            ctx.logOutput("Creating deployment task from: " + deploymentYamlPath);

            // Filter to only include documents with kind: Deployment
            // This ensures GitOps poll only processes actual Deployment tasks
            YamlKindFilter.FilterResult filterResult = YamlKindFilter.filterByKind(yamlContent, KIND_DEPLOYMENT, ctx);
            YamlKindFilter.logSkippedDocuments(filterResult, deploymentYamlPath.getFileName().toString(), KIND_DEPLOYMENT, ctx);
            ctx.logOutput("  Found " + filterResult.getMatchingDocuments() + " of " +
                         filterResult.getTotalDocuments() + " document(s) with kind: " + KIND_DEPLOYMENT);

            // Process each document separately
            List<String> deploymentDocs = YamlKindFilter.splitToIndividualDocuments(filterResult.getFilteredContent());

            // An empty list means no document matched kind Deployment after filtering, and that is
            // treated as a failure rather than a successful run that did nothing.
            if (deploymentDocs.isEmpty()) {
                ctx.logError("No document with 'kind: " + KIND_DEPLOYMENT + "' found in: " + deploymentYamlPath);
                ctx.logError("Only 'kind: Deployment' documents are processed by the GitOps poll. Other kinds are ignored.");
                return StepExitCode.FAIL;
            }

            SCMInfo scmData = getSCMDataForFile(ctx, deploymentYamlPath);
            if (scmData != null && scmData.hasCommit()) {
                // Logs at most the first seven characters of the commit: "a1b2c3d4e5" shows as
                // "a1b2c3d", while a five-character commit is printed whole.
                ctx.logOutput("Applying with SCM traceability (commit: " + scmData.getCommit().substring(0, Math.min(7, scmData.getCommit().length())) + ")");
            }

            // Apply each document separately to create multiple deployment tasks
            String lastTaskId = null;
            List<String> createdTaskIds = new ArrayList<>();

            // Documents are applied one at a time, in file order. If the second of three fails,
            // the step returns FAIL after the first task was already created, and no IDs are
            // stored in the context.
            for (String doc : deploymentDocs) {
                try {
                    // The policy is applied to each document before it is applied, and any
                    // exception from the policy stops the whole step.
                    doc = DeploymentYamlPolicyApplier.apply(doc,
                            gitPollAllowConcurrentDeployments,
                            gitPollOnSuccessPolicy);
                } catch (Exception e) {
                    ctx.logError("Failed to apply the Git Poll deployment policy: " + e.getMessage(), e);
                    return StepExitCode.FAIL;
                }

                XLDAsCodeResult result;
                if (xldAsCodeService != null) {
                    // SCM data without a commit gets the same plain apply as no SCM data at all.
                    if (scmData != null && scmData.hasCommit()) {
                        result = xldAsCodeService.applyWithScm(doc,
                                scmData.getKind(),
                                scmData.getCommit(),
                                scmData.getAuthor(),
                                scmData.getDate(),
                                scmData.getMessage(),
                                scmData.getRemote(),
                                scmData.getFileName());
                    } else {
                        result = xldAsCodeService.apply(doc);
                    }
                } else {
                    result = adapter.apply(doc);
                }

                // A null result is handled like an unsuccessful one; the reason and error are
                // logged only when present.
                if (result == null || !result.isSuccess()) {
                    ctx.logError("Failed to create deployment task from deployment YAML.");
                    if (result != null) {
                        if (result.getMessage() != null) {
                            ctx.logError("Reason: " + result.getMessage());
                        }
                        if (result.getError() != null) {
                            ctx.logError("Error: " + result.getError());
                        }
                    }
                    return StepExitCode.FAIL;
                }

                AsCodeResponseLogger.logChanges(result, ctx);
                String taskId = AsCodeResponseLogger.extractTaskId(result.getContent());
                // A successful apply that yields no task ID is not an error on its own; only the
                // check after the loop fails when no document produced an ID.
                if (taskId != null && !taskId.isEmpty()) {
                    lastTaskId = taskId;
                    createdTaskIds.add(taskId);
                    ctx.logOutput("Created deployment task: " + taskId);
                }
            }

            if (createdTaskIds.isEmpty()) {
                ctx.logError("Deployment YAML was applied but no deployment task was created.");
                ctx.logError("Ensure the YAML contains a Deployment (kind: Deployment) specification.");
                return StepExitCode.FAIL;
            }

            // Store all created task IDs
            ctx.setAttribute(GitOpsExecutionAttributes.DEPLOYMENT_TASK_IDS, createdTaskIds);
            // Also store the last created task ID on its own
            ctx.setAttribute(GitOpsExecutionAttributes.DEPLOYMENT_TASK_ID, lastTaskId);
            return StepExitCode.SUCCESS;
        } catch (Exception e) {
            ctx.logError("Error creating deployment task: " + e.getMessage(), e);
            return StepExitCode.FAIL;
        }
    }

    /**
     * Resolves SCM data in three tiers: per-file extraction from the local clone, then the cached
     * SCM_TRACEABILITY_DATA with its file name replaced, then minimal data built from
     * GIT_REMOTE_URL. It returns null only when none of these yields a value.
     */
    private SCMInfo getSCMDataForFile(ExecutionContext ctx, Path deploymentYamlPath) {
        // First try to get file-specific SCM data using SCMInfoExtractor
        Object localRepoDirAttr = ctx.getAttribute(GitOpsExecutionAttributes.LOCAL_REPO_DIR);
        // getFileName returns null only for a root path, and in that case the default deployment
        // file name is used instead.
        String fileName = deploymentYamlPath.getFileName() != null
            ? deploymentYamlPath.getFileName().toString()
            : DEPLOYMENT_YAML_FILE_NAME;

        if (localRepoDirAttr != null) {
            File localRepoDir = new File(localRepoDirAttr.toString());
            Path repoPath = localRepoDir.toPath();
            // Example: repository "/work/r" and file "/work/r/app/deployment.yaml" give
            // "app/deployment.yaml"; Windows backslashes become forward slashes.
            String relativeFilePath = repoPath.relativize(deploymentYamlPath).toString()
                .replace("\\", "/");

            SCMInfo fileScmInfo = SCMInfoExtractor.extractSCMInfo(
                localRepoDir, relativeFilePath, fileName);

            // A null from the extractor falls through to the cached data instead of failing the
            // lookup.
            if (fileScmInfo != null) {
                return fileScmInfo; // Return file-specific SCM info
            }
        }

        // Fallback to cached SCM data if file-specific extraction fails
        Object scmAttr = ctx.getAttribute(GitOpsExecutionAttributes.SCM_TRACEABILITY_DATA);
        // instanceof also rejects a null attribute, so a missing cache moves on to the remote URL.
        if (scmAttr instanceof SCMInfo) {
            return ((SCMInfo) scmAttr).withFileName(fileName);
        }

        // Final fallback to minimal SCM data
        Object remoteUrlAttr = ctx.getAttribute(GitOpsExecutionAttributes.GIT_REMOTE_URL);
        if (remoteUrlAttr != null) {
            return SCMInfoExtractor.createMinimalSCMInfo(remoteUrlAttr.toString(), fileName);
        }

        return null;
    }
}
