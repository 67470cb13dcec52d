package ai.digital.deploy.gitops;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * Interface for Git operations
 */
public interface GitOpsService {

    /**
     * Tests the Git connection with the given parameters
     *
     * @param url Git repository URL
     * @param branch Branch name
     * @param credentials Git credentials
     */
    void testConnection(String url, String branch, GitUserCredentials credentials);

    /**
     * Clones a Git repository to a local directory
     *
     * @param url Git repository URL
     * @param branch Branch name
     * @param credentials Git credentials
     * @param targetPath local path to clone to
     * @return the path to the cloned repository
     */
    String cloneRepository(String url, String branch, GitUserCredentials credentials, String targetPath);

    /**
     * Clones a Git repository to a local directory using a GitSource CI
     *
     * @param gitSource the GitSource Configuration Item
     * @param targetPath local path to clone to
     * @return the path to the cloned repository
     */
    String cloneRepository(ConfigurationItem gitSource, String targetPath);

    /**
     * Pulls the latest changes from the remote repository
     *
     * @param repositoryPath local path of the Git repository
     * @param credentials Git credentials
     * @return the path to the repository
     */
    String pullRepository(String repositoryPath, GitUserCredentials credentials);

    /**
     * Checks if a directory is a valid Git repository
     *
     * @param path the path to check
     * @return true if the path is a Git repository
     */
    boolean isGitRepository(String path);

    /**
     * Determines the actual repository path from the directory structure.
     *
     * @param url the Git repository URL, which names the repository folder
     * @param baseDirectory the base directory configured by the user
     * @return the actual repository path to use
     */
    String determineRepositoryPath(String url, String baseDirectory);
}
