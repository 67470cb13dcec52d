package ai.digital.deploy.gitops;

import ai.digital.deploy.gitops.step.CheckGitConnectionStep;
import ai.digital.deploy.gitops.step.GitApplyApplicationStep;
import ai.digital.deploy.gitops.step.GitApplyConfigurationStep;
import ai.digital.deploy.gitops.step.GitApplyEnvironmentStep;
import ai.digital.deploy.gitops.step.GitApplyInfrastructureStep;
import ai.digital.deploy.gitops.step.GitCommitAndPushStep;
import ai.digital.deploy.gitops.step.GitCreateDeploymentTaskStep;
import ai.digital.deploy.gitops.step.GitDeploymentSummaryStep;
import ai.digital.deploy.gitops.step.GitGenerateApplicationStep;
import ai.digital.deploy.gitops.step.GitGenerateConfigurationStep;
import ai.digital.deploy.gitops.step.GitGenerateEnvironmentStep;
import ai.digital.deploy.gitops.step.GitGenerateInfrastructureStep;
import ai.digital.deploy.gitops.step.GitImportSummaryStep;
import ai.digital.deploy.gitops.step.GitRepositoryValidationStep;
import ai.digital.deploy.gitops.step.GitValidateDeploymentYamlStep;
import ai.digital.deploy.gitops.util.JGitSafeInitializer;

import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Delegate;
import com.torrotro.deployit.plugin.api.udm.Parameters;
import com.torrotro.deployit.security.permission.PermissionHelper;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * Main delegate for GitOps operations
 */
public final class GitOpsDelegate {

    private static final String DEFAULT_ON_SUCCESS_POLICY = "ARCHIVE";

    static {
        JGitSafeInitializer.ensureInitialized();
    }

    private GitOpsDelegate() {}

    @Delegate(name = "gitOpsCheckConnection")
    public static List<Step> checkConnection(ConfigurationItem gitDirectory, String operation, Map<String, String> params,
            Parameters runOpts) {
        return Lists.<Step>newArrayList(new CheckGitConnectionStep(gitDirectory));
    }

    @Delegate(name = "gitOpsImportDirectory")
    public static List<Step> importDirectory(ConfigurationItem gitDirectory, String operation,
            Map<String, String> params, Parameters runOpts) {
        // Resolve parent GitSource
        ConfigurationItem gitSource = resolveGitSource(gitDirectory);
        
        // Read fields from GitDirectory
        String gitRepositoryPath = gitDirectory.getProperty("gitRepositoryPath");
        String gitDirectoryId = gitDirectory.getId();
        String branch = gitDirectory.getProperty("branch");
        
        // Read credentials from parent GitSource
        String url = gitSource.getProperty("url");
        String username = gitSource.getProperty("username");
        String encryptedPassword = gitSource.getProperty("password");
        
        // Decrypt password if needed
        String password = null;
        // An empty stored password is left as null rather than decrypted, and the steps then get a
        // null password.
        if (encryptedPassword != null && !encryptedPassword.isEmpty()) {
            password = PasswordEncrypter.getInstance().ensureDecrypted(encryptedPassword);
        }
        
        // Read CI Kind selection parameters (default to true if not specified)
        boolean importConfiguration = getBooleanParam(runOpts, "importConfiguration", true);
        boolean importInfrastructure = getBooleanParam(runOpts, "importInfrastructure", true);
        boolean importEnvironment = getBooleanParam(runOpts, "importEnvironment", true);
        boolean importApplication = getBooleanParam(runOpts, "importApplication", true);
        
        // Validate at least one CI kind is selected
        if (!importConfiguration && !importInfrastructure && !importEnvironment && !importApplication) {
            // This is thrown while the steps are being built, so no repository access happens when
            // every CI kind is deselected.
            throw new RuntimeException("At least one CI Kind must be selected.");
        }
        
        List<Step> steps = Lists.newArrayList();
        
        // Step 1: Validate the repository (no deployment file required for import)
        steps.add(new GitRepositoryValidationStep(url, username, password, gitRepositoryPath, gitDirectoryId, branch));
        
        // Step 2-5: Conditionally add import steps based on user selection
        if (importConfiguration) {
            // The apply steps run in the order configuration, infrastructure, environment,
            // application, so later kinds can refer to items imported by the earlier ones.
            steps.add(new GitApplyConfigurationStep(gitDirectoryId));
        }
        
        if (importInfrastructure) {
            steps.add(new GitApplyInfrastructureStep(gitDirectoryId));
        }
        
        if (importEnvironment) {
            steps.add(new GitApplyEnvironmentStep(gitDirectoryId));
        }
        
        if (importApplication) {
            steps.add(new GitApplyApplicationStep(gitDirectoryId));
        }
        
        // Last step: Show summary of results
        steps.add(new GitImportSummaryStep(importConfiguration, importInfrastructure, importEnvironment, importApplication));
        
        return steps;
    }
    
