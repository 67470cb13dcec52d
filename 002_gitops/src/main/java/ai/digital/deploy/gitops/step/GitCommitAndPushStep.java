/*
 * Commits and pushes the YAML files that earlier export steps wrote into a local Git clone, and
 * then prints a summary. execute reads the clone and target directories from context attributes
 * that an earlier step must have set, and fails at once if either is missing. It stages the YAML
 * file for each source directory that is set, along with any modified tracked files. It then
 * commits, adds an optional annotated tag, and pushes the branch and then the tag in two separate
 * pushes. A rejected ref update marks the step as failed. A tag that the remote rejects as
 * non-fast-forward is reported as already present and does not count as a failure. Any exception
 * also ends in FAIL, and the Git handle is closed in every case.
 */
package ai.digital.deploy.gitops.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.NoFilepatternException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All settings are final and set once in the constructor, so each instance carries the settings of
 * one export and execute only reads them.
 */
public class GitCommitAndPushStep implements Step {

    private static final Logger logger = LoggerFactory.getLogger(GitCommitAndPushStep.class);
    /**
     * Each name is resolved under the target directory and has to match the file name a generate
     * step writes there, such as application.yaml from the application step.
     */
    private static final String CONFIGURATION_YAML = "configuration.yaml";
    private static final String INFRASTRUCTURE_YAML = "infrastructure.yaml";
    private static final String ENVIRONMENT_YAML = "environment.yaml";
    private static final String APPLICATION_YAML = "application.yaml";
    
    private final String gitDirectoryId;
    private final String username;
    /**
     * Used for push credentials only when both it and username are non-empty.
     */
    private final String password;
    /**
     * A null or empty value means no tag is created and the tag push is skipped.
     */
    private final String tagName;
    private final String commitMessage;
    private final String remoteUrl;
    /**
     * Only printed in the summary; neither push command below is given a branch.
     */
    private final String branch;
    private final String gitRepositoryPath;
    /**
     * A non-blank source directory does two things: it selects which YAML file is staged and it
     * adds a summary line. Its value never becomes part of the staged path.
     */
    private final String configurationSourceDir;
    private final String infrastructureSourceDir;
    private final String environmentSourceDir;
    private final String applicationSourceDir;

    public GitCommitAndPushStep(String gitDirectoryId, String username, String password, 
                               String tagName, String commitMessage, String remoteUrl, String branch,
                               String gitRepositoryPath, String configurationSourceDir,
                               String infrastructureSourceDir, String environmentSourceDir,
                               String applicationSourceDir) {
        this.gitDirectoryId = gitDirectoryId;
        this.username = username;
        this.password = password;
        this.tagName = tagName;
        this.commitMessage = commitMessage;
        this.remoteUrl = remoteUrl;
        this.branch = branch;
        this.gitRepositoryPath = gitRepositoryPath;
        this.configurationSourceDir = configurationSourceDir;
        this.infrastructureSourceDir = infrastructureSourceDir;
        this.environmentSourceDir = environmentSourceDir;
        this.applicationSourceDir = applicationSourceDir;
    }

    @Override
    public String getDescription() {
        return "Commit and Push to Git";
    }

    @Override
    public int getOrder() {
        // Runs after the generate steps (the application generate step uses 30), so the YAML files
        // exist before they are staged.
        return 40;
    }

    @Override
    @SuppressWarnings("java:S3776")
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // Both attributes are read as objects and used through toString, so any attribute type
        // whose string form is a path will work.
        Object localRepoDirAttr = ctx.getAttribute(GitOpsExecutionAttributes.LOCAL_REPO_DIR);
        if (localRepoDirAttr == null) {
            ctx.logError("Local repository directory not found in context. Did the repository validation step run?");
            return StepExitCode.FAIL;
        }

        Object targetDirAttr = ctx.getAttribute(GitOpsExecutionAttributes.TARGET_DIRECTORY);
        if (targetDirAttr == null) {
            ctx.logError("Target directory not found in context. Did the repository validation step run?");
            return StepExitCode.FAIL;
        }

        // The clone directory is opened as given, and the target path is later made relative to
        // it, so the target has to lie inside the clone for the staged patterns to point at files
        // in it.
        File localRepoDir = new File(localRepoDirAttr.toString());
        Path targetDirectory = Paths.get(targetDirAttr.toString());
        Git git = null;

