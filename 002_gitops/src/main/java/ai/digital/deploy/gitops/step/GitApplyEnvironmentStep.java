package ai.digital.deploy.gitops.step;

import ai.digital.deploy.gitops.secrets.GitOpsSecretsManager;
import ai.digital.deploy.gitops.service.GitOpsServiceHolder;
import ai.digital.deploy.gitops.util.AsCodeResponseLogger;
import ai.digital.deploy.gitops.util.SCMInfo;
import ai.digital.deploy.gitops.util.YamlHandler;
import ai.digital.deploy.gitops.util.YamlKindFilter;

import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.engine.api.XLDAsCodeService;
import com.torrotro.deployit.engine.api.dto.XLDAsCodeResult;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.taskexecution.security.GitOpsAuthenticationContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Step to apply Environments from environment.yaml to XLD server.
 *
 * This step looks for an "environment.yaml" file in the target directory,
 * validates that it contains only "kind: Environments", and applies all
 * Environments using XLDAsCodeService.
 */
public class GitApplyEnvironmentStep implements Step {

    private static final String ENVIRONMENT_YAML = "environment.yaml";

    // GitDirectory ID for secrets resolution
    private final String gitDirectoryId;

    public GitApplyEnvironmentStep(String gitDirectoryId) {
        this.gitDirectoryId = gitDirectoryId;
    }

    @Override
    public String getDescription() {
        return "Import Environment";
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // The GitOps authentication context is always exited in finally, so a failure or exception
        // inside doExecute cannot leave it entered for later work on this thread.
        try {
            GitOpsAuthenticationContext.enterGitOpsContext();
            return doExecute(ctx);
        } finally {
            GitOpsAuthenticationContext.exitGitOpsContext();
        }
    }

    private StepExitCode doExecute(ExecutionContext ctx) throws Exception {
        ctx.logOutput("Starting Environment import validation and apply");

        // Get target directory from context
        Object targetDirAttr = ctx.getAttribute(GitOpsExecutionAttributes.TARGET_DIRECTORY);
        // The directory path is read from a context attribute set by an earlier step; without it
        // there is nothing to apply, so the step fails instead of guessing a location.
        if (targetDirAttr == null) {
            ctx.logError("Target directory not found in context. Did the repository validation step run?");
            return StepExitCode.FAIL;
        }

        Path targetDirectory = Paths.get(targetDirAttr.toString());

        if (!Files.exists(targetDirectory) || !Files.isDirectory(targetDirectory)) {
            ctx.logError("Directory missing or invalid: " + targetDirectory);
            return StepExitCode.FAIL;
        }

        // Look for environment.yaml
        Path environmentYaml = targetDirectory.resolve(ENVIRONMENT_YAML);
        ctx.logOutput("Looking for " + ENVIRONMENT_YAML + " in: " + targetDirectory);

        // A missing file is a failure, not a skip; only an existing but blank file counts as
        // success.
        if (!Files.exists(environmentYaml)) {
            ctx.logError(ENVIRONMENT_YAML + " not found in directory: " + targetDirectory);
            ctx.logError("Please ensure the file exists or skip this step manually.");
            return StepExitCode.FAIL;
        }

        ctx.logOutput("Found " + ENVIRONMENT_YAML + ": " + environmentYaml);
        return applyYamlFile(environmentYaml, ctx);
    }