    @Delegate(name = "gitOpsPollDeployment")
    public static List<Step> gitPollExecute(ConfigurationItem gitPoll, String operation,
            Map<String, String> params, Parameters runOpts) {
        
        // Restrict Git Poll execution to admin user only
        requireAdmin();
        
        // Resolve parent GitDirectory
        ConfigurationItem gitDirectory = resolveGitDirectory(gitPoll);
        
        // Resolve GitSource from GitDirectory
        ConfigurationItem gitSource = resolveGitSource(gitDirectory);
        
        // Read fields from GitDirectory
        String gitRepositoryPath = gitDirectory.getProperty("gitRepositoryPath");
        String gitDirectoryId = gitDirectory.getId();
        String branch = gitDirectory.getProperty("branch");
        
        // Read deploymentFile from GitPoll (poll-specific)
        String deploymentYaml = gitPoll.getProperty("deploymentFile");
        // The deployment file is read from the poll CI, yet the message names the directory ID,
        // since the poll is shown as part of that directory.
        if (deploymentYaml == null || deploymentYaml.trim().isEmpty()) {
            throw new RuntimeException("Deployment YAML File must be configured on " + gitDirectoryId + ".");
        }
        
        // Read credentials from parent GitSource
        String url = gitSource.getProperty("url");
        String username = gitSource.getProperty("username");
        String encryptedPassword = gitSource.getProperty("password");
        
        String password = null;
        if (encryptedPassword != null && !encryptedPassword.isEmpty()) {
            password = PasswordEncrypter.getInstance().ensureDecrypted(encryptedPassword);
        }
        
        // Read deployment options from GitPoll
        boolean allowConcurrentDeployments = Boolean.TRUE.equals(gitPoll.getProperty("allowConcurrentDeployments"));
        String onSuccessPolicy = gitPoll.getProperty("onSuccessPolicy");
        // A blank policy falls back to DEFAULT_ON_SUCCESS_POLICY, so the validation and
        // task-creation steps never receive null.
        if (onSuccessPolicy == null || onSuccessPolicy.trim().isEmpty()) {
            onSuccessPolicy = DEFAULT_ON_SUCCESS_POLICY;
        }
        
        List<Step> steps = Lists.newArrayList();
        
        // Step 1: Validate the repository (with deployment file required)
        steps.add(new GitRepositoryValidationStep(url, username, password, gitRepositoryPath, gitDirectoryId, branch,
                deploymentYaml, true));
        
        // Step 2: Validate the deployment YAML file
        steps.add(new GitValidateDeploymentYamlStep(deploymentYaml, allowConcurrentDeployments, onSuccessPolicy));
        
        // Step 3: Create the deployment task
        steps.add(new GitCreateDeploymentTaskStep(allowConcurrentDeployments, onSuccessPolicy));
        
        // Step 4: Provide deployment summary
        steps.add(new GitDeploymentSummaryStep());
        
        return steps;
    }
    
    /**
     * Restricts Git Poll execution to admin user only.
     * 
     * @throws RuntimeException if current user is not admin
     */
    private static void requireAdmin() {
        boolean isAdmin = PermissionHelper.isCurrentUserAdmin();
        if (!isAdmin) {
            throw new RuntimeException("Git polling can only be executed by the \"admin\" user.");
        }
    }
    
