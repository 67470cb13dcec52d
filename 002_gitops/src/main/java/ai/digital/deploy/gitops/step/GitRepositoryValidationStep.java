/*
 * Prepares a local Git checkout for a deployment step and records what later steps need in the
 * execution context. The step first checks the requested branch and path in a throwaway shallow
 * clone, then opens or creates a persistent local repository under the working directory. It
 * force-fetches the branch, points the local branch and HEAD at the fetched tip and hard-resets
 * the working tree. When commit tracking is on, the deployment file's last-processed commit is
 * read from a marker file before the fetch and rewritten after it, so a poller can compare the
 * two. Finally it exposes the target directory, remote URL and SCM data as context attributes.
 */
package ai.digital.deploy.gitops.step;

import ai.digital.deploy.gitops.util.SCMInfo;
import ai.digital.deploy.gitops.util.SCMInfoExtractor;
import ai.digital.deploy.gitops.util.YamlHandler;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Validates a Git repository by cloning/fetching and ensures the target directory exists.
 * <ul>
 *   <li>Clones new repositories to the local filesystem</li>
 *   <li>Fetches updates for existing repositories</li>
 *   <li>Validates the target directory exists</li>
 * </ul>
 */
public class GitRepositoryValidationStep implements Step {

    private final String url;
    private final String username;
    /**
     * Used only together with username, and only when both are non-empty; otherwise access is
     * anonymous.
     */
    private final String password; 
    private final String gitRepositoryPath;  // The relative path within the repository
    /**
     * Feeds the local folder name, the hash prefix used to find stale folders, and the marker file
     * name, so it ties successive runs to the same on-disk state.
     */
    private final String gitDirectoryId;
    private final String branch;             // The branch to clone
    private final String deploymentFile;     // File relative to gitRepositoryPath whose commits drive deployment (optional)
    private final boolean captureDeploymentFileHash; // When true, snapshot the deploymentFile commit before/after pull for change detection

    /**
     * Convenience form with no deployment file and commit tracking off, so neither commit
     * attribute is ever set.
     */
    public GitRepositoryValidationStep(String url, String username, String password, String gitRepositoryPath, String gitDirectoryId, String branch) {
        this(url, username, password, gitRepositoryPath, gitDirectoryId, branch, null, false);
    }

