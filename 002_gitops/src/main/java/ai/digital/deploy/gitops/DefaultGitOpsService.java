package ai.digital.deploy.gitops;

import ai.digital.deploy.gitops.util.YamlHandler;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default JGit-based implementation of GitOpsService.
 */
public class DefaultGitOpsService implements GitOpsService {

    private static final Logger logger = LoggerFactory.getLogger(DefaultGitOpsService.class);

    /**
     * Creates Git credentials provider if credentials are provided
     * @param credentials User credentials (can be null)
     * @return CredentialsProvider for Git operations
     */
    private CredentialsProvider createCredentialsProvider(GitUserCredentials credentials) {
        if (credentials != null && credentials.hasCredentials()) {
            return new UsernamePasswordCredentialsProvider(credentials.getUsername(), credentials.getPassword());
        }
        return null;
    }

    /**
     * Test connection to Git source without cloning
     * @param url Git repository URL
     * @param branch Branch name
     * @param credentials Git credentials
     * @throws RuntimeException if connection test fails
     */
    @Override
    public void testConnection(String url, String branch, GitUserCredentials credentials) {
        logger.info("Testing Git connection to: {}", url);

        try {
            // Create credentials provider if credentials are provided
            CredentialsProvider credentialsProvider = createCredentialsProvider(credentials);

            // Check for empty repositories first
            Collection<Ref> refs;
            try {
                refs = listRemoteBranches(url, credentialsProvider);
            } catch (Exception listError) {
                // Wrap listing errors with context, keeping the original as cause
                throw new RuntimeException("Failed to list remote branches: " + listError.getMessage(), listError);
            }

            if (refs.isEmpty()) {
                throw new RuntimeException("No branches found in repository: " + url);
            }

            // Validate specific branch if provided
            validateBranchExists(branch, refs, url);

            logger.info("Git connection test successful. Repository has {} branches", refs.size());

        } catch (Exception e) {
            logger.error("Git connection test failed for URL: {}", url, e);
            // If it's already a RuntimeException from our code, re-throw it as-is
            // to preserve the original error message
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException("Failed to connect to Git repository: " + e.getMessage(), e);
        }

    }

    /**
     * Validate that a specific branch exists in the repository.
     */
    private void validateBranchExists(String branch, Collection<Ref> refs, String url) {
        if (branch != null && !branch.isEmpty() && !branch.equals("main") && !branch.equals("master")) {
            boolean branchExists = refs.stream()
                    .anyMatch(ref -> ref.getName().endsWith("/" + branch));
            if (!branchExists) {
                logger.error("Branch '{}' not found in repository. Available branches: {}", branch,
                        refs.stream().map(ref -> ref.getName()).toArray());
                throw new RuntimeException("Branch '" + branch + "' does not exist in repository: " + url);
            }
        }
    }

    /**
     * Clone Git repository to local directory.
     * Creates target directory if it doesn't exist.
     * Handles cases where target directory exists but is not empty.
     *
     * @param url Git repository URL
     * @param branch Branch name (can be null for default branch)
     * @param credentials Git user credentials for authentication (can be null)
     * @param targetDirectory Target directory for cloning
     * @return Path to the cloned repository
     * @throws RuntimeException if cloning fails
     */
    @Override
    public String cloneRepository(String url, String branch, GitUserCredentials credentials, String targetDirectory) {
        logger.info("Cloning Git repository from: {} to: {}", url, targetDirectory);
        
        try {
            // First test connection to ensure repository exists and is accessible
            testConnection(url, branch, credentials);

            // Create credentials provider if credentials are provided
            CredentialsProvider credentialsProvider = createCredentialsProvider(credentials);

            
            // Create org-prefixed directory name to avoid conflicts
            String orgPrefixedRepoName = YamlHandler.createOrgPrefixedRepositoryName(url);
            logger.debug("Using org-prefixed repository name: {}", orgPrefixedRepoName);
            
            // Handle directory creation - check if target directory exists and is not empty
            String finalTargetDirectory = createUniqueTargetDirectory(targetDirectory, orgPrefixedRepoName, url);
            File targetDir = new File(finalTargetDirectory);
            
            // Create target directory if it doesn't exist
            ensureDirectoryExists(targetDir);
            
            // Configure clone command
            CloneCommand cloneCommand = Git.cloneRepository()
                .setURI(url)
                .setDirectory(targetDir)
                .setCredentialsProvider(credentialsProvider);
            
            // Set branch if specified
            if (branch != null && !branch.isEmpty()) {
                cloneCommand.setBranch(branch);
                logger.debug("Cloning specific branch: {}", branch);
            }

            // Execute clone
            try (Git git = cloneCommand.call()) {
                logger.info("Git repository cloned successfully to: {}", finalTargetDirectory);
                
                // Log repository information
                String currentBranch = git.getRepository().getBranch();
                logger.info("Currently on branch: {}", currentBranch);
                
                // Log repository metadata
                File gitDir = git.getRepository().getDirectory();
                logger.debug("Git directory: {}", gitDir.getAbsolutePath());
                
                return finalTargetDirectory;
            }
            
        } catch (Exception e) {
            logger.error("Git clone failed for URL: {} to directory: {}", url, targetDirectory, e);
            throw new RuntimeException("Failed to clone Git repository: " + e.getMessage(), e);
        }
    }