    @Delegate(name = "gitOpsExportDirectory")
    public static List<Step> exportDirectory(ConfigurationItem gitDirectory, String operation,
            Map<String, String> params, Parameters runOpts) {

        // Resolve parent GitSource
        ConfigurationItem gitSource = resolveGitSource(gitDirectory);

        // Read fields from GitDirectory
        String gitRepositoryPath = gitDirectory.getProperty("gitRepositoryPath");
        String gitDirectoryId = gitDirectory.getId();
        String branch = gitDirectory.getProperty("branch");
        String configurationSourceDir = gitDirectory.getProperty("configurationSourceDir");
        String infrastructureSourceDir = gitDirectory.getProperty("infrastructureSourceDir");
        String environmentSourceDir = gitDirectory.getProperty("environmentSourceDir");
        String applicationSourceDir = gitDirectory.getProperty("applicationSourceDir");

        // Check which directories are configured
        boolean hasConfiguration = configurationSourceDir != null && !configurationSourceDir.trim().isEmpty();
        boolean hasInfrastructure = infrastructureSourceDir != null && !infrastructureSourceDir.trim().isEmpty();
        boolean hasEnvironment = environmentSourceDir != null && !environmentSourceDir.trim().isEmpty();
        boolean hasApplication = applicationSourceDir != null && !applicationSourceDir.trim().isEmpty();

        // Validate at least one source directory is configured
        if (!hasConfiguration && !hasInfrastructure && !hasEnvironment && !hasApplication) {
            throw new RuntimeException("At least one source directory must be configured for export (Configuration, Infrastructure, Environment, or Application).");
        }

        // Validate that configured source directories contain CIs
        if (hasConfiguration) {
            validatePathContainsCIs(configurationSourceDir, "Configuration Source Directory");
        }
        if (hasInfrastructure) {
            validatePathContainsCIs(infrastructureSourceDir, "Infrastructure Source Directory");
        }
        if (hasEnvironment) {
            validatePathContainsCIs(environmentSourceDir, "Environment Source Directory");
        }
        if (hasApplication) {
            validatePathContainsCIs(applicationSourceDir, "Application Source Directory");
        }

        // Read credentials from parent GitSource
        String url = gitSource.getProperty("url");
        String username = gitSource.getProperty("username");
        String encryptedPassword = gitSource.getProperty("password");

        String password = null;
        if (encryptedPassword != null && !encryptedPassword.isEmpty()) {
            password = PasswordEncrypter.getInstance().ensureDecrypted(encryptedPassword);
        }

        // Read runtime parameters from run options (Parameters object)
        String tagName = null;
        String commitMessage = null;

        // The tag name and commit message are read only when runOpts is present; without it the
        // commit-message check below rejects the export.
        if (runOpts != null) {
            tagName = runOpts.getProperty("tagName");
            commitMessage = runOpts.getProperty("commitMessage");
        }

        // Get includeSecrets parameter (default to false)
        boolean includeSecrets = getBooleanParam(runOpts, "includeSecrets", false);

        // Validate commitMessage (required)
        if (commitMessage == null || commitMessage.trim().isEmpty()) {
            throw new RuntimeException("Commit message is required. Please provide a commit message for the export.");
        }

        // Trim whitespace from commit message
        commitMessage = commitMessage.trim();

        // Normalize tag name (null if empty/blank)
        if (tagName != null) {
            tagName = tagName.trim();
            if (tagName.isEmpty()) {
                tagName = null;
            } else if (!isValidGitTagName(tagName)) {
                throw new RuntimeException("Invalid tag name: '" + tagName + "'. " +
                    "Git tag names cannot contain spaces or special characters (~^:?*[]\\). " +
                    "Use hyphens or underscores instead.");
            } else {
                // Pre-flight check: ensure the tag doesn't already exist
                validateTagNotExists(url, username, password, gitRepositoryPath, gitDirectoryId, branch, tagName);
            }
        }

        List<Step> steps = Lists.newArrayList();

        // Step 1: Validate the repository
        steps.add(new GitRepositoryValidationStep(url, username, password, gitRepositoryPath, gitDirectoryId, branch));

        // Conditional generation steps based on configured source directories

        if (hasConfiguration) {
            // Step 2: Configuration
            steps.add(new GitGenerateConfigurationStep(gitDirectoryId, configurationSourceDir, includeSecrets));
        }

        if (hasInfrastructure) {
            // Step 3: Infrastructure
            steps.add(new GitGenerateInfrastructureStep(gitDirectoryId, infrastructureSourceDir, includeSecrets));
        }

        if (hasEnvironment) {
            // Step 4: Environment
            steps.add(new GitGenerateEnvironmentStep(gitDirectoryId, environmentSourceDir, includeSecrets));
        }

        if (hasApplication) {
            // Step 5: Application
            steps.add(new GitGenerateApplicationStep(gitDirectoryId, applicationSourceDir, includeSecrets));
        }

        // Step 6: Commit and push all changes
        steps.add(new GitCommitAndPushStep(gitDirectoryId, username, password, tagName, commitMessage, url, branch, gitRepositoryPath,
                configurationSourceDir, infrastructureSourceDir, environmentSourceDir, applicationSourceDir));

        return steps;
    }
    
