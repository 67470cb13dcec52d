package ai.digital.deploy.gitops.step;

import ai.digital.deploy.gitops.artifacts.GitOpsArtifactAccessor;
import ai.digital.deploy.gitops.secrets.GitOpsSecretsManager;
import ai.digital.deploy.gitops.service.GitOpsServiceHolder;
import ai.digital.deploy.gitops.util.AsCodeResponseLogger;
import ai.digital.deploy.gitops.util.SCMInfo;
import ai.digital.deploy.gitops.util.SCMInfoExtractor;
import ai.digital.deploy.gitops.util.YamlHandler;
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
import java.util.List;
import java.util.Map;

import tools.jackson.databind.ObjectMapper;

/**
 * Git step to apply (import) XL Deploy configuration definitions from configuration.yaml
 * located within a configured source or specification directory.
 * <p>
 * Validation requirements:
 * <ul>
 *   <li>configuration.yaml must exist in the directory</li>
 * </ul>
 * The YAML content is filtered to Configuration documents, which are passed one by one
 * to the import-as-code service.
 */
public class GitApplyConfigurationStep implements Step {

    /**
     * Only this exact file name in the target directory is read; other YAML files there are not
     * imported by this step.
     */
    private static final String CONFIGURATION_YAML = "configuration.yaml";
    private final String gitDirectoryId;

    /**
     * Creates a new Git apply configuration step.
     *
     * @param gitDirectoryId the configured repository identifier
     */
    public GitApplyConfigurationStep(String gitDirectoryId) {
        this.gitDirectoryId = gitDirectoryId;
    }

    @Override
    public String getDescription() { return "Import Configuration"; }