        try {
            git = Git.open(localRepoDir);
            Path repoPath = localRepoDir.toPath();
            
            // Example: a clone at /work/repo and a target of /work/repo/envs/dev give envs/dev. If
            // the two paths are equal, the result is empty and the patterns become bare file names
            // such as configuration.yaml. If one path is absolute and the other relative, an
            // exception is thrown and the outer catch turns it into FAIL.
            Path relativeTarget = repoPath.relativize(targetDirectory);

            AddCommand addCommand = git.add();

            if (configurationSourceDir != null && !configurationSourceDir.trim().isEmpty()) {
                // Git file patterns use forward slashes, so a path built with backslashes, such as
                // envs\dev\configuration.yaml, is rewritten to envs/dev/configuration.yaml before
                // it is added.
                String configurationRelPath = relativeTarget.resolve(CONFIGURATION_YAML).toString().replace('\\', '/');
                addCommand.addFilepattern(configurationRelPath);
            }
            if (infrastructureSourceDir != null && !infrastructureSourceDir.trim().isEmpty()) {
                String infrastructureRelPath = relativeTarget.resolve(INFRASTRUCTURE_YAML).toString().replace('\\', '/');
                addCommand.addFilepattern(infrastructureRelPath);
            }
            if (environmentSourceDir != null && !environmentSourceDir.trim().isEmpty()) {
                String environmentRelPath = relativeTarget.resolve(ENVIRONMENT_YAML).toString().replace('\\', '/');
                addCommand.addFilepattern(environmentRelPath);
            }
            if (applicationSourceDir != null && !applicationSourceDir.trim().isEmpty()) {
                String applicationRelPath = relativeTarget.resolve(APPLICATION_YAML).toString().replace('\\', '/');
                addCommand.addFilepattern(applicationRelPath);
            }

            // If no source directory is set, there is nothing to add and the step depends on the
            // change check below.
            try {
                addCommand.call();
            } catch (NoFilepatternException e) {
                // No patterns: nothing to stage
            }

            // Added and changed are the index-side differences against HEAD. Modified holds
            // tracked files changed in the working tree but not staged. The set merges the first
            // two so that each path is counted once.
            Status status = git.status().call();
            Set<String> staged = new HashSet<>();
            staged.addAll(status.getAdded());
            staged.addAll(status.getChanged());
            List<String> filesChanged = new ArrayList<>();
            
            // Ends with SUCCESS without making a commit, tag or push, so rerunning an export that
            // changed nothing is harmless.
            if (staged.isEmpty() && status.getModified().isEmpty()) {
                ctx.logOutput("No changes detected. Nothing to commit.");
                return StepExitCode.SUCCESS;
            }

            for (String file : staged) {
                filesChanged.add(file);
            }
            // Every modified tracked file is staged here, one add call each, wherever it sits in
            // the clone, not only under the target directory.
            for (String file : status.getModified()) {
                git.add().addFilepattern(file).call();
                filesChanged.add(file);
            }

            CommitCommand commitCommand = git.commit();
            commitCommand.setMessage(commitMessage);
            // The fixed fallback name is used only in the summary. When no username is set, the
            // commit keeps the default identity the commit command picks.
            String author = (username != null && !username.isEmpty()) ? username : "xldeploy";
            if (username != null && !username.isEmpty()) {
                commitCommand.setAuthor(username, username + "@xldeploy.local");
                commitCommand.setCommitter(username, username + "@xldeploy.local");
            }

            RevCommit commit = commitCommand.call();

            // The full hexadecimal object name of the new commit, shown in the summary.
            String commitId = commit.getId().getName();

            boolean tagCreated = false;
            // The timestamp uses the JVM's local time with year-month-day hour:minute:second
            // fields and goes only into the tag message.
            if (tagName != null && !tagName.isEmpty()) {
                String timestamp = LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                
                String tagMessage = String.format(
                    "XLD Export at %s", 
                    timestamp
                );
                
                // The tag is created without a target object, so it points at HEAD, which is the
                // commit just made.
                git.tag()
                   .setName(tagName)
                   .setMessage(tagMessage)
                   .setAnnotated(true)
                   .call();
                tagCreated = true;
            }

            // No remote or refspecs are set, so the library's defaults decide what this first push
            // sends.
            PushCommand pushCommand = git.push();

            // Credentials are attached only when both username and password are non-empty.
            // Otherwise the push runs with no credentials provider.
            if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
                pushCommand.setCredentialsProvider(
                    new UsernamePasswordCredentialsProvider(username, password)
                );
            }

            Iterable<PushResult> pushResults = pushCommand.call();
            // A rejected ref is reported through its status rather than an exception. So
            // pushSuccess starts true and is cleared by any update that is neither OK nor
            // UP_TO_DATE, and every failed ref is logged instead of stopping at the first.
            boolean pushSuccess = true;

            for (PushResult pushResult : pushResults) {
                for (RemoteRefUpdate update : pushResult.getRemoteUpdates()) {
                    RemoteRefUpdate.Status updateStatus = update.getStatus();
                    if (updateStatus != RemoteRefUpdate.Status.OK && 
                        updateStatus != RemoteRefUpdate.Status.UP_TO_DATE) {
                        pushSuccess = false;
                        ctx.logError("Push failed: " + update.getMessage());
                    }
                }
            }