    public GitRepositoryValidationStep(String url, String username, String password, String gitRepositoryPath, String gitDirectoryId, String branch, String deploymentFile, boolean captureDeploymentFileHash) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.gitRepositoryPath = gitRepositoryPath;
        this.gitDirectoryId = gitDirectoryId;
        this.branch = (branch == null || branch.isEmpty()) ? "main" : branch; // Default to main if not specified
        this.deploymentFile = deploymentFile;
        this.captureDeploymentFileHash = captureDeploymentFileHash;
    }

    /**
     * Label shown for the step; it does not affect execution.
     */
    public String getDescription() {
        return "Fetching Changes from Git";
    }

    /**
     * Main entry point for repository validation and checkout.
     * <p>
     * Workflow:
     * <ol>
     *   <li>Clean up old folders for same gitDirectoryId</li>
     *   <li>Verify the path exists in the remote branch</li>
     *   <li>Initialize or open existing repository</li>
     *   <li>Fetch and checkout the specified branch</li>
     *   <li>Validate target directory exists</li>
     * </ol>
     *
     * @param ctx execution context for logging and state management
     * @return StepExitCode.SUCCESS on success, FAIL on any error
     * @throws Exception if unexpected error occurs
     */
    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        ctx.logOutput("Starting Git repository validation");
        logAuthenticatedUser(ctx);
        
        // Fall back to a placeholder when no username is given
        String gitSourceUsername = (username != null) ? username : "unknown";
        
        // Folder name combines directory id, user, URL and branch, so changing any of them yields
        // a new folder and the old one is removed just below.
        String workspaceFolderName = YamlHandler.createGitRepoFolderName(gitDirectoryId, gitSourceUsername, url, branch);
        // Relative to the JVM's working directory, so the same process cwd must be used across
        // runs to reuse a checkout.
        File gitReposDir = new File(System.getProperty("user.dir"), "work" + File.separator + "git_repos");
        File localRepoDir = new File(gitReposDir, workspaceFolderName);
        
        logRequestDetails(ctx, gitSourceUsername, gitReposDir, workspaceFolderName, localRepoDir);

        // Runs before remote verification, so stale folders are deleted even if verification then
        // fails.
        cleanupOldFoldersForSameGitDirectory(gitReposDir, YamlHandler.generateShortHash(gitDirectoryId), workspaceFolderName, ctx);
        
        UsernamePasswordCredentialsProvider credentialsProvider = buildCredentialsProvider();
        
        // Verify path exists in remote repository before proceeding
        if (!verifyPathExistsInRemote(url, branch, gitRepositoryPath, credentialsProvider, ctx)) {
            return StepExitCode.FAIL;
        }
        
        // A fresh clone has no deployment file on disk yet, so the pre-pull baseline is only read
        // for an existing repository.
        boolean repoExists = new File(localRepoDir, ".git").exists();
        ctx.logOutput(repoExists ? "Repository already exists, fetching latest changes..." : "Cloning repository (checking out only the required files)...");
        
        // URISyntaxException from initRepository is not caught below and propagates out of
        // execute; try-with-resources closes the repository on every path.
        try (Git git = repoExists ? Git.open(localRepoDir) : initRepository(localRepoDir)) {
            
            // Record the deployment file's last processed commit before pulling so the poller can
            // decide whether to deploy.
            if (captureDeploymentFileHash && repoExists) {
                // Must run before capturePostPullCommit, because that call overwrites the same
                // marker file this one reads.
                capturePrePullCommit(git, localRepoDir, ctx);
            }

            ObjectId remoteTip = fetchBranch(git, credentialsProvider, ctx);

            if (remoteTip == null) {
                ctx.logError("Could not resolve branch '" + branch + "' on remote.");
                return StepExitCode.FAIL;
            }

            // Sets the local branch to the fetched tip before the hard reset, so the reset lands
            // exactly on the remote state.
            updateLocalBranch(git, remoteTip);

            if (captureDeploymentFileHash) {
                // Snapshot the deployment file's last commit at the fetched remote tip.
                capturePostPullCommit(git, remoteTip, ctx);
            }

            // Any local modifications in the working tree are discarded by the hard reset.
            checkoutBranch(git, ctx);
            ctx.logOutput("Repository ready on branch: " + branch);

            return finalizeAndValidateDirectory(localRepoDir, ctx);
        } catch (GitAPIException | IOException e) {
            ctx.logError("Git operation failed: " + e.getMessage(), e);
            return StepExitCode.FAIL;
        }
    }
    
    private void logRequestDetails(ExecutionContext ctx, String gitSourceUsername, File gitReposDir, 
                                    String workspaceFolderName, File localRepoDir) {
        ctx.logOutput("Git repository path: " + gitRepositoryPath);
        ctx.logOutput("Git directory ID: " + gitDirectoryId);
        ctx.logOutput("Git URL: " + url);
        ctx.logOutput("Branch: " + branch);
        ctx.logOutput("Git Source User: " + gitSourceUsername);
        ctx.logOutput("Git repos directory: " + gitReposDir.getAbsolutePath());
        ctx.logOutput("Workspace folder name: " + workspaceFolderName);
        ctx.logOutput("Local repository directory: " + localRepoDir.getAbsolutePath());
    }
    
    /**
     * Both values must be non-empty; e.g. a username with an empty password yields null, and fetch
     * and clone then run without credentials.
     */
    private UsernamePasswordCredentialsProvider buildCredentialsProvider() {
        return (username != null && !username.isEmpty() && password != null && !password.isEmpty()) 
            ? new UsernamePasswordCredentialsProvider(username, password) : null;
    }
    
    /**
     * Creates the directory and an empty repository with an origin remote; the content arrives
     * only through the following fetch, not a clone.
     */
    private Git initRepository(File localRepoDir) throws GitAPIException, URISyntaxException {
        localRepoDir.mkdirs();
        Git git = Git.init().setDirectory(localRepoDir).call();
        git.remoteAdd().setName("origin").setUri(new URIish(url)).call();
        return git;
    }
    
    /**
     * Records the last processed commit of the deployment file as the baseline before pulling,
     * provided the deployment file is present in the local checkout.
     */
    private void capturePrePullCommit(Git git, File localRepoDir, ExecutionContext ctx) throws IOException {
        // Resolved against the working tree as it was left by the previous run, before any fetch.
        Path deploymentFilePath = resolveDeploymentFilePath(localRepoDir.toPath());
        // Missing marker or missing file means no pre-pull attribute is set, which the log reports
        // as an unconditional deployment.
        if (deploymentFilePath == null || !Files.exists(deploymentFilePath) || !Files.isRegularFile(deploymentFilePath)) {
            ctx.logOutput("Deployment file not present before pull; deployment will be triggered unconditionally.");
            return;
        }
        // Use the poller's last processed commit, persisted in a marker file across runs, as baseline.
        String prePullCommit = readLastProcessedCommit();
        if (prePullCommit != null) {
            ctx.setAttribute(GitOpsExecutionAttributes.DEPLOYMENT_FILE_PRE_PULL_COMMIT, prePullCommit);
            ctx.logOutput("Deployment file commit before pull (last processed): " + prePullCommit);
        }
    }

    /**
     * Resolves the deployment file's last commit at the freshly fetched remote tip and
     * persists it as the "last processed" marker.
     */
    private void capturePostPullCommit(Git git, ObjectId remoteTip, ExecutionContext ctx) throws IOException {
        // Without a deployment file there is nothing to track and the marker is left untouched.
        if (deploymentFile == null || deploymentFile.trim().isEmpty()) {
            return;
        }
        // Uses the fetched tip directly, so the result does not depend on the reset that happens
        // later.
        String postPullCommit = findLastCommitForPath(git.getRepository(), remoteTip, deploymentRelativePath());
        if (postPullCommit != null) {
            ctx.setAttribute(GitOpsExecutionAttributes.DEPLOYMENT_FILE_POST_PULL_COMMIT, postPullCommit);
            ctx.logOutput("Deployment file commit after pull: " + postPullCommit);
            // Written only when a commit was found; next run reads this value as its baseline,
            // e.g. marker abc, new tip gives def, so pre is abc and post is def.
            writeLastProcessedCommit(postPullCommit);
        }
    }

    private Path lastProcessedCommitMarkerPath() {
        String safeName = (gitDirectoryId + "_" + deploymentRelativePath()).replaceAll("[\\\\/:*?\"<>|]", "_");
        // Stored outside git_repos, so folder cleanup for a branch switch does not erase the
        // marker.
        File markerDir = new File(System.getProperty("user.dir"), "work" + File.separator + "gitops-poll-state");
        return markerDir.toPath().resolve(safeName + ".commit");
    }

    private String readLastProcessedCommit() throws IOException {
        Path marker = lastProcessedCommitMarkerPath();
        if (!Files.exists(marker)) {
            return null;
        }
        // Trimmed so a trailing newline does not become part of the commit id; blank content is
        // treated like a missing marker.
        String content = Files.readString(marker).trim();
        return content.isEmpty() ? null : content;
    }

    private void writeLastProcessedCommit(String commit) throws IOException {
        Path marker = lastProcessedCommitMarkerPath();
        // Creates the state directory on first write; the file content is replaced each time.
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, commit);
    }
    
    private void updateLocalBranch(Git git, ObjectId remoteTip) throws IOException {
        // forceUpdate lets the branch move even when the new tip is not a descendant, e.g. after
        // the remote branch was rewritten.
        RefUpdate branchUpdate = git.getRepository().updateRef("refs/heads/" + branch);
        branchUpdate.setNewObjectId(remoteTip);
        branchUpdate.forceUpdate();
        
        RefUpdate headUpdate = git.getRepository().updateRef("HEAD");
        // In a freshly initialized repository HEAD may name a different branch; linking it makes
        // the following reset act on this branch.
        headUpdate.link("refs/heads/" + branch);
    }
    
    private StepExitCode finalizeAndValidateDirectory(File localRepoDir, ExecutionContext ctx) throws IOException {
        // gitRepositoryPath is taken relative to the checkout root; a value such as "." resolves
        // to the root itself.
        Path directoryPath = Paths.get(localRepoDir.getAbsolutePath(), gitRepositoryPath);
        
        // Creates the directory when it is absent locally, so the check below only fails if
        // something non-directory already occupies that path.
        java.nio.file.Files.createDirectories(directoryPath);
        
        if (!Files.isDirectory(directoryPath)) {
            ctx.logError("Path is not a directory: " + directoryPath);
            return StepExitCode.FAIL;
        }
        
        ctx.logOutput("Repository validation complete. Directory ready: " + directoryPath);
        
        // Later steps read these attributes to locate the checkout and target directory.
        ctx.setAttribute(GitOpsExecutionAttributes.LOCAL_REPO_DIR, localRepoDir.getAbsolutePath());
        ctx.setAttribute(GitOpsExecutionAttributes.TARGET_DIRECTORY, directoryPath.toString());
        ctx.setAttribute(GitOpsExecutionAttributes.GIT_REMOTE_URL, url);
        
        SCMInfo scmData = SCMInfoExtractor.extractSCMInfo(localRepoDir, null, "");
        if (scmData != null) {
            ctx.setAttribute(GitOpsExecutionAttributes.SCM_TRACEABILITY_DATA, scmData);
            // Commit is shortened to at most seven characters; a shorter id is printed whole.
            ctx.logOutput("SCM Traceability: commit=" + scmData.getCommit().substring(0, Math.min(7, scmData.getCommit().length())) + ", author=" + scmData.getAuthor());
        } else {
            ctx.logOutput("SCM traceability data could not be extracted from repository");
        }
        
        return StepExitCode.SUCCESS;
    }

    @Override
    public int getOrder() {
        // Fixed ordering value reported to the framework for scheduling this step.
        return 1;
    }
    
    private ObjectId fetchBranch(Git git, UsernamePasswordCredentialsProvider credentialsProvider, ExecutionContext ctx) 
            throws GitAPIException, IOException {
        // The leading plus forces the remote-tracking ref to move even on non-fast-forward; e.g.
        // main gives +refs/heads/main:refs/remotes/origin/main.
        FetchCommand fetchCommand = git.fetch()
            .setRemote("origin")
            .setRefSpecs(new String[]{"+refs/heads/" + branch + ":refs/remotes/origin/" + branch});
        
        if (credentialsProvider != null) {
            fetchCommand.setCredentialsProvider(credentialsProvider);
        }
        
        fetchCommand.call();
        // Null when the fetched ref could not be resolved; execute turns that into a failure.
        return git.getRepository().resolve("refs/remotes/origin/" + branch);
    }
    
    private void checkoutBranch(Git git, ExecutionContext ctx) throws GitAPIException {
        ctx.logOutput("Checking out directory: " + gitRepositoryPath);
        // The branch name resolves to refs/heads/branch, already set to the remote tip, so index
        // and working tree are rewritten to that commit.
        git.reset()
            .setMode(ResetCommand.ResetType.HARD)
            .setRef(branch)
            .call();
    }

    /**
     * Builds a Git-style path with forward slashes; e.g. config\prod plus app.yaml gives
     * config/prod/app.yaml, a dir of "." gives app.yaml, and a trailing slash is not doubled.
     */
    private static String joinRepositoryRelativePath(String dirPath, String file) {
        String cleanDir = (dirPath == null || dirPath.equals(".")) ? "" : dirPath.replace('\\', '/');
        String cleanFile = file.replace('\\', '/');
        if (cleanDir.isEmpty()) {
            return cleanFile;
        }
        return cleanDir.endsWith("/") ? cleanDir + cleanFile : cleanDir + "/" + cleanFile;
    }
    
    /**
     * Removes sibling folders that share this directory id's hash prefix but are not the current
     * folder, leaving one checkout per directory id.
     */
    private void cleanupOldFoldersForSameGitDirectory(File gitReposDir, String idHash, String currentFolderName, ExecutionContext ctx) {
        if (!gitReposDir.exists() || !gitReposDir.isDirectory()) {
            return;
        }
        
        String folderPrefix = "Folder_" + idHash + "_";
        File[] existingFolders = gitReposDir.listFiles();
        
        if (existingFolders == null) {
            return;
        }
        
        // A listing of null or a missing directory ends cleanup silently; per-folder failures are
        // logged and do not stop the loop or fail the step.
        for (File folder : existingFolders) {
            if (folder.isDirectory() && folder.getName().startsWith(folderPrefix) && !folder.getName().equals(currentFolderName)) {
                ctx.logOutput("Found old folder for different branch: " + folder.getName());
                ctx.logOutput("Deleting old folder to maintain single folder per gitDirectory...");
                try {
                    deleteDirectoryRecursively(folder.toPath());
                    ctx.logOutput("Successfully deleted old folder: " + folder.getName());
                } catch (Exception e) {
                    ctx.logError("Warning: Failed to delete old folder " + folder.getName() + ": " + e.getMessage());
                }
            }
        }
    }
    
    private void deleteDirectoryRecursively(Path path) throws Exception {
        if (!Files.exists(path)) {
            return;
        }

        // Collect all paths in post-order (deepest first)
        List<Path> pathsToDelete = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse lexical order places every child path before its parent, so directories are
            // empty when their turn comes.
            walk.sorted(Comparator.reverseOrder()).forEach(pathsToDelete::add);
        }

        for (Path p : pathsToDelete) {
            try {
                File file = p.toFile();
                // Ensure file is writable before deletion
                if (file.exists() && !file.canWrite()) {
                    file.setWritable(true);
                }
                Files.deleteIfExists(p);
            } catch (Exception e) {
                // Retry once after small delay
                try {
                    // Short pause before one retry, giving transient locks a chance to clear.
                    Thread.sleep(50);
                    File file = p.toFile();
                    // Try setting writable before retry deletion attempts
                    file.setWritable(true);
                    file.setReadable(true);
                    // On retry a directory uses File.delete, which signals failure by return value
                    // rather than an exception.
                    if (file.isDirectory()) {
                        file.delete();
                    } else {
                        Files.deleteIfExists(p);
                    }
                } catch (Exception e2) {
                    // A second failure is wrapped with the offending path; the caller in cleanup
                    // logs it as a warning.
                    throw new Exception("Failed to delete: " + p, e2);
                }
            }
        }
    }
    
     
    private boolean verifyPathExistsInRemote(String url, String branch, String path, 
            UsernamePasswordCredentialsProvider credentialsProvider, ExecutionContext ctx) {
        File tempDir = null;
        Git git = null;
        try {
            tempDir = Files.createTempDirectory("git_path_verify_").toFile();
            
            // Depth one with no checkout fetches only the tip commit's objects, which is enough to
            // inspect its tree.
            CloneCommand cloneCommand = Git.cloneRepository()
                .setURI(url)
                .setDirectory(tempDir)
                .setBranch(branch)
                .setDepth(1)
                .setNoCheckout(true);
            
            if (credentialsProvider != null) {
                cloneCommand.setCredentialsProvider(credentialsProvider);
            }
            
            git = cloneCommand.call();
            
            Repository repository = git.getRepository();
            
            // The local branch is tried first, then the remote-tracking name, since either may
            // hold the cloned tip.
            ObjectId branchId = repository.resolve("refs/heads/" + branch);
            if (branchId == null) {
                branchId = repository.resolve("origin/" + branch);
            }
            if (branchId == null) {
                ctx.logError("Branch '" + branch + "' does not exist in the remote repository.");
                return false;
            }

            try (RevWalk revWalk = new RevWalk(repository)) {
                RevCommit commit = revWalk.parseCommit(branchId);
                RevTree tree = commit.getTree();
                
                // forPath returns null when no entry with that path exists in the tip tree, which
                // is reported as a missing path.
                try (TreeWalk treeWalk = TreeWalk.forPath(repository, path, tree)) {
                    if (treeWalk != null) {
                        return true;
                    }
                    ctx.logError("Path '" + path + "' does not exist in branch '" + branch + "'.");
                    return false;
                }
            }

        } catch (Exception e) {
            String errorMessage = e.getMessage();
            // Branch-absence errors are recognized by message text and fail verification; e.g. a
            // message containing both Ref and not exist counts as a missing branch.
            if (errorMessage != null && (
                    (errorMessage.contains("Remote branch") && errorMessage.contains("not found")) ||
                    errorMessage.contains("not advertise Ref for branch") ||
                    errorMessage.contains("cannot be resolved") ||
                    (errorMessage.contains("Ref") && errorMessage.contains("not exist")))) {
                ctx.logError("Branch '" + branch + "' does not exist in the remote repository.");
                return false;
            }
            ctx.logError("Warning: " + errorMessage);
            // Any other error is logged as a warning and verification passes, leaving the main
            // fetch to surface real problems.
            return true; 
        } finally {
            if (git != null) {
                git.close();
            }
            // The temporary clone is closed and deleted whatever the outcome.
            if (tempDir != null && tempDir.exists()) {
                deleteDirectoryRecursively(tempDir);
            }
        }
    }
    
    /**
     * Delete results are ignored here, so leftover temporary files never raise an error.
     */
    private void deleteDirectoryRecursively(File directory) {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDirectoryRecursively(file);
                }
            }
        }
        directory.delete();
    }

    /**
     * Resolves the on-disk path of the deployment file as it lives within the local checkout.
     */
    private Path resolveDeploymentFilePath(Path localRepoDir) {
        if (deploymentFile == null || deploymentFile.trim().isEmpty()) {
            return null;
        }
        // normalize collapses . and .. segments; the trimmed file name is resolved below
        // gitRepositoryPath.
        return localRepoDir.resolve(gitRepositoryPath).resolve(deploymentFile.trim()).normalize();
    }

    /**
     * Path of the deployment file as Git tracks it (POSIX separators, repository-relative) so
     * it can be used as a TreeFilter pathspec.
     */
    private String deploymentRelativePath() {
        // Callers must ensure deploymentFile is non-null, since it is trimmed without a check.
        return joinRepositoryRelativePath(gitRepositoryPath, deploymentFile.trim());
    }

    /**
     * Walks the commit history back from {@code startCommit} and returns the id of the newest
     * commit (including {@code startCommit} itself) that touches {@code relPath}. Returns null
     * if no such commit exists.
     */
    private String findLastCommitForPath(Repository repository, ObjectId startCommit, String relPath) throws IOException {
        if (startCommit == null) {
            return null;
        }
        try (RevWalk walk = new RevWalk(repository)) {
            walk.markStart(walk.parseCommit(startCommit));
            // ANY_DIFF combined with the path filter makes the walk yield only commits whose
            // change from a parent touches relPath; e.g. history A, B, C with the file changed
            // only in B returns B.
            walk.setTreeFilter(AndTreeFilter.create(
                PathFilterGroup.createFromStrings(Collections.singleton(relPath)),
                TreeFilter.ANY_DIFF));
            RevCommit hit = walk.next();
            // The full hexadecimal commit id, or null when no reachable commit touches the path.
            return hit != null ? hit.getName() : null;
        }
    }

    /**
     * Reads the security context of the current thread; any exception is logged as output and
     * never fails the step.
     */
    private void logAuthenticatedUser(ExecutionContext ctx) {
        try {
            Authentication authentication = 
                SecurityContextHolder.getContext().getAuthentication();
            
            if (authentication != null && authentication.getName() != null) {
                String xldUser = authentication.getName();
                ctx.logOutput("XLD Authenticated User: " + xldUser);
                ctx.logOutput("All CI changes will be performed under this user's permissions");
            } else {
                ctx.logOutput("XLD Authenticated User: unknown (no security context available)");
            }
        } catch (Exception e) {
            ctx.logOutput("XLD Authenticated User: could not determine (" + e.getMessage() + ")");
        }
    }
}