    @Override
    public int getOrder() { return 5; }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // Entering inside the try means exitGitOpsContext runs on every path, including when
        // enterGitOpsContext itself or doExecute throws.
        try {
            GitOpsAuthenticationContext.enterGitOpsContext();
            return doExecute(ctx);
        } finally {
            GitOpsAuthenticationContext.exitGitOpsContext();
        }
    }

    private StepExitCode doExecute(ExecutionContext ctx) throws Exception {
        ctx.logOutput("Starting Configuration import validation and apply");

        // This attribute comes from an earlier step in the same context; when it is absent the
        // step fails rather than guessing a directory.
        Object targetDir = ctx.getAttribute(GitOpsExecutionAttributes.TARGET_DIRECTORY);
        if (targetDir == null) {
            ctx.logError("Target directory not found in context. Did the repository validation step run?");
            return StepExitCode.FAIL;
        }

        Path path = Paths.get(targetDir.toString());
        // A path that exists but is a regular file also fails here.
        if (!Files.exists(path) || !Files.isDirectory(path)) {
            ctx.logError("Directory missing or invalid: " + path);
            return StepExitCode.FAIL;
        }
        
        // Validate that configuration.yaml exists
        Path configurationYaml = path.resolve(CONFIGURATION_YAML);
        ctx.logOutput("Looking for " + CONFIGURATION_YAML + " in: " + path);
        
        if (!Files.exists(configurationYaml)) {
            ctx.logError(CONFIGURATION_YAML + " not found in directory: " + path);
            ctx.logError("Please ensure the file exists or skip this step manually.");
            return StepExitCode.FAIL;
        }
        
        ctx.logOutput("Found " + CONFIGURATION_YAML + ": " + configurationYaml);
        
        return applyYamlFile(configurationYaml, ctx);
    }
    
    /**
     * Applies the content of configuration.yaml using the import-as-code service.
     */
    private StepExitCode applyYamlFile(Path yamlFile, ExecutionContext ctx) {
        // When the service is absent, the adapter applies every document, and that path receives
        // neither artifact resolutions nor SCM data.
        XLDAsCodeService xldAsCodeService = ServiceHolder.getXLDAsCodeService();
        GitOpsServiceHolder.GitOpsServiceAdapter gitOpsServiceAdapter = null;
        XLDAsCodeResult result;
        
        if (xldAsCodeService == null) {
            ctx.logOutput("XLDAsCodeService not available. Falling back to adapter.");
            gitOpsServiceAdapter = GitOpsServiceHolder.getGitOpsService();
        }
        
        try {
            // Read YAML content
            String yamlContent = new String(Files.readAllBytes(yamlFile));
            // Whitespace-only content counts as empty and succeeds without secrets handling, kind
            // filtering or any apply call.
            if (yamlContent.trim().isEmpty()) {
                ctx.logOutput(CONFIGURATION_YAML + " is empty. Skipping.");
                return StepExitCode.SUCCESS;
            }
            
            // Process secrets and replace placeholders
            Object localRepoDir = ctx.getAttribute(GitOpsExecutionAttributes.LOCAL_REPO_DIR);
            Object gitRemoteUrl = ctx.getAttribute(GitOpsExecutionAttributes.GIT_REMOTE_URL);
            String yamlRelativePath = YamlHandler.getRelativeYamlPath(yamlFile, 
                localRepoDir != null ? localRepoDir.toString() : null,
                gitRemoteUrl != null ? gitRemoteUrl.toString() : null);
            
            // Secrets are handled before the directory check and the kind filter, so both see the
            // substituted text.
            yamlContent = GitOpsSecretsManager.handleImportSecrets(yamlContent, gitDirectoryId, "Config", yamlRelativePath, ctx);
            
            // Check for multiple spec.directories (multiple roots)
            checkMultipleSpecDirectories(yamlContent, ctx);
            
            // Filter document by Configuration kind
            ctx.logOutput("Validating YAML content for Configuration kind...");
            // Only documents of kind Configuration go on; the rest are counted and logged as
            // skipped, never applied.
            YamlKindFilter.FilterResult filterResult = YamlKindFilter.filterByKind(yamlContent, "Configuration", ctx);
            
            // Log any skipped documents for observability
            YamlKindFilter.logSkippedDocuments(filterResult, CONFIGURATION_YAML, "Configuration", ctx);
            
            ctx.logOutput("  Found " + filterResult.getMatchingDocuments() 
                + " of " + filterResult.getTotalDocuments() + " document(s) with kind: Configuration");
            
            // Validate that the file contains at least one matching document
            if (!filterResult.hasContent()) {
                // A file that has content but no Configuration document fails, whereas an empty
                // file succeeds.
                ctx.logError("No Configuration documents found in " + CONFIGURATION_YAML + ".");
                ctx.logError("The file must contain at least one document with 'kind: Configuration'.");
                return StepExitCode.FAIL;
            }
            
            // Use filtered content for import
            String filteredYaml = filterResult.getFilteredContent();
            
            // Build artifact resolution map before applying
            Map<String, String> artifactResolutions = GitOpsArtifactAccessor.buildArtifactResolutionMap(
                gitDirectoryId, 'C', ctx);
            // This stays null when the map is empty, which turns off the artifact-resolution
            // branch below.
            String resolutionsJson = null;
            if (!artifactResolutions.isEmpty()) {
                ObjectMapper mapper = new ObjectMapper();
                resolutionsJson = mapper.writeValueAsString(artifactResolutions);
            }
            
            // Split into individual YAML documents and apply each one separately
            List<String> documents = YamlKindFilter.splitToIndividualDocuments(filteredYaml);
            
            ctx.logOutput("Applying " + documents.size() + " document(s) from " + CONFIGURATION_YAML + "...");
            
            // Get SCM traceability data for API-based import
            SCMInfo scmData = getSCMDataForFile(ctx, CONFIGURATION_YAML);
            
            // Apply each document individually
            for (int i = 0; i < documents.size(); i++) {
                String document = documents.get(i);
                ctx.logOutput("  Applying document " + (i + 1) + " of " + documents.size() + "...");
                
                // Branch priority: a document containing "!file " goes through artifact resolution
                // when resolutions exist, and then carries no SCM data. SCM traceability is used
                // only otherwise, and only when the record has a commit.
                if (xldAsCodeService != null) {
                    // Use API directly with artifact resolution and optional SCM traceability
                    if (resolutionsJson != null && document.contains("!file ")) {
                        result = xldAsCodeService.applyWithArtifactResolutions(document, resolutionsJson);
                    } else if (scmData != null && scmData.hasCommit()) {
                        // Math.min guards against commits shorter than seven characters; a
                        // 40-character hash logs its first 7.
                        ctx.logOutput("Applying with SCM traceability (commit: " + 
                            scmData.getCommit().substring(0, Math.min(7, scmData.getCommit().length())) + ")");
                        result = xldAsCodeService.applyWithScm(document, scmData.getKind(), scmData.getCommit(),
                            scmData.getAuthor(), scmData.getDate(), scmData.getMessage(), 
                            scmData.getRemote(), scmData.getFileName());
                    } else {
                        result = xldAsCodeService.apply(document);
                    }
                } else {
                    // Use adapter
                    result = gitOpsServiceAdapter.apply(document);
                }
                
                // A null result counts as a failure, and no reason is logged for it.
                if (result != null && result.isSuccess()) {
                    // Log what changes were made
                    AsCodeResponseLogger.logChanges(result, ctx);
                    
                    // Check if this is a permissions document
                    if (YamlKindFilter.isPermissionsKind(document)) {
                        String appliedDirectory = AsCodeResponseLogger.extractAppliedDirectory(result);
                        ctx.logOutput("Applied permissions" + (appliedDirectory != null ? " for " + appliedDirectory : ""));
                    } else {
                        // Store full import result
                        if (result.getContent() != null) {
                            // Each successful non-permissions document's content is kept for the summary.
                            GitImportSummaryStep.keepResult(ctx, GitOpsExecutionAttributes.IMPORT_RESULT_CONFIG, result.getContent());
                        }
                    }
                } else {
                    // The step returns at the first failing document. Documents applied before it
                    // are not undone here, and later ones are not attempted.
                    ctx.logError("Failed to apply document " + (i + 1) + " of " + CONFIGURATION_YAML);
                    if (result != null) {
                        String msg = result.getMessage();
                        // Check if this is an artifact not found error - add helpful guidance
                        if (msg != null && msg.contains("not found")) {
                            // Any message containing "not found" gets the artifact guidance in
                            // place of the Reason and Error lines.
                            ctx.logError(msg);
                            ctx.logError(" This artifact must exist before the configuration can be imported. To resolve this:");
                            ctx.logError("  1. Upload the artifact file to this Deploy instance, then retry the import, OR");
                            ctx.logError("  2. Re-export the CI with artifacts included, then retry the import.");
                        } else {
                            ctx.logError("Reason: " + msg);
                            if (result.getError() != null) {
                                ctx.logError("Error: " + result.getError());
                            }
                        }
                    }
                    return StepExitCode.FAIL;
                }
            }
            
            ctx.logOutput("Successfully applied " + CONFIGURATION_YAML);
            return StepExitCode.SUCCESS;
            
        } catch (Exception e) {
            // Any exception from reading, secrets handling, filtering, serialisation or the
            // service ends as FAIL, with the exception passed to the log instead of propagating.
            ctx.logError("Error applying " + CONFIGURATION_YAML + ": " + e.getMessage(), e);
            return StepExitCode.FAIL;
        }
    }
    
    /**
     * Checks if configuration.yaml contains multiple spec.directory entries.
     * When there are multiple root directories in the same file, the directory structure
     * may not be created as expected in the repository.
     */
    private void checkMultipleSpecDirectories(String yamlContent, ExecutionContext ctx) {
        // Lines are trimmed, so indentation depth is ignored and a trailing \r from CRLF endings
        // does not matter. Every document is counted, of any kind, before filtering. Two documents
        // each with "directory: X" give 2 and trigger the warning. This only warns and never fails
        // the step.
        int directoryCount = 0;
        for (String line : yamlContent.split("\\n")) {
            String trimmed = line.trim();
            // Match both list format (- directory:) and direct format (directory:)
            if (trimmed.startsWith("- directory:") || trimmed.startsWith("directory:")) {
                directoryCount++;
            }
        }
        
        if (directoryCount > 1) {
            ctx.logOutput("WARNING: Found " + directoryCount + " spec.directory entries in " + CONFIGURATION_YAML + ".");
            ctx.logOutput("This may indicate multiple Configuration root folders in the same file,");
            ctx.logOutput("which can lead to unexpected directory structures in the repository.");
            ctx.logOutput("Consider using separate configuration.yaml files for different root directories.");
        }
    }
    
    /**
     * Gets SCM traceability data for a file in the target directory, falling back to
     * repository-level data or a minimal record built from the remote URL.
     * 
     * @param ctx ExecutionContext containing repository info
     * @param fileName The filename to get specific SCM data for
     * @return SCMInfo for the file, or null
     */
    private SCMInfo getSCMDataForFile(ExecutionContext ctx, String fileName) {
        Object localRepoDir = ctx.getAttribute(GitOpsExecutionAttributes.LOCAL_REPO_DIR);
        Object targetDir = ctx.getAttribute(GitOpsExecutionAttributes.TARGET_DIRECTORY);
        
        // Without both attributes the file-level lookup is skipped and the fallbacks below are
        // tried.
        if (localRepoDir != null && targetDir != null) {
            // Get repository and file path information
            File repoDir = new File(localRepoDir.toString());
            java.nio.file.Path repoPath = repoDir.toPath();
            java.nio.file.Path targetPath = Paths.get(targetDir.toString());
            
            // Calculate relative path of the file from repository root
            java.nio.file.Path filePath = targetPath.resolve(fileName);
            // relativize throws unless both paths are absolute or both relative, and the caller's
            // catch turns that into FAIL. Backslashes become slashes, e.g. repo C:\r with target
            // C:\r\conf gives conf/configuration.yaml.
            String relativeFilePath = repoPath.relativize(filePath).toString().replace("\\", "/");
            
            // Extract SCM info for this specific file
            SCMInfo fileScmInfo = SCMInfoExtractor.extractSCMInfo(repoDir, relativeFilePath, fileName);
            // A null result falls through to the repository-level data instead of ending the
            // lookup.
            if (fileScmInfo != null) {
                return fileScmInfo;
            }
        }
        
        // Fallback to repository-level SCM data if file-specific extraction failed
        Object scmData = ctx.getAttribute(GitOpsExecutionAttributes.SCM_TRACEABILITY_DATA);
        // instanceof is false both for null and for a value of another type, so either case falls
        // through to the remote-URL record.
        if (scmData instanceof SCMInfo) {
            SCMInfo baseSCM = (SCMInfo) scmData;
            // Update the file name for this specific file
            return baseSCM.withFileName(fileName);
        }
        
        // Last resort: create minimal SCM info with remote URL only
        Object gitRemoteUrl = ctx.getAttribute(GitOpsExecutionAttributes.GIT_REMOTE_URL);
        // Whether this minimal record is used for traceability is decided by hasCommit() in the
        // apply loop; without a commit the plain apply is used.
        if (gitRemoteUrl != null) {
            return SCMInfoExtractor.createMinimalSCMInfo(gitRemoteUrl.toString(), fileName);
        }
        
        // The method returns null only when there is no file data, no stored SCMInfo and no remote
        // URL; every document then goes through the plain apply.
        return null;
    }
    
}