    /**
     * Applies a single environment.yaml file.
     *
     * When commit data is available, documents are applied with SCM traceability metadata;
     * otherwise apply() is used without SCM info.
     */
    private StepExitCode applyYamlFile(Path yamlFile, ExecutionContext ctx) {
        XLDAsCodeService xldAsCodeService = ServiceHolder.getXLDAsCodeService();
        GitOpsServiceHolder.GitOpsServiceAdapter adapter = null;
        if (xldAsCodeService == null) {
            ctx.logOutput("XLDAsCodeService not available. Falling back to adapter.");
            adapter = GitOpsServiceHolder.getGitOpsService();
        }

        try {
            // Bytes are decoded with the platform default charset, so non-ASCII content depends on
            // the server's default encoding.
            String yamlContent = new String(Files.readAllBytes(yamlFile));

            // A file holding only whitespace is treated as nothing to import and succeeds without
            // calling any service.
            if (yamlContent.trim().isEmpty()) {
                ctx.logOutput(ENVIRONMENT_YAML + " is empty. Skipping.");
                return StepExitCode.SUCCESS;
            }

            // Resolve secrets
            Object localRepoDirAttr = ctx.getAttribute(GitOpsExecutionAttributes.LOCAL_REPO_DIR);
            Object gitRemoteUrlAttr = ctx.getAttribute(GitOpsExecutionAttributes.GIT_REMOTE_URL);
            String relativeYamlPath = YamlHandler.getRelativeYamlPath(yamlFile,
                localRepoDirAttr != null ? localRepoDirAttr.toString() : null,
                gitRemoteUrlAttr != null ? gitRemoteUrlAttr.toString() : null);
            // Secrets are resolved before kind filtering and splitting, so every document that is
            // applied carries the resolved values.
            yamlContent = GitOpsSecretsManager.handleImportSecrets(
                yamlContent, gitDirectoryId, "Env", relativeYamlPath, ctx);

            // Check for multiple directory entries in spec section and warn
            checkMultipleSpecDirectories(yamlContent, ctx);

            // Validate YAML content
            ctx.logOutput("Validating YAML content for Environments kind...");
            YamlKindFilter.FilterResult filterResult = YamlKindFilter.filterByKind(
                yamlContent, "Environments", ctx);

            // Log skipped documents (informational)
            YamlKindFilter.logSkippedDocuments(filterResult, ENVIRONMENT_YAML, "Environments", ctx);

            // Log validation result
            ctx.logOutput("  Found " + filterResult.getMatchingDocuments() + " of " +
                filterResult.getTotalDocuments() + " document(s) with kind: Environments");

            // Documents of other kinds are only logged as skipped; the step fails only when no
            // Environments document is left after filtering.
            if (!filterResult.hasContent()) {
                ctx.logError("No Environments documents found in " + ENVIRONMENT_YAML + ".");
                ctx.logError("The file must contain at least one document with 'kind: Environments'.");
                return StepExitCode.FAIL;
            }

            // Split into individual documents and apply each one separately.
            var documents = YamlKindFilter.splitToIndividualDocuments(filterResult.getFilteredContent());
            ctx.logOutput("Applying " + documents.size() + " document(s) from " + ENVIRONMENT_YAML + "...");

            // Extract SCM traceability data for this specific file
            SCMInfo scmData = getSCMDataForFile(ctx, ENVIRONMENT_YAML);

            // Documents are applied one at a time in file order, and the first failure stops the
            // loop, so documents applied earlier stay applied.
            for (int i = 0; i < documents.size(); i++) {
                String document = documents.get(i);
                ctx.logOutput("  Applying document " + (i + 1) + " of " + documents.size() + "...");

                XLDAsCodeResult result;
                if (xldAsCodeService != null) {
                    if (scmData != null && scmData.hasCommit()) {
                        // The commit is cut to at most 7 characters for the log, so a shorter
                        // commit string is printed whole instead of throwing.
                        ctx.logOutput("Applying with SCM traceability (commit: " +
                            scmData.getCommit().substring(0, Math.min(7, scmData.getCommit().length())) + ")");
                        result = xldAsCodeService.applyWithScm(
                            document,
                            scmData.getKind(),
                            scmData.getCommit(),
                            scmData.getAuthor(),
                            scmData.getDate(),
                            scmData.getMessage(),
                            scmData.getRemote(),
                            scmData.getFileName()
                        );
                    } else {
                        result = xldAsCodeService.apply(document);
                    }
                } else {
                    // This branch is reached only when XLDAsCodeService was null and the adapter
                    // was looked up instead; SCM metadata is not passed here.
                    result = adapter.apply(document);
                }

                // A null result counts as a failure as well; only a result reporting success moves
                // on to the next document.
                if (result != null && result.isSuccess()) {
                    AsCodeResponseLogger.logChanges(result, ctx);
                    if (YamlKindFilter.isPermissionsKind(document)) {
                        String appliedDirectory = AsCodeResponseLogger.extractAppliedDirectory(result);
                        ctx.logOutput("Applied permissions" +
                            (appliedDirectory != null ? " for " + appliedDirectory : ""));
                    } else if (result.getContent() != null) {
                        // Each successful non-permissions document's content is kept for the summary.
                        GitImportSummaryStep.keepResult(ctx, GitOpsExecutionAttributes.IMPORT_RESULT_ENV, result.getContent());
                    }
                } else {
                    ctx.logError("Failed to apply document " + (i + 1) + " of " + ENVIRONMENT_YAML);
                    if (result != null) {
                        ctx.logError("Reason: " + result.getMessage());
                        if (result.getError() != null) {
                            ctx.logError("Error: " + result.getError());
                        }
                    }
                    return StepExitCode.FAIL;
                }
            }

            ctx.logOutput("Successfully applied " + ENVIRONMENT_YAML);
            return StepExitCode.SUCCESS;

        } catch (Exception e) {
            // Any exception, including a read error or a secrets failure, becomes a logged FAIL
            // instead of leaving the step.
            ctx.logError("Exception processing " + ENVIRONMENT_YAML + ": " + e.getMessage());
            return StepExitCode.FAIL;
        }
    }