    /**
     * Extracts the folder name from a cloned repository path.
     * The folder name is the last directory component of the path.
     * Uses File API for cross-platform compatibility.
     *
     * @param clonedPath The path to the cloned repository (e.g., "/temp/repos/repo_123456" or "C:\repos\repo_123456")
     * @return The folder name (e.g., "repo_123456"), or "unknown" if path is null, empty, or invalid
     */
    public static String extractFolderNameFromPath(String clonedPath) {
        if (clonedPath == null || clonedPath.trim().isEmpty()) {
            return "unknown";
        }
        
        try {
            // Use File API for cross-platform compatibility
            File clonedDir = new File(clonedPath);
            String folderName = clonedDir.getName();
            
            if (folderName == null || folderName.trim().isEmpty()) {
                return "unknown";
            }
            
            return folderName;
        } catch (Exception e) {
            // If File API fails, fall back to manual string parsing
            // Normalize path separators to forward slashes for consistent parsing
            String normalizedPath = clonedPath.replace('\\', '/');
            
            // Remove trailing slash if present
            if (normalizedPath.endsWith("/")) {
                normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
            }
            
            // Extract the last component after the final slash
            int lastSlash = normalizedPath.lastIndexOf('/');
            if (lastSlash >= 0 && lastSlash < normalizedPath.length() - 1) {
                return normalizedPath.substring(lastSlash + 1);
            }
            
            // If no slash found, return "unknown" (should not happen with valid paths)
            return "unknown";
        }
    }

    /**
     * Creates a unique target directory, handling cases where the target already exists and is not empty.
     * If the target directory exists and is not empty, creates a timestamp-based directory name.
     *
     * @param baseDirectory Base directory for cloning
     * @return Final target directory path
     */
    private String createUniqueTargetDirectory(String baseDirectory, String repoName, String repoUrl) {
        // Normalize the base path for cross-platform compatibility
        // Convert Windows absolute paths to relative paths on Unix systems
        File baseDir = normalizeBasePath(baseDirectory);

        // Create base directory if it doesn't exist
        if (!baseDir.exists()) {
            boolean created = baseDir.mkdirs();
            if (!created) {
                logger.warn("Failed to create base directory: {}", baseDirectory);
            }
        }
        
        File targetDir = new File(baseDir, repoName);
        
        // If directory doesn't exist, return it
        if (!targetDir.exists()) {
            return targetDir.getAbsolutePath();
        }
        
        // If directory exists and is empty, we can use it (git clone will handle it)
        if (targetDir.isDirectory() && targetDir.list() != null && targetDir.list().length == 0) {
            return targetDir.getAbsolutePath();
        }
        
        // Directory exists and is not empty, create timestamp-based directory name
        String timestamp = String.valueOf(System.currentTimeMillis());
        String timestampName = repoName + "_" + timestamp;
        File timestampDir = new File(baseDir, timestampName);
        
        logger.info("Directory {} exists and is not empty, using timestamp-based name: {}", repoName, timestampName);
        return timestampDir.getAbsolutePath();
    }


    
    /**
     * Clone Git repository using CI configuration item.
     *
     * @param gitSource GitSource CI containing repository details
     * @param targetDirectory Target directory for cloning
     * @return Path to the cloned repository
     * @throws RuntimeException if cloning fails
     */
    @Override
    public String cloneRepository(ConfigurationItem gitSource, String targetDirectory) {
        if (gitSource == null) {
            throw new IllegalArgumentException("Git source cannot be null");
        }
        
        String url = gitSource.getProperty("url");
        String branch = gitSource.getProperty("branch");
        
        // Extract credentials from the username and password properties of the GitSource
        GitUserCredentials credentials = null;
        try {
            String username = gitSource.getProperty("username");
            String password = gitSource.getProperty("password");
            if (username != null && !username.trim().isEmpty() && 
                password != null && !password.trim().isEmpty()) {
                credentials = new GitUserCredentials(username, password);
            }
        } catch (Exception e) {
            // If we can't extract credentials, use null (public repository)
            credentials = null;
        }
        
        return cloneRepository(url, branch, credentials, targetDirectory);
    }
    
