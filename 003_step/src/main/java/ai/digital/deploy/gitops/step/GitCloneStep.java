package ai.digital.deploy.gitops.step;

import ai.digital.deploy.gitops.DefaultGitOpsService;
import ai.digital.deploy.gitops.GitUserCredentials;
import ai.digital.deploy.gitops.service.GitOpsServiceHolder;
import ai.digital.deploy.gitops.util.YamlHandler;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.rules.StepMetadata;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlplatform.satellite.Satellite;
import com.torrotro.xlplatform.satellite.SatelliteAware;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Step to clone or pull a Git repository using GitOpsService.
 * Clones into a new temporary directory when no target directory is given.
 */
@StepMetadata(name = "gitClone")
public class GitCloneStep implements SatelliteAware {
    
    private ConfigurationItem gitSource;
    private String targetDirectory;
    
    /**
     * Default constructor for XL Deploy framework
     */
    public GitCloneStep() {
    }
    
    public GitCloneStep(ConfigurationItem gitSource, String targetDirectory) {
        this.gitSource = gitSource;
        this.targetDirectory = targetDirectory;
    }

    @Override
    public String getDescription() {
        return "Clone Git repository";
    }

    @Override
    public int getOrder() {
        return 50;
    }

    @Override
    public Satellite getSatellite() {
        // No satellite: the step runs on the main XL Deploy server
        return null;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // Get Git source information safely
        String id = gitSource != null ? gitSource.getId() : "unknown";
        // A null gitSource yields the string "unknown" here, which is still passed to
        // createOrgPrefixedRepositoryName below; in that case the later service calls receive a
        // null source.
        String url = gitSource != null ? gitSource.getProperty("url") : "unknown";
        // Falls back to "main" only when there is no source at all; a source without a branch
        // property gives null.
        String branch = gitSource != null ? gitSource.getProperty("branch") : "main";

        ctx.logOutput("Starting Git operation for source id: " + id);
        ctx.logOutput("Repository URL: " + url);
        ctx.logOutput("Branch: " + branch);
        
        try {
            String actualTargetDirectory;
            String operation;
            
            // Generate organization-prefixed repository name for all operations
            String orgPrefixedRepoName = YamlHandler.createOrgPrefixedRepositoryName(url);
            
            // Scenario analysis and decision logic
            if (targetDirectory != null && !targetDirectory.trim().isEmpty()) {
                ctx.logOutput("Target path specified: " + targetDirectory);
                
                // Check if repository exists at the specified location using org-prefixed name
                String repositoryPath = new File(targetDirectory, orgPrefixedRepoName).getAbsolutePath();
                ctx.logOutput("Using org-prefixed repository name: " + orgPrefixedRepoName);
                ctx.logOutput("Checking for existing repository at: " + repositoryPath);
                
                if (GitOpsServiceHolder.getGitOpsService().isGitRepository(repositoryPath)) {
                    // Scenario 3: Target path exists with Git repository → Pull
                    ctx.logOutput("Scenario 3: Repository exists - performing pull operation");
                    // Pull runs inside the nested repository folder, while clone below is handed
                    // the parent target directory; cloneRepository decides the final folder and
                    // returns it.
                    actualTargetDirectory = repositoryPath;
                    operation = "pull";
                } else {
                    // Scenario 2: Target path exists but no Git repository → Clone at target path
                    ctx.logOutput("Scenario 2: Repository doesn't exist - performing clone operation");
                    // Passing the parent here, not repositoryPath, keeps clone and pull pointing
                    // at the same nested folder on the next run.
                    actualTargetDirectory = targetDirectory;
                    operation = "clone";
                }
            } else {
                // Scenario 1: No target path specified → Create temp directory and clone
                ctx.logOutput("Scenario 1: No target path specified - using temporary directory");
                
                // Sanitize the org-prefixed repository name for safe file system use
                String sanitizedRepoName = YamlHandler.sanitizeDirectoryName(orgPrefixedRepoName);
                
                // Create temporary directory using the sanitized repository name
                Path tempDir = Files.createTempDirectory("git_source_" + sanitizedRepoName + "_");
                // The temp directory is created fresh on every run, so this branch always clones
                // and never pulls.
                actualTargetDirectory = tempDir.toAbsolutePath().toString();
                ctx.logOutput("Using org-prefixed repository name: " + orgPrefixedRepoName);
                ctx.logOutput("Created temporary directory: " + actualTargetDirectory);
                operation = "clone";
            }
            
            ctx.logOutput("Operation: " + operation.toUpperCase());
            ctx.logOutput("Target directory: " + actualTargetDirectory);
            
            // Perform Git operation using GitOpsService
            String finalClonedDirectory;
            if ("clone".equals(operation)) {
                ctx.logOutput("Starting clone operation...");
                // The returned path, not actualTargetDirectory, is what gets logged and inspected
                // afterwards, because the clone may land in a subfolder.
                finalClonedDirectory = GitOpsServiceHolder.getGitOpsService().cloneRepository(gitSource, actualTargetDirectory);
                ctx.logOutput("Git repository cloned successfully to: " + finalClonedDirectory);
            } else if ("pull".equals(operation)) {
                ctx.logOutput("Starting pull operation...");
                finalClonedDirectory = GitOpsServiceHolder.getGitOpsService().pullRepository(
                    actualTargetDirectory,
                    extractCredentials(gitSource)
                );
                ctx.logOutput("Git repository updated successfully at: " + finalClonedDirectory);
            } else {
                // Only reachable if a new operation value is added above without a matching branch
                // here.
                throw new RuntimeException("Unknown operation: " + operation);
            }
            
            // Log repository information
            logRepositoryInfo(ctx, finalClonedDirectory, operation);
            
            // Success logging
            ctx.logOutput("Git " + operation + " operation completed successfully");
            return StepExitCode.SUCCESS;
            
        } catch (Exception exception) {
            // The cause's message is preferred because service calls often wrap the real Git
            // error; for a cause with no message this logs "null".
            String errorMessage = exception.getCause() != null
                    ? exception.getCause().getMessage()
                    : exception.getMessage();
            
            ctx.logError("Failed to perform Git operation: " + errorMessage, exception);
            ctx.logError("Source ID: " + id);
            ctx.logError("Repository URL: " + url);
            // Logs the configured target, which may be empty, rather than the resolved or
            // temporary directory.
            ctx.logError("Target directory: " + targetDirectory);
            
            // Failures are reported through the exit code rather than by rethrowing.
            return StepExitCode.FAIL;
        }
    }
    
