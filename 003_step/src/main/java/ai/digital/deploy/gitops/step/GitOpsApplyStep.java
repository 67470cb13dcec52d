package ai.digital.deploy.gitops.step;

import ai.digital.deploy.gitops.service.GitOpsServiceHolder;
import ai.digital.deploy.gitops.util.YamlHandler;

import com.torrotro.deployit.engine.api.XLDAsCodeService;
import com.torrotro.deployit.engine.api.dto.XLDAsCodeResult;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.rules.StepMetadata;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlplatform.satellite.Satellite;
import com.torrotro.xlplatform.satellite.SatelliteAware;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Step to scan repository paths, read YAML files and apply them through XLDAsCodeService
 *
 * It performs the following operations:
 * 1. Takes the repository path (output from gitClone operation)
 * 2. Validates the path exists, locating the cloned repository if needed
 * 3. Scans the repository for YAML files
 * 4. Reads content from valid YAML files
 * 5. Applies the content through XLDAsCodeService or the GitOps service adapter
 *
 * The step provides detailed logging for both success and failure scenarios,
 * continues processing even if some files fail, and returns SUCCESS if at least
 * one file is successfully applied.
 */
@StepMetadata(name = "xldAsCodeApply")
public class GitOpsApplyStep implements SatelliteAware {
    
    private static final Logger logger = LoggerFactory.getLogger(GitOpsApplyStep.class);
    
    private ConfigurationItem gitSource;
    private String repositoryPath;
    
    /**
     * Default constructor for XL Deploy framework
     */
    public GitOpsApplyStep() {
    }
    
    public GitOpsApplyStep(ConfigurationItem gitSource, String repositoryPath) {
        this.gitSource = gitSource;
        this.repositoryPath = repositoryPath;
    }

    @Override
    public String getDescription() {
        return "Apply YAML files through XLDAsCodeService";
    }

    @Override
    public int getOrder() {
        return 60; // Run after GitCloneStep (order 50)
    }

    @Override
    public Satellite getSatellite() {
        // No satellite: the step runs on the main XL Deploy server
        return null;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        ctx.logOutput("Starting apply operation");
        ctx.logOutput("Repository path: " + repositoryPath);
        
        try {
            // Step 1: Validate repository path
            if (!validateRepositoryPath(ctx)) {
                // A missing repository ends the step as SUCCESS, not FAIL, so a clone that
                // produced nothing does not fail the deployment here.
                return StepExitCode.SUCCESS;
            }
            
            // Step 2: Scan repository and read YAML files
            ctx.logOutput("Scanning and reading YAML files...");
            List<YamlHandler.YamlContent> yamlContents = YamlHandler.scanAndReadYamlFiles(repositoryPath);
            
            if (yamlContents.isEmpty()) {
                ctx.logOutput("No YAML files found in repository");
                return StepExitCode.SUCCESS;
            }
            
            // Filter successful readings
            List<YamlHandler.YamlContent> validContents = yamlContents.stream()
                .filter(YamlHandler.YamlContent::isSuccess)
                .toList();
            
            ctx.logOutput("Found " + validContents.size() + " valid YAML files to process");
            
            if (validContents.isEmpty()) {
                ctx.logOutput("No valid YAML content to process");
                return StepExitCode.SUCCESS;
            }
            
            // Step 3: Sort YAML files by processing order priority
            List<YamlHandler.YamlContent> sortedContents = sortYamlFilesByProcessingOrder(validContents);
            ctx.logOutput("Processing " + sortedContents.size() + " YAML files...");
            
            // Step 4: Process each YAML file through XLDAsCodeService
            int successCount = 0;
            int failureCount = 0;
            
            // Get the XLDAsCodeService - handle both embedded and remote scenarios
            XLDAsCodeService xldAsCodeService = getXLDAsCodeService();
            // Exactly one of xldAsCodeService and adapter is used for the whole loop; the adapter
            // is fetched only when the direct service is unavailable.
            GitOpsServiceHolder.GitOpsServiceAdapter adapter = null;
            
            if (xldAsCodeService == null) {
                // For remote external worker, try using the adapter approach
                ctx.logOutput("External worker mode - using adapter approach");
                adapter = GitOpsServiceHolder.getGitOpsService();
            }
            
            for (YamlHandler.YamlContent yamlContent : sortedContents) {
                // Get relative path starting from Organization name for display
                String relativePath = YamlHandler.getRelativePathForDisplay(repositoryPath, yamlContent.getFilePath());
                
                try {
                    // Skip empty files
                    if (yamlContent.getContent().trim().isEmpty()) {
                        ctx.logOutput("  Skipped (empty file): " + relativePath);
                        continue;
                    }
                    
                    // Apply through XLDAsCodeService when available, otherwise through the adapter
                    XLDAsCodeResult result;
                    if (xldAsCodeService != null) {
                        // Direct service call for embedded worker
                        result = xldAsCodeService.apply(yamlContent.getContent());
                    } else {
                        // Use adapter for external worker
                        result = adapter.apply(yamlContent.getContent());
                    }
                    
                    if (result.isSuccess()) {
                        ctx.logOutput("Success: " + relativePath);
                        // Log any detailed message from the result
                        if (result.getMessage() != null) {
                            ctx.logOutput("    " + result.getMessage());
                        }
                        successCount++;
                    } else {
                        ctx.logOutput("Failed: " + relativePath);
                        // Log the error details
                        ctx.logOutput("Reason: " + result.getMessage());
                        if (result.getError() != null) {
                            ctx.logError("Error Details: " + result.getError());
                        }
                        failureCount++;
                    }
                    
                } catch (Exception e) {
                    // One file's exception does not stop the rest; later files are still applied.
                    ctx.logOutput("Exception: " + relativePath + " - " + e.getMessage());
                    logger.error("Exception processing YAML file: {}", yamlContent.getFilePath(), e);
                    failureCount++;
                }
            }
            
            // Step 5: Log final summary
            ctx.logOutput("Processing complete: " + successCount + " successful, " + failureCount + " failed");
            
            // Return SUCCESS if at least one file was successfully applied
            return successCount > 0 ? StepExitCode.SUCCESS : StepExitCode.FAIL;
            
        } catch (Exception e) {
            ctx.logError("Error during apply operation: " + e.getMessage());
            logger.error("Error in GitOpsApplyStep", e);
            return StepExitCode.FAIL;
        }
    }
    