    /**
     * Pull latest changes from Git repository at specified path.
     *
     * @param repositoryPath Path to the Git repository directory
     * @param credentials Git user credentials for authentication (can be null)
     * @return Path to the repository (same as input if successful)
     * @throws RuntimeException if pull operation fails
     */
    @Override
    public String pullRepository(String repositoryPath, GitUserCredentials credentials) {
        logger.info("Pulling Git repository at: {}", repositoryPath);
        
        try {
            // Validate repository directory
            validateRepositoryDirectory(repositoryPath);
            
            // Create credentials provider if credentials are provided
            CredentialsProvider credentialsProvider = createCredentialsProvider(credentials);
            
            // Execute pull operation
            try (Git git = Git.open(new File(repositoryPath))) {
                String currentBranch = git.getRepository().getBranch();
                logger.info("Pulling updates for branch: {}", currentBranch);
                
                // Configure and execute pull command
                PullCommand pullCommand = git.pull();
                if (credentialsProvider != null) {
                    pullCommand.setCredentialsProvider(credentialsProvider);
                }
                
                PullResult result = pullCommand.call();
                
                return handlePullResult(result, repositoryPath, git, credentialsProvider);
            }
            
        } catch (Exception e) {
            logger.error("Git pull failed for repository: {}", repositoryPath, e);
            throw new RuntimeException("Failed to pull Git repository: " + e.getMessage(), e);
        }
    }

    /**
     * Validates that the repository directory exists and is a Git repository.
     */
    private void validateRepositoryDirectory(String repositoryPath) {
        File repoDir = new File(repositoryPath);
        if (!repoDir.exists() || !repoDir.isDirectory()) {
            throw new RuntimeException("Repository directory does not exist: " + repositoryPath);
        }
        
        // Check if it's a Git repository
        if (!isGitRepository(repositoryPath)) {
            throw new RuntimeException("Directory is not a Git repository: " + repositoryPath);
        }
    }

    /**
     * Handles the result of a Git pull operation.
     * Attempts conflict resolution if merge conflicts are detected.
     * Returns the repository path on success, throws RuntimeException on failure.
     */
    private String handlePullResult(PullResult result, String repositoryPath, Git git, CredentialsProvider credentialsProvider) throws Exception {
        if (result.isSuccessful()) {
            logger.info("Git pull completed successfully for: {}", repositoryPath);
            
            // Log merge results if available
            if (result.getMergeResult() != null) {
                MergeResult mergeResult = result.getMergeResult();
                logger.info("Merge status: {}", mergeResult.getMergeStatus());
                
                if (mergeResult.getConflicts() != null && !mergeResult.getConflicts().isEmpty()) {
                    logger.warn("Pull successful but had conflicts that were auto-resolved: {}", 
                               mergeResult.getConflicts().keySet());
                }
            }
            
            return repositoryPath;
        } else {
            // Check if the failure is due to merge conflicts
            MergeResult mergeResult = result.getMergeResult();
            if (mergeResult != null) {
                MergeResult.MergeStatus mergeStatus = mergeResult.getMergeStatus();
                logger.error("Pull failed with merge status: {}", mergeStatus);
                
                if (mergeStatus == MergeResult.MergeStatus.CONFLICTING) {
                    // Attempt conflict resolution using "theirs" strategy (remote wins)
                    return handleMergeConflicts(git, repositoryPath, mergeResult, credentialsProvider);
                } else {
                    String errorMsg = "Git pull failed due to merge issues: " + mergeStatus;
                    logger.error(errorMsg);
                    throw new RuntimeException(errorMsg);
                }
            } else {
                String errorMsg = "Git pull failed: " + result.toString();
                logger.error(errorMsg);
                throw new RuntimeException(errorMsg);
            }
        }
    }