    /**
     * Resolves the parent GitSource for a GitDirectory.
     * 
     * @param gitDirectory the GitDirectory CI
     * @return the parent GitSource CI
     */
    public static ConfigurationItem resolveGitSource(ConfigurationItem gitDirectory) {
        // Try property first
        ConfigurationItem gitSource = gitDirectory.getProperty("gitSource");
        
        if (gitSource == null) {
            // Fallback: parse from ID (GitSource ID is parent of GitDirectory)
            String directoryId = gitDirectory.getId();
            // An ID without "/" has no parent to derive, so gitSource stays null and the check
            // below raises the error. For "Configuration/src/dir" the parent read is
            // "Configuration/src".
            if (directoryId != null && directoryId.contains("/")) {
                int lastSlash = directoryId.lastIndexOf('/');
                String parentId = directoryId.substring(0, lastSlash);
                // Any failure reading the parent is wrapped so the message names the derived
                // parent ID rather than the directory ID.
                try {
                    gitSource = ServiceHolder.getRepositoryService().read(parentId);
                } catch (Exception e) {
                    throw new RuntimeException("Could not find parent GitSource with ID: " + parentId, e);
                }
            }
        }
        
        // Reached when the property was unset and the ID gave no usable parent; the delegates rely
        // on a non-null result and call getProperty on it directly.
        if (gitSource == null) {
            throw new RuntimeException("Could not resolve parent GitSource for: " + gitDirectory.getId());
        }
        
        return gitSource;
    }
    
    /**
     * Resolves the parent GitDirectory from a GitPoll.
     * 
     * @param gitPoll the GitPoll CI
     * @return the parent GitDirectory CI
     */
    private static ConfigurationItem resolveGitDirectory(ConfigurationItem gitPoll) {
        // Try property first
        ConfigurationItem gitDirectory = gitPoll.getProperty("gitDirectory");
        
        if (gitDirectory == null) {
            // Fallback: parse from ID (GitDirectory ID is parent of GitPoll)
            String pollId = gitPoll.getId();
            // The same fallback as for GitSource: for a poll ID "a/b/poll" the directory read is
            // "a/b".
            if (pollId != null && pollId.contains("/")) {
                int lastSlash = pollId.lastIndexOf('/');
                String parentId = pollId.substring(0, lastSlash);
                try {
                    gitDirectory = ServiceHolder.getRepositoryService().read(parentId);
                } catch (Exception e) {
                    throw new RuntimeException("Could not find parent GitDirectory with ID: " + parentId, e);
                }
            }
        }
        
        if (gitDirectory == null) {
            throw new RuntimeException("Could not resolve parent GitDirectory for: " + gitPoll.getId());
        }
        
        return gitDirectory;
    }
    
