/*
 * Applies each successfully read YAML file of a cloned repository through XLDAsCodeService, or
 * through the GitOpsServiceHolder adapter when no usable service is found. execute runs the work
 * inside a GitOps authentication context that is left in finally. doExecute first resolves
 * repositoryPath. If needed, it searches work/git_repos under the JVM working directory for a
 * clone whose origin URL equals the gitSource "url" property. It then scans the YAML files with
 * YamlHandler, drops entries that failed to read, sorts the rest by a rank based on content and
 * path, and applies them one by one. A failing file is counted without aborting the loop, and the
 * step succeeds when at least one file applied.
 */
package ai.digital.deploy.gitops.step;

import ai.digital.deploy.gitops.service.GitOpsServiceHolder;
import ai.digital.deploy.gitops.util.YamlHandler;

import com.torrotro.deployit.engine.api.XLDAsCodeService;
import com.torrotro.deployit.engine.api.dto.XLDAsCodeResult;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.rules.StepMetadata;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.taskexecution.security.GitOpsAuthenticationContext;
import com.torrotro.xlplatform.satellite.Satellite;
import com.torrotro.xlplatform.satellite.SatelliteAware;

import java.io.File;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Step for applying YAML files through XLDAsCodeService
 * <p>
 * Applies every parseable YAML file in the repository, in dependency order, through
 * XLDAsCodeService or the adapter.
 */
@StepMetadata(name = "xldAsCodeApply")
public class GitOpsApplyStep implements SatelliteAware {

    private static final Logger logger = LoggerFactory.getLogger(GitOpsApplyStep.class);
    /**
     * gitSource is used only to match clones by its "url" property. repositoryPath is overwritten
     * by validateRepositoryPath with any path it discovers, so later executions on the same
     * instance start from that path.
     */
    private ConfigurationItem gitSource;
    private String repositoryPath;

    /** Default constructor */
    public GitOpsApplyStep() {
    }