    /**
     * Extract credentials from git source configuration item
     * 
     * @param gitSource XL Deploy configuration item
     * @return GitUserCredentials or null if not available
     */
    private GitUserCredentials extractCredentials(ConfigurationItem gitSource) {
        if (gitSource == null) {
            return null;
        }
        
        try {
            String username = gitSource.getProperty("username");
            String password = gitSource.getProperty("password");
            
            // Both values must be non-blank; a username alone gives no credentials.
            if (username != null && !username.trim().isEmpty() && 
                password != null && !password.trim().isEmpty()) {
                return new GitUserCredentials(username, password);
            }
        } catch (Exception e) {
            // Credentials not available
        }
        
        return null;
    }
    
    /**
     * Log detailed information about the cloned repository
     * 
     * @param ctx XL Deploy execution context
     * @param clonedDirectory Path to the cloned repository
     * @param operation Operation performed (clone/pull)
     */
    private void logRepositoryInfo(ExecutionContext ctx, String clonedDirectory, String operation) {
        try {
            // Extract folder name using DefaultGitOpsService method
            String actualFolderName = DefaultGitOpsService.extractFolderNameFromPath(clonedDirectory);
            ctx.logOutput("Repository folder name: " + actualFolderName);
            
            // Log directory contents if accessible
            File repoDir = new File(clonedDirectory);
            // A path that does not exist or is not a directory produces no log line at all.
            if (repoDir.exists() && repoDir.isDirectory()) {
                File[] files = repoDir.listFiles();
                if (files != null && files.length > 0) {
                    ctx.logOutput("Repository contains " + files.length + " items");
                } else {
                    ctx.logOutput("Repository appears to be empty");
                }
            }
        } catch (Exception e) {
            ctx.logOutput("Warning: Could not read repository information: " + e.getMessage());
        }
    }

}