    /**
     * Determines the repository path for the given URL.
     * This is used for lookup operations before actual Git operations.
     */
    @Override
    public String determineRepositoryPath(String url, String targetDirectory) {
        String orgPrefixedRepoName = YamlHandler.createOrgPrefixedRepositoryName(url);
        return new File(normalizeBasePath(targetDirectory), orgPrefixedRepoName).getAbsolutePath();
    }

    /**
     * Checks if a directory contains a Git repository.
     */
    @Override
    public boolean isGitRepository(String directoryPath) {
        try {
            File repoDir = new File(directoryPath);
            if (!repoDir.exists() || !repoDir.isDirectory()) {
                return false;
            }
            
            // Check for .git directory
            File gitDir = new File(repoDir, ".git");
            return gitDir.exists() && gitDir.isDirectory();
            
        } catch (Exception e) {
            logger.debug("Error checking if directory is Git repository: {}", directoryPath, e);
            return false;
        }
    }

    /**
     * Handles merge conflicts during Git pull operations.
     * Uses "theirs" strategy to resolve conflicts by accepting remote changes.
     * 
     * @param git The Git instance
     * @param repositoryPath Path to the repository
     * @param mergeResult The merge result containing conflicts
     * @param credentials Credentials provider for authentication
     * @return Repository path if conflicts were resolved successfully
     * @throws RuntimeException if conflicts cannot be resolved
     */
    private String handleMergeConflicts(Git git, String repositoryPath, MergeResult mergeResult, CredentialsProvider credentials) {
        logger.warn("Merge conflicts detected during pull operation");
        
        try {
            // Log conflict details
            if (mergeResult.getConflicts() != null) {
                logger.warn("Conflicted files:");
                mergeResult.getConflicts().keySet().forEach(file -> 
                    logger.warn("  - {}", file));
            }
            
            // Check repository status
            Status status = git.status().call();
            if (status.hasUncommittedChanges()) {
                logger.warn("Repository has uncommitted changes:");
                status.getConflicting().forEach(file -> 
                    logger.warn("  CONFLICTING: {}", file));
                status.getModified().forEach(file -> 
                    logger.warn("  MODIFIED: {}", file));
                status.getAdded().forEach(file -> 
                    logger.warn("  ADDED: {}", file));
            }
            
            // Attempt conflict resolution with "theirs" strategy
            logger.info("Attempting conflict resolution using 'theirs' strategy (remote wins)");
            
            // Reset to HEAD to clean up the merge state
            git.reset()
               .setMode(ResetCommand.ResetType.HARD)
               .setRef("HEAD")
               .call();
            
            logger.info("Reset to HEAD completed");
            
            // Retry pull with "theirs" strategy
            PullCommand retryPull = git.pull()
                .setStrategy(MergeStrategy.THEIRS);
            
            if (credentials != null) {
                retryPull.setCredentialsProvider(credentials);
            }
            
            PullResult retryResult = retryPull.call();
            
            if (retryResult.isSuccessful()) {
                logger.info("Merge conflicts resolved using 'theirs' strategy");
                logger.warn("Local changes were overwritten by remote changes");
                return repositoryPath;
            } else {
                // If "theirs" strategy also fails, try hard reset to remote
                logger.warn("'Theirs' strategy failed, attempting hard reset to remote");
                return performHardResetToRemote(git, repositoryPath, credentials);
            }
            
        } catch (Exception e) {
            logger.error("Failed to handle merge conflicts", e);
            // Fail with guidance for resolving the conflicts manually
            return handleConflictResolutionFailure(repositoryPath, e);
        }
    }