    /** Constructor for creating GitOpsApplyStep with dependencies.
     * @param gitSource The gitSource
     * @param repositoryPath The repositoryPath of gitSource */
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
        return 60;
    }

    @Override
    public Satellite getSatellite() {
        return null;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        try {
            // Same pattern as the other GitOps steps: the context is always exited, whether
            // doExecute returns or throws.
            GitOpsAuthenticationContext.enterGitOpsContext();
            return doExecute(ctx);
        } finally {
            GitOpsAuthenticationContext.exitGitOpsContext();
        }
    }

    /**
     * Internal execute method with GitOps authentication already established.
     * 
     * @param ctx The execution context
     * @return StepExitCode indicating success or failure
     */
    private StepExitCode doExecute(ExecutionContext ctx) throws Exception {
        ctx.logOutput("Starting apply operation");
        ctx.logOutput("Repository path: " + repositoryPath);

        try {
            // A repository that cannot be resolved is logged and reported as SUCCESS, so a missing
            // clone does not fail the task.
            if (!validateRepositoryPath(ctx)) {
                return StepExitCode.SUCCESS;
            }

            ctx.logOutput("Scanning and reading YAML files...");
            List<YamlHandler.YamlContent> yamlContents =
                YamlHandler.scanAndReadYamlFiles(repositoryPath);

            if (yamlContents.isEmpty()) {
                ctx.logOutput("No YAML files found in repository");
                return StepExitCode.SUCCESS;
            }

            // Entries whose read failed are dropped here without a message of their own; they show
            // only as a lower count in the next log line.
            List<YamlHandler.YamlContent> validContents = yamlContents.stream()
                .filter(YamlHandler.YamlContent::isSuccess)
                .toList();

            ctx.logOutput("Found " + validContents.size() + " valid YAML files to process");

            if (validContents.isEmpty()) {
                ctx.logOutput("No valid YAML content to process");
                return StepExitCode.SUCCESS;
            }

            // Sorting happens before apply so that lower-ranked files, such as dictionaries, are
            // applied before the files that come after them in rank.
            List<YamlHandler.YamlContent> sortedContents = sortYamlFilesByProcessingOrder(validContents);
            ctx.logOutput("Processing " + sortedContents.size() + " YAML files...");

            int successCount = 0;
            int failureCount = 0;

            // A null here selects the adapter path for the whole loop; a proxied service also
            // comes back as null.
            XLDAsCodeService xldAsCodeService = getXLDAsCodeService();
            GitOpsServiceHolder.GitOpsServiceAdapter adapter = null;

            if (xldAsCodeService == null) {
                ctx.logOutput("External worker mode - using adapter approach");
                adapter = GitOpsServiceHolder.getGitOpsService();
            }

            for (YamlHandler.YamlContent yamlContent : sortedContents) {
                String relativePath = YamlHandler.getRelativePathForDisplay(repositoryPath, yamlContent.getFilePath());

                try {
                    // A whitespace-only file is skipped and counts as neither a success nor a
                    // failure.
                    if (yamlContent.getContent().trim().isEmpty()) {
                        ctx.logOutput("  Skipped (empty file): " + relativePath);
                        continue;
                    }

                    // The adapter is non-null exactly when the service is null, because both were
                    // chosen together above.
                    XLDAsCodeResult result = (xldAsCodeService != null)
                        ? xldAsCodeService.apply(yamlContent.getContent())
                        : adapter.apply(yamlContent.getContent());

                    if (result.isSuccess()) {
                        ctx.logOutput("Success: " + relativePath);
                        if (result.getMessage() != null) {
                            ctx.logOutput("    " + result.getMessage());
                        }
                        successCount++;
                    } else {
                        ctx.logOutput("Failed: " + relativePath);
                        ctx.logOutput("Reason: " + result.getMessage());
                        if (result.getError() != null) {
                            ctx.logError("Error Details: " + result.getError());
                        }
                        failureCount++;
                    }

                } catch (Exception e) {
                    // An exception on one file counts as a failure and the loop moves on. The task
                    // log gets only the message, while the stack trace goes to the class logger.
                    ctx.logOutput("Exception: " + relativePath + " - " + e.getMessage());
                    logger.error("Exception processing YAML file: {}", yamlContent.getFilePath(), e);
                    failureCount++;
                }
            }

            ctx.logOutput("Processing complete: " + successCount + " successful, " + failureCount + " failed");
            // Example: 3 successes and 5 failures give SUCCESS. 0 successes, including the case
            // where every file was skipped as empty, gives FAIL.
            return (successCount > 0) ? StepExitCode.SUCCESS : StepExitCode.FAIL;

        } catch (Exception e) {
            ctx.logError("Error during apply operation: " + e.getMessage());
            logger.error("Error in GitOpsApplyStep", e);
            return StepExitCode.FAIL;
        }
    }

    /**
     * Validates and resolves the repository path
     */
    private boolean validateRepositoryPath(ExecutionContext ctx) {
        // A null or blank path triggers the search. With the default constructor gitSource is also
        // null, so the search returns null and the step ends without applying anything.
        if (repositoryPath == null || repositoryPath.trim().isEmpty()) {
            ctx.logOutput("Repository path is not specified - will attempt to find cloned repository");
            repositoryPath = findActualRepositoryPath(ctx);
            if (repositoryPath == null) {
                ctx.logOutput("Could not locate cloned repository");
                return false;
            }
        }

        File repoDir = new File(repositoryPath);
        // A configured path that no longer exists is replaced by the search result, and that
        // result is then checked as a directory.
        if (!repoDir.exists()) {
            ctx.logOutput("Repository path does not exist: " + repositoryPath);
            String actualPath = findActualRepositoryPath(ctx);
            if (actualPath == null) {
                return false;
            }
            ctx.logOutput("Found actual repository at: " + actualPath);
            repositoryPath = actualPath;
            repoDir = new File(repositoryPath);
        }

        // A path that exists but is a regular file fails validation, and the step still returns
        // SUCCESS.
        if (!repoDir.isDirectory()) {
            ctx.logOutput("Repository path is not a directory: " + repositoryPath);
            return false;
        }

        ctx.logOutput("Repository path validated: " + repositoryPath);
        return true;
    }

    /**
     * Finds the actual cloned repository path by looking for Git repositories in the work/git_repos directory
     */
    private String findActualRepositoryPath(ExecutionContext ctx) {
        // Without gitSource there is no URL to compare against, so no clone can be matched.
        if (gitSource == null) {
            return null;
        }

        try {
            return searchInGitReposDirectory(ctx);
        } catch (Exception e) {
            ctx.logOutput("Error while determining repository path: " + e.getMessage());
            return null;
        }
    }

    /**
     * Searches for Git repositories in the work/git_repos directory under the working directory
     */
    private String searchInGitReposDirectory(ExecutionContext ctx) {
        try {
            // user.dir is the JVM working directory, so the search root is
            // <user.dir>/work/git_repos.
            String serverHome = System.getProperty("user.dir");
            File gitReposDir = new File(serverHome, "work" + File.separator + "git_repos");
            
            if (!gitReposDir.exists() || !gitReposDir.isDirectory()) {
                ctx.logOutput("Git repos directory not found: " + gitReposDir.getAbsolutePath());
                return null;
            }
            
            ctx.logOutput("Searching for Git repositories in: " + gitReposDir.getAbsolutePath());
            
            // Only workspaces that are or hold a clone of this step's git source are candidates
            File[] repoDirs = gitReposDir.listFiles(dir -> dir.isDirectory()
                && (isCloneOfGitSource(dir) || dir.listFiles(this::isCloneOfGitSource).length > 0));
            if (repoDirs == null || repoDirs.length == 0) {
                ctx.logOutput("No directories found in git_repos");
                return null;
            }
            
            ctx.logOutput("Found " + repoDirs.length + " directories in git_repos");
            
            // Find the most recently modified repository directory
            File mostRecent = repoDirs[0];
            for (File dir : repoDirs) {
                if (dir.lastModified() > mostRecent.lastModified()) {
                    mostRecent = dir;
                }
            }
            
            ctx.logOutput("Most recent repository directory: " + mostRecent.getAbsolutePath());
            
            // Check if this directory itself is a Git repository
            if (isCloneOfGitSource(mostRecent)) {
                ctx.logOutput("Found Git repository at: " + mostRecent.getAbsolutePath());
                return mostRecent.getAbsolutePath();
            }
            
            // If not, check subdirectories
            File[] subdirs = mostRecent.listFiles(File::isDirectory);
            if (subdirs != null && subdirs.length > 0) {
                for (File subdir : subdirs) {
                    if (isCloneOfGitSource(subdir)) {
                        ctx.logOutput("Found Git repository at: " + subdir.getAbsolutePath());
                        return subdir.getAbsolutePath();
                    }
                }
            }
            
            ctx.logOutput("No valid Git repository found in: " + mostRecent.getAbsolutePath());
            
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
     * Checks if a directory is a valid Git repository
     */
    private boolean isValidGitRepository(String path) {
        // Checks only that a .git directory exists; unlike isCloneOfGitSource it does not look at
        // the remote URL.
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
            return gitDir.exists() && gitDir.isDirectory();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gets the XLDAsCodeService instance using GitOpsServiceHolder
     */
    private XLDAsCodeService getXLDAsCodeService() {
        try {
            XLDAsCodeService service = GitOpsServiceHolder.getService();
            if (service == null) {
                return null;
            }

            // A dynamic proxy is treated as not available
            String className = service.getClass().getName();
            // Class names containing "$Proxy" or "jdk.proxy" are typical of JDK dynamic proxies.
            // Such a service is handled like a null service or a lookup exception, which sends
            // doExecute to the adapter.
            if (className.contains("$Proxy") || className.contains("jdk.proxy")) {
                return null;
            }

            return service;
        } catch (Exception e) {
            logger.debug("ServiceHolder not available: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Sort YAML files by their processing order to ensure proper dependency handling
     */
    private List<YamlHandler.YamlContent> sortYamlFilesByProcessingOrder(List<YamlHandler.YamlContent> yamlContents) {
        // Sorts by rank ascending, with the file path string as a tiebreak, so the order is
        // deterministic for a given set of files.
        return yamlContents.stream()
            .sorted((a, b) -> {
                int orderA = getProcessingOrder(a);
                int orderB = getProcessingOrder(b);

                if (orderA != orderB) {
                    return Integer.compare(orderA, orderB);
                }

                return a.getFilePath().compareTo(b.getFilePath());
            })
            .toList();
    }

    /**
     * Determine processing order based on file path and content
     */
    private int getProcessingOrder(YamlHandler.YamlContent yamlContent) {
        // The rules are checked top to bottom and the first match wins. Lowercasing makes the
        // matches case-insensitive, and the slash replacement lets Windows paths match. Example:
        // "C:\r\Infrastructure\s.yaml" with content "type: udm.Dictionary" ranks 1, not 2, because
        // the dictionary rule comes first.
        String filePath = yamlContent.getFilePath().toLowerCase().replace('\\', '/');
        String content = yamlContent.getContent().toLowerCase();

        if (content.contains("type: udm.dictionary")) {
            return 1;
        }

        if (filePath.contains("/infrastructure/") || content.contains("kind: infrastructure")) {
            return 2;
        }

        if (filePath.contains("/environments/") || content.contains("kind: environments")) {
            return 3;
        }

        if (filePath.contains("/applications/") || content.contains("kind: applications")) {
            return 4;
        }

        // Anything unmatched, including deployment files, gets rank 5 and is applied last.
        return 5;
    }
}