    /**
     * Extracts the file-specific SCM data from context.
     * Gets the actual commit information for the specific file from the local repository.
     *
     * @param ctx The execution context
     * @param fileName The name of the file (e.g., "environment.yaml")
     * @return SCMInfo with file-specific commit data, or null if not available
     */
    private SCMInfo getSCMDataForFile(ExecutionContext ctx, String fileName) {
        // Try to get file-specific SCM metadata from local repository
        Object localRepoDirAttr = ctx.getAttribute(GitOpsExecutionAttributes.LOCAL_REPO_DIR);
        Object targetDirAttr = ctx.getAttribute(GitOpsExecutionAttributes.TARGET_DIRECTORY);

        // SCM metadata is looked up in order: per-file history in the local repository, then
        // repository-level data from the context, then minimal info from the remote URL; null when
        // none of these is available.
        if (localRepoDirAttr != null && targetDirAttr != null) {
            java.io.File repoDir = new java.io.File(localRepoDirAttr.toString());
            java.nio.file.Path repoPath = repoDir.toPath();
            java.nio.file.Path targetPath = java.nio.file.Paths.get(targetDirAttr.toString());
            java.nio.file.Path absoluteFilePath = targetPath.resolve(fileName);

            // Convert to relative path from repo root
            String relativeFilePath = repoPath.relativize(absoluteFilePath).toString();
            // Backslashes become forward slashes so a Windows path such as "envs\environment.yaml"
            // becomes "envs/environment.yaml" as the repository lookup expects.
            relativeFilePath = relativeFilePath.replace("\\", "/");

            // Extract file-specific SCM metadata
            SCMInfo fileScmInfo = ai.digital.deploy.gitops.util.SCMInfoExtractor.extractSCMInfo(
                    repoDir, relativeFilePath, fileName);

            if (fileScmInfo != null) {
                return fileScmInfo;
            }
        }

        // Fall back to repository-level SCM metadata if file-specific not available
        Object scmAttr = ctx.getAttribute(GitOpsExecutionAttributes.SCM_TRACEABILITY_DATA);
        if (scmAttr instanceof SCMInfo) {
            SCMInfo baseSCM = (SCMInfo) scmAttr;
            return baseSCM.withFileName(fileName);
        }

        // Try to create minimal SCM info from remote URL
        Object remoteUrlAttr = ctx.getAttribute(GitOpsExecutionAttributes.GIT_REMOTE_URL);
        if (remoteUrlAttr != null) {
            return ai.digital.deploy.gitops.util.SCMInfoExtractor.createMinimalSCMInfo(
                    remoteUrlAttr.toString(), fileName);
        }

        return null;
    }

    /**
     * Checks if there are multiple directory entries in the spec section and logs a warning.
     *
     * @param yamlContent The YAML content to check
     * @param ctx The execution context for logging
     */
    private void checkMultipleSpecDirectories(String yamlContent, ExecutionContext ctx) {
        // Pattern to match spec.directory entries (indented list items)
        // Matches lines like "  - directory:" or "    - directory:"
        Pattern directoryPattern = Pattern.compile("^\\s*-\\s*directory\\s*:", Pattern.MULTILINE);
        Matcher matcher = directoryPattern.matcher(yamlContent);

        int directoryCount = 0;
        while (matcher.find()) {
            directoryCount++;
        }

        // Several directory entries only produce a warning, written to the error log, and the
        // import goes on.
        if (directoryCount > 1) {
            ctx.logError("Warning: Found " + directoryCount +
                " spec.directory entries in " + ENVIRONMENT_YAML + ". " +
                "Multiple directory specifications detected. " +
                "Proceeding with import.");
        }
    }

    @Override
    public int getOrder() {
        // Runs at order 15, after the Infrastructure step at 10, so infrastructure is imported
        // before environments.
        return 15;
    }
}