    /**
     * Validate repository path exists, handling scenarios where path might be empty or incorrect
     * 
     * @param ctx Execution context
     * @return true if path is valid, false otherwise
     */
    private boolean validateRepositoryPath(ExecutionContext ctx) {
        // Handle scenario where repositoryPath might be empty or null
        if (repositoryPath == null || repositoryPath.trim().isEmpty()) {
            ctx.logOutput("Repository path is not specified - will attempt to find cloned repository");
            // This field is overwritten, so the relative display paths later are computed against
            // the located path.
            repositoryPath = findActualRepositoryPath(ctx);
            if (repositoryPath == null) {
                ctx.logOutput("Could not locate cloned repository");
                return false;
            }
        }
        
        File repoDir = new File(repositoryPath);
        
        if (!repoDir.exists()) {
            ctx.logOutput("Repository path does not exist: " + repositoryPath);
            
            // Try to find the repository using git source information
            String actualPath = findActualRepositoryPath(ctx);
            if (actualPath == null) {
                return false;
            }
            
            ctx.logOutput("Found actual repository at: " + actualPath);
            repositoryPath = actualPath;
            repoDir = new File(repositoryPath);
        }
        
        if (!repoDir.isDirectory()) {
            ctx.logOutput("Repository path is not a directory: " + repositoryPath);
            return false;
        }
        
        ctx.logOutput("Repository path validated: " + repositoryPath);
        return true;
    }
    