            // The tag goes in its own push with the explicit refspec refs/tags/<tagName>, because
            // the first push is not told to send tags.
            if (tagCreated) {
                String tagRefSpec = "refs/tags/" + tagName;
                PushCommand pushTagsCommand = git.push().add(tagRefSpec);
                if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
                    pushTagsCommand.setCredentialsProvider(
                        new UsernamePasswordCredentialsProvider(username, password)
                    );
                }
                Iterable<PushResult> tagPushResults = pushTagsCommand.call();
                for (PushResult pushResult : tagPushResults) {
                    for (RemoteRefUpdate update : pushResult.getRemoteUpdates()) {
                        RemoteRefUpdate.Status updateStatus = update.getStatus();
                        if (updateStatus != RemoteRefUpdate.Status.OK &&
                            updateStatus != RemoteRefUpdate.Status.UP_TO_DATE) {
                            // A non-fast-forward rejection of the tag is taken to mean the remote
                            // already holds that tag. It is logged as skipped and leaves
                            // pushSuccess unchanged.
                            if (updateStatus == RemoteRefUpdate.Status.REJECTED_NONFASTFORWARD) {
                                ctx.logOutput("Tag '" + tagName + "' already exists on remote, skipping tag push");
                                logger.info("Tag push for '{}' returned REJECTED_NONFASTFORWARD \u2014 tag already exists on remote", tagName);
                            } else {
                                // Falls back to the status name when the update carries no
                                // message, so the error line always has some detail.
                                String detail = update.getMessage() != null ? update.getMessage() : updateStatus.name();
                                ctx.logError("Tag push failed (status: " + updateStatus + "): " + detail);
                                logger.error("Tag push failed for '{}': status={}, ref={}, message={}",
                                    tagName, updateStatus, update.getRemoteName(), update.getMessage());
                                pushSuccess = false;
                            }
                        } else {
                            ctx.logOutput("Tag '" + tagName + "' pushed successfully (status: " + updateStatus + ")");
                        }
                    }
                }
            }

            // The summary is printed only when both pushes passed the checks above.
            if (pushSuccess) {
                // The remote is masked before display so that credentials embedded in the URL do
                // not reach the log.
                String displayUrl = maskCredentialsInUrl(remoteUrl);

                ctx.logOutput("");
                ctx.logOutput("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                ctx.logOutput("                    EXPORT SUMMARY                      ");
                ctx.logOutput("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                ctx.logOutput("  Status         : SUCCESS");
                // Shows the username, or the fixed fallback name when none is set.
                ctx.logOutput("  Pushed by      : " + author);
                ctx.logOutput("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
                ctx.logOutput("  GIT DETAILS");
                ctx.logOutput("  Remote         : " + displayUrl);
                ctx.logOutput("  Branch         : " + branch);
                ctx.logOutput("  Repo Path      : " + gitRepositoryPath);
                ctx.logOutput("  Commit ID      : " + commitId);
                ctx.logOutput("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
                ctx.logOutput("  EXPORTED FROM XL DEPLOY");
                // Uses the same non-blank test as the staging code, so the summary lists exactly
                // the sources whose files were staged.
                if (configurationSourceDir != null && !configurationSourceDir.trim().isEmpty()) {
                    ctx.logOutput("  Configuration  : " + configurationSourceDir);
                }
                if (infrastructureSourceDir != null && !infrastructureSourceDir.trim().isEmpty()) {
                    ctx.logOutput("  Infrastructure : " + infrastructureSourceDir);
                }
                if (environmentSourceDir != null && !environmentSourceDir.trim().isEmpty()) {
                    ctx.logOutput("  Environments   : " + environmentSourceDir);
                }
                if (applicationSourceDir != null && !applicationSourceDir.trim().isEmpty()) {
                    ctx.logOutput("  Applications   : " + applicationSourceDir);
                }
                ctx.logOutput("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
                // The list holds the staged paths followed by the modified paths, in set and
                // status order, not sorted.
                ctx.logOutput("  FILES CHANGED (" + filesChanged.size() + "):");
                for (String file : filesChanged) {
                    ctx.logOutput("    \u2022 " + file);
                }
                ctx.logOutput("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
                ctx.logOutput("  Commit Message : " + commitMessage);
                if (tagCreated) {
                    ctx.logOutput("  Tag Created    : " + tagName);
                } else {
                    ctx.logOutput("  Tag Created    : (none)");
                }
                ctx.logOutput("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                ctx.logOutput("");

                return StepExitCode.SUCCESS;
            } else {
                // The commit and any tag stay in the local clone even though the step fails.
                ctx.logError("Push to remote repository failed");
                return StepExitCode.FAIL;
            }

        } catch (Exception e) {
            // Catches everything from opening the clone through both pushes, including a missing
            // or invalid repository, and reports it as FAIL with the exception attached.
            ctx.logError("Git commit and push failed: " + e.getMessage(), e);
            return StepExitCode.FAIL;
        } finally {
            // Runs after every return inside the try, including the no-changes return, so the
            // repository is always closed once it has been opened.
            if (git != null) {
                git.close();
            }
        }
    }

    private String maskCredentialsInUrl(String url) {
        if (url == null) {
            return "(unknown)";
        }
        return url.replaceAll("(https?://)([^:@]+)(:[^@]+)?@", "$1***@");
    }
}