    /**
     * Performs a hard reset to match the remote repository state.
     * This will discard all local changes.
     */
    private String performHardResetToRemote(Git git, String repositoryPath, CredentialsProvider credentials) {
        try {
            logger.warn("Performing hard reset to remote HEAD - all local changes will be lost");
            
            // Fetch latest from remote
            if (credentials != null) {
                git.fetch().setCredentialsProvider(credentials).call();
            } else {
                git.fetch().call();
            }
            
            // Get the current branch
            String currentBranch = git.getRepository().getBranch();
            String remoteBranch = "origin/" + currentBranch;
            
            // Hard reset to remote branch
            git.reset()
               .setMode(ResetCommand.ResetType.HARD)
               .setRef(remoteBranch)
               .call();
            
            logger.info("Hard reset to {} completed", remoteBranch);
            logger.warn("All local changes and commits were discarded");
            
            return repositoryPath;
            
        } catch (Exception e) {
            logger.error("Hard reset to remote failed", e);
            throw new RuntimeException("Unable to resolve merge conflicts: " + e.getMessage(), e);
        }
    }

    /**
     * Handles conflict resolution failure by providing clear guidance to users.
     */
    private String handleConflictResolutionFailure(String repositoryPath, Exception originalException) {
        String errorMessage = String.format(
            "Merge conflict resolution failed for repository: %s\n" +
            "Manual intervention required:\n" +
            "1. Navigate to: %s\n" +
            "2. Resolve conflicts manually using: git status, git add, git commit\n" +
            "3. Or reset repository: git reset --hard origin/<branch>\n" +
            "Original error: %s",
            repositoryPath, repositoryPath, originalException.getMessage()
        );

        logger.error(errorMessage);
        throw new RuntimeException(errorMessage, originalException);
    }

    /**
     * Lists remote branches for a Git repository.
     *
     * @param url Repository URL
     * @param credentialsProvider Credentials provider for authentication
     * @return Collection of remote branch references
     * @throws Exception if listing fails
     */
    private Collection<Ref> listRemoteBranches(String url, CredentialsProvider credentialsProvider) throws Exception {
        return Git.lsRemoteRepository()
                .setRemote(url)
                .setCredentialsProvider(credentialsProvider)
                .setHeads(true)
                .call();
    }
    
    /**
     * Normalize base path for cross-platform compatibility.
     * Converts Windows absolute paths to relative paths on Unix systems to avoid path duplication.
     * 
     * @param baseDirectory The base directory path (may include Windows paths like C:\...)
     * @return Normalized File object suitable for the current platform
     */
    private File normalizeBasePath(String baseDirectory) {
        File basePath = new File(baseDirectory);
        
        // On Unix systems, if the path starts with a Windows drive letter (e.g., C:\...)
        // convert it to a relative path to avoid creating duplicate directory structures
        if (File.separatorChar == '/' && isWindowsAbsolutePath(baseDirectory)) {
            logger.warn("Detected Windows absolute path '{}' on Unix system. Treating as relative path.", baseDirectory);
            
            // Extract the path part after the drive letter and colon
            // Example: "C:\Temp\repository" -> "Temp\repository" -> "Temp/repository"
            String relativePath = baseDirectory.replaceFirst("^[A-Za-z]:[/\\\\]", "")
                                              .replace('\\', '/');
            basePath = new File(relativePath);
            logger.info("Normalized Windows path to relative path: {}", basePath.getAbsolutePath());
        }
        
        return basePath;
    }
    
    /**
     * Check if a path string represents a Windows absolute path.
     * 
     * @param path The path string to check
     * @return true if the path appears to be a Windows absolute path (e.g., C:\..., D:\...)
     */
    private boolean isWindowsAbsolutePath(String path) {
        if (path == null || path.length() < 3) {
            return false;
        }
        // Check for pattern: letter followed by colon followed by backslash or forward slash
        // Examples: C:\, D:/, E:\
        return path.matches("^[A-Za-z]:[/\\\\].*");
    }
    
    /**
     * Utility method to ensure a directory exists, creating it if necessary.
     *
     * @param directory The directory path to ensure exists
     * @throws RuntimeException if directory creation fails
     */
    private void ensureDirectoryExists(Path directory) {
        try {
            if (!Files.exists(directory)) {
                Files.createDirectories(directory);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to create directory: " + directory, e);
        }
    }
    
    /**
     * Utility method to ensure a directory exists, creating it if necessary.
     *
     * @param directory The directory to ensure exists
     * @throws RuntimeException if directory creation fails
     */
    private void ensureDirectoryExists(File directory) {
        if (!directory.exists()) {
            boolean created = directory.mkdirs();
            if (!created) {
                throw new RuntimeException("Failed to create target directory: " + directory.getAbsolutePath());
            }
            logger.debug("Created target directory: {}", directory.getAbsolutePath());
        }
    }
}