    /**
     * Verifies that the given tag does not already exist on the remote repository.
     */
    private static void validateTagNotExists(String url, String username, String password,
            String gitRepositoryPath, String gitDirectoryId, String branch, String tagName) {
        // Only the duplicate-tag RuntimeException escapes this method; any checked failure from
        // the remote listing (unreachable host, rejected credentials) is swallowed, so the export
        // goes on and the tag conflict, if any, shows up only when the later steps push.
        try {
            org.eclipse.jgit.transport.CredentialsProvider credentials =
                (username != null && !username.isEmpty() && password != null && !password.isEmpty())
                    ? new UsernamePasswordCredentialsProvider(username, password)
                    : null;

            // Tags are checked with a remote listing, so nothing is cloned; the credentials stay
            // null unless both username and password are non-empty, so an anonymous remote is
            // queried without authentication.
            Collection<Ref> remoteTags = Git.lsRemoteRepository()
                .setRemote(url)
                .setTags(true)
                .setCredentialsProvider(credentials)
                .call();

            // Remote tag refs carry the full "refs/tags/" prefix, so a tag named "v1" is matched
            // against "refs/tags/v1"; the comparison is exact and case-sensitive.
            String tagRefName = "refs/tags/" + tagName;
            for (Ref tagRef : remoteTags) {
                if (tagRef.getName().equals(tagRefName)) {
                    throw new RuntimeException("Tag '" + tagName + "' already exists in the repository. " +
                        "Enter a different tag name, or leave it blank to auto-generate one.");
                }
            }
        } catch (RuntimeException e) {
            // Re-throw our own validation failure as-is
            throw e;
        } catch (Exception e) {
            // Failures to query remote tags are ignored here
        }
    }

    /**
     * Validates that the given source directory contains Configuration Items.
     * Checks the repository to ensure there are children at this path.
     *
     * @param path the source directory path to validate
     * @param fieldName the user-friendly field name for error messages
     * @throws RuntimeException if no Configuration Items are found at the given path
     */
    private static void validatePathContainsCIs(String path, String fieldName) {
        // Callers only pass paths they have already found to be non-blank, so this early return
        // matters only for other callers.
        if (path == null || path.trim().isEmpty()) {
            return; // Empty path is allowed (means not configured)
        }

        // Query the repository for children at this path; one result is enough
        java.util.List<ConfigurationItemId> children = ServiceHolder.getRepositoryService().query(
            null,
            path.trim(),
            null,
            null,
            null,
            null,
            0L,
            1L
        );

        // A null result is treated the same as an empty one, so the export fails fast before any
        // step runs rather than committing nothing.
        if (children == null || children.isEmpty()) {
            throw new RuntimeException(fieldName + " '" + path + "' is empty. No Configuration Items found to export.");
        }
    }

    /**
     * Validates that the given tag name is a valid Git tag name.
     * Tag names cannot contain whitespace or ~^:?*[]\, cannot start or end with a dot
     * and cannot contain "..".
     */
    private static boolean isValidGitTagName(String tagName) {
        // Callers pass a trimmed, non-empty name, so this guard only matters for other callers;
        // null or empty is never a valid tag.
        if (tagName == null || tagName.isEmpty()) {
            return false;
        }
        // The character class holds ~ ^ : ? * [ ] \ and any whitespace; the Java escapes double
        // up, so "\\\\" stands for a single backslash in the regex. A name such as "release 1" or
        // "v1:final" returns false.
        String invalidPattern = ".*[~^:?*\\[\\]\\\\\\s].*";
        if (tagName.matches(invalidPattern)) {
            return false;
        }
        // A leading or trailing dot and any ".." are rejected separately because the regex does
        // not cover them; "v1..2" and ".hidden" both fail here, while "v1.2" passes.
        if (tagName.startsWith(".") || tagName.endsWith(".") || tagName.contains("..")) {
            return false;
        }
        return true;
    }

    /**
     * Helper method to get boolean parameter with default value.
     *
     * @param runOpts the runtime parameters
     * @param name the parameter name
     * @param defaultValue the default value if parameter is not found
     * @return the boolean value of the parameter
     */
    static boolean getBooleanParam(Parameters runOpts, String name, boolean defaultValue) {
        // A null runOpts happens when the task is started without parameters; every flag then
        // takes its default.
        if (runOpts == null) {
            return defaultValue;
        }
        try {
            Object value = runOpts.getProperty(name);
            // The value may come back as a Boolean or as text; a String is parsed with
            // Boolean.parseBoolean, so anything other than a case-insensitive "true", including
            // "yes" or "1", reads as false instead of the default.
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof String) {
                return Boolean.parseBoolean((String) value);
            }
            // Any other type, including null for an absent parameter, falls back to the default,
            // so the import flags stay on unless they are explicitly turned off.
            return defaultValue;
        } catch (Exception e) {
            // If parameter doesn't exist or can't be accessed, return default
            return defaultValue;
        }
    }
}