    /**
     * Find the actual repository path when the provided path is empty or incorrect
     */
    private String findActualRepositoryPath(ExecutionContext ctx) {
        if (gitSource == null) {
            return null;
        }
        
        try {
            // First try the organization-prefixed path calculated from git source
            String targetPath = gitSource.getProperty("targetPath");
            // Uses the source's targetPath property, which can differ from the path this step was
            // constructed with. Without one the clone went to a temporary directory, searched below.
            String calculatedPath = targetPath == null ? null : GitOpsServiceHolder.getGitOpsService().determineRepositoryPath(
                gitSource.getProperty("url"), targetPath);
            
            if (calculatedPath != null && isValidGitRepository(calculatedPath)) {
                ctx.logOutput("Found repository at calculated path: " + calculatedPath);
                return calculatedPath;
            }
            
            // If calculated path doesn't work, search for any git_source_* directories in temp
            return searchInTempDirectories(ctx);
            
        } catch (Exception e) {
            ctx.logOutput("Error while determining repository path: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Search for Git repositories in temporary directories
     * This handles cases where the repository was cloned via org-prefixed temp directories
     */
    private String searchInTempDirectories(ExecutionContext ctx) {
        try {
            String tempDir = System.getProperty("java.io.tmpdir");
            File tempDirectory = new File(tempDir);
            
            if (!tempDirectory.exists() || !tempDirectory.isDirectory()) {
                return null;
            }
            
            // Look for directories that start with "git_source_" and are a clone of this step's git
            // source, or hold one a level down, where the service clones into <target>/<repo>
            File[] tempDirs = tempDirectory.listFiles(file ->
                file.isDirectory() &&
                file.getName().startsWith("git_source_")
            );
            tempDirs = Arrays.stream(tempDirs == null ? new File[0] : tempDirs)
                .flatMap(dir -> isCloneOfGitSource(dir) ? Stream.of(dir)
                    : Stream.of(dir.listFiles(this::isCloneOfGitSource)))
                .toArray(File[]::new);
            
            if (tempDirs != null && tempDirs.length > 0) {
                // Return the most recently modified directory
                File mostRecent = tempDirs[0];
                for (File dir : tempDirs) {
                    if (dir.lastModified() > mostRecent.lastModified()) {
                        mostRecent = dir;
                    }
                }
                
                ctx.logOutput("Found Git repository in temp directory: " + mostRecent.getAbsolutePath());
                return mostRecent.getAbsolutePath();
            }
            
        } catch (Exception e) {
            ctx.logOutput("Error searching temp directories: " + e.getMessage());
        }
        
        return null;
    }
    
    /**
     * Checks if a directory is a Git repository cloned from this step's git source
     */
    private boolean isCloneOfGitSource(File dir) {
        try (Git git = Git.open(dir)) {
            return ((String) gitSource.getProperty("url"))
                .equals(git.getRepository().getConfig().getString("remote", "origin", "url"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check if a directory is a valid Git repository
     */
    private boolean isValidGitRepository(String path) {
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        
        try {
            File dir = new File(path);
            if (!dir.exists() || !dir.isDirectory()) {
                return false;
            }
            
            // Check for .git directory
            File gitDir = new File(dir, ".git");
            // Only a .git directory counts; a .git file, as in worktrees or submodules, is not
            // recognised.
            return gitDir.exists() && gitDir.isDirectory();
            
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Get the XLDAsCodeService, handling both embedded and remote scenarios
     *
     * @return XLDAsCodeService instance or null if not available or only a proxy
     */
    private XLDAsCodeService getXLDAsCodeService() {
        try {
            XLDAsCodeService service = GitOpsServiceHolder.getService();
            
            if (service == null) {
                return null;
            }
            
            // Check if this is actually a proxy object
            String className = service.getClass().getName();
            // Detection is by class name only: JDK dynamic proxies are named with "$Proxy" or live
            // in "jdk.proxy" packages. Any other proxy style is used directly.
            if (className.contains("$Proxy") || className.contains("jdk.proxy")) {
                // This is a proxy (likely for external worker), return null to use adapter
                return null;
            }
            
            return service;
            
        } catch (Exception e) {
            // Service not available - this is normal for external worker
            logger.debug("ServiceHolder not available: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Sort YAML files by processing priority order
     *
     * Processing order (1-based indexing):
     * 1. Dictionaries (type: udm.Dictionary)
     * 2. /infrastructure/ or kind: infrastructure
     * 3. /environments/ or kind: environments
     * 4. /applications/ or kind: applications
     * 5. All other files (lowest priority)
     *
     * Files with the same priority are sorted by file path.
     *
     * @param yamlContents List of YAML content to sort
     * @return Sorted list with highest priority files first
     */
    private List<YamlHandler.YamlContent> sortYamlFilesByProcessingOrder(List<YamlHandler.YamlContent> yamlContents) {
        return yamlContents.stream()
            .sorted((a, b) -> {
                // The priority is recomputed on every comparison, lowercasing the full file
                // content each time.
                int orderA = getProcessingOrder(a);
                int orderB = getProcessingOrder(b);

                // If same order, maintain alphabetical sequence for consistency
                if (orderA == orderB) {
                    // The path tiebreak makes the order deterministic within a priority, for
                    // example a/x.yaml before b/x.yaml.
                    return a.getFilePath().compareTo(b.getFilePath());
                }

                return Integer.compare(orderA, orderB);
            })
            .toList();
    }
    
    /**
     * Get processing order priority for a YAML file based on content and path pattern
     *
     * - Files with type: udm.Dictionary get priority 1 (dictionaries)
     * - Files in /infrastructure/ or with kind: infrastructure get priority 2
     * - Files in /environments/ or with kind: environments get priority 3
     * - Files in /applications/ or with kind: applications get priority 4
     * - All other files get lowest priority (5)
     *
     * @param yamlContent YAML content to analyze
     * @return Processing order (1 = highest priority, 5 = lowest priority)
     */
    private int getProcessingOrder(YamlHandler.YamlContent yamlContent) {
        // Lowercasing and forward slashes let Windows paths and mixed-case folders match the
        // directory patterns.
        String filePath = yamlContent.getFilePath().toLowerCase().replace('\\', '/');
        String content = yamlContent.getContent().toLowerCase();

        // Priority 1: Dictionary files (type: udm.Dictionary)
        if (content.contains("type: udm.dictionary")) {
            return 1;
        }

        // Priority 2: Infrastructure files (in /infrastructure/ directory OR kind: infrastructure)
        if (filePath.contains("/infrastructure/") || content.contains("kind: infrastructure")) {
            return 2;
        }

        // Priority 3: Environment files (in /environments/ directory OR kind: environments)
        if (filePath.contains("/environments/") || content.contains("kind: environments")) {
            return 3;
        }

        // Priority 4: Application files (in /applications/ directory OR kind: applications)
        if (filePath.contains("/applications/") || content.contains("kind: applications")) {
            return 4;
        }

        // All other files get the lowest priority (5)
        return 5;
    }
}
