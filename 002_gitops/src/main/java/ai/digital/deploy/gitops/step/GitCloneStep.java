/*
 * Brings a local copy of a Git repository up to date for a configured git source, placing it under
 * the process working directory in work/git_repos. execute reads id, url, branch and username from
 * the configuration item, builds a workspace folder name from them, and asks the GitOps service
 * where the repository sits inside that folder. If that path is already a Git repository it is
 * pulled with credentials taken from the item; otherwise the item itself is handed to the service
 * to clone. The resulting directory is then inspected for logging, and any exception is turned
 * into a failed step instead of being thrown.
 */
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

@StepMetadata(name = "gitClone")
public class GitCloneStep implements SatelliteAware {

    private ConfigurationItem gitSource;
    private String targetDirectory;

    /**
     * With this constructor gitSource stays null, so execute logs "unknown" for id and url,
     * assumes branch "main", and extractCredentials returns null.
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
        return null;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        String id = gitSource != null ? gitSource.getId() : "unknown";
        String url = gitSource != null ? gitSource.getProperty("url") : "unknown";
        // The "unknown" and "main" defaults apply only when gitSource is null; a present source
        // passes its property values through unchanged, even if they are null.
        String branch = gitSource != null ? gitSource.getProperty("branch") : "main";
        ctx.logOutput("Starting Git operation for source id: " + id);
        ctx.logOutput("Repository URL: " + url);
        ctx.logOutput("Branch: " + branch);
        try {
            // Extract git source information for naming
            String gitSourceUsername = gitSource != null ? gitSource.getProperty("username") : null;
            // A missing username becomes "unknown" so the folder name can still be built and the
            // log line stays readable.
            String username = gitSourceUsername != null ? gitSourceUsername : "unknown";
            ctx.logOutput("Git Source User: " + username);

            // Generate the folder name that will be used for the actual clone
            String workspaceFolderName = YamlHandler.createGitRepoFolderName(id, username, url, branch);

            ctx.logOutput("Git Source ID: " + id);

            // Get server home directory and construct workspace path
            String serverHome = System.getProperty("user.dir");
            File gitReposDir = new File(serverHome, "work" + File.separator + "git_repos");
            File localRepoDir = new File(gitReposDir, workspaceFolderName);

            ctx.logOutput("Server home: " + serverHome);
            ctx.logOutput("Git repos directory: " + gitReposDir.getAbsolutePath());
            ctx.logOutput("Workspace folder name: " + workspaceFolderName);

            // Use single workspace directory; the clone lands in its org-prefixed child folder
            String actualTargetDirectory = localRepoDir.getAbsolutePath();
            // The existence check and the pull both use repositoryPath, while the clone is given
            // the parent actualTargetDirectory and reports back where it actually cloned.
            String repositoryPath = GitOpsServiceHolder.getGitOpsService().determineRepositoryPath(url, actualTargetDirectory);

            // Determine operation based on whether the target directory is already a git repository
            String operation;
            // A clone already in the workspace's child folder is pulled; otherwise the workspace
            // is cloned into.
            if (GitOpsServiceHolder.getGitOpsService().isGitRepository(repositoryPath)) {
                ctx.logOutput("Repository exists - performing pull operation");
                operation = "pull";
            } else {
                ctx.logOutput("Repository doesn't exist - performing clone operation");
                operation = "clone";
            }

            ctx.logOutput("Operation: " + operation.toUpperCase());
            ctx.logOutput("Target directory: " + actualTargetDirectory);

            // The directory comes back from the service rather than being computed here, so
            // logRepositoryInfo inspects the location the service reports.
            String finalClonedDirectory;
            if ("clone".equals(operation)) {
                ctx.logOutput("Starting clone operation...");
                finalClonedDirectory = GitOpsServiceHolder.getGitOpsService().cloneRepository(gitSource, actualTargetDirectory);
                ctx.logOutput("Git repository cloned successfully to: " + finalClonedDirectory);
            } else if ("pull".equals(operation)) {
                ctx.logOutput("Starting pull operation...");
                finalClonedDirectory = GitOpsServiceHolder.getGitOpsService().pullRepository(repositoryPath, extractCredentials(gitSource));
                ctx.logOutput("Git repository updated successfully at: " + finalClonedDirectory);
            } else {
                throw new RuntimeException("Unknown operation: " + operation);
            }

            logRepositoryInfo(ctx, finalClonedDirectory, operation);
            ctx.logOutput("Git " + operation + " operation completed successfully");
            return StepExitCode.SUCCESS;
        } catch (Exception e) {
            // The cause's message is preferred when one exists, so the underlying error is shown
            // rather than the wrapper's text; the full exception is still passed to logError.
            String errorMessage = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            ctx.logError("Failed to perform Git operation: " + errorMessage, e);
            ctx.logError("Source ID: " + id);
            ctx.logError("Repository URL: " + url);
            ctx.logError("Target directory: " + targetDirectory);
            return StepExitCode.FAIL;
        }
    }

    /**
     * Returns credentials only when both username and password are non-blank, otherwise null,
     * which is passed unchanged to pullRepository. Any exception thrown while reading the
     * properties is swallowed and also yields null.
     */
    private GitUserCredentials extractCredentials(ConfigurationItem gitSource) {
        if (gitSource == null) {
            return null;
        }

        try {
            String username = gitSource.getProperty("username");
            String password = gitSource.getProperty("password");

            if (username != null && !username.trim().isEmpty() &&
                password != null && !password.trim().isEmpty()) {
                return new GitUserCredentials(username, password);
            }
        } catch (Exception e) {
            // If we can't extract credentials, return null (no auth)
        }

        return null;
    }

    /**
     * Only top-level entries are counted, and a null result from listFiles is reported as empty.
     * Errors are logged as warnings and never change the outcome of a Git operation that has
     * already succeeded.
     */
    private void logRepositoryInfo(ExecutionContext ctx, String repositoryPath, String operation) {
        try {
            // Extract folder name from path for naming pattern info
            String actualFolderName = DefaultGitOpsService.extractFolderNameFromPath(repositoryPath);
            ctx.logOutput("Repository folder name: " + actualFolderName);

            // List the files in the repository to verify content
            File repoDir = new File(repositoryPath);
            if (repoDir.exists() && repoDir.isDirectory()) {
                File[] files = repoDir.listFiles();
                if (files != null && files.length > 0) {
                    ctx.logOutput("Repository contains " + files.length + " items");
                } else {
                    ctx.logOutput("Repository appears to be empty");
                }
            }
        } catch (Exception e) {
            ctx.logError("Warning: Could not read repository information: " + e.getMessage());
        }
    }
}
