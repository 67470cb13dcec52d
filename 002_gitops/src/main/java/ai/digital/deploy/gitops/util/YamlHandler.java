package ai.digital.deploy.gitops.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for handling YAML file operations.
 * <p>
 * Features:
 * <ul>
 *   <li>YAML file detection by file extension</li>
 *   <li>File reading helpers with error handling</li>
 * </ul>
 */
public class YamlHandler {

    private static final Logger logger = LoggerFactory.getLogger(YamlHandler.class);
    
    /**
     * Represents the result of reading a YAML file.
     */
    public static class YamlContent {
        private final String filePath;
        private final String content;
        private final boolean success;
        private final String errorMessage;
        
        public YamlContent(String filePath, String content, boolean success, String errorMessage) {
            this.filePath = filePath;
            this.content = content;
            this.success = success;
            this.errorMessage = errorMessage;
        }
        
        public String getFilePath() { return filePath; }
        public String getContent() { return content; }
        public boolean isSuccess() { return success; }
        public String getErrorMessage() { return errorMessage; }
        
        public static YamlContent success(String filePath, String content) {
            return new YamlContent(filePath, content, true, null);
        }
        
        public static YamlContent failure(String filePath, String errorMessage) {
            return new YamlContent(filePath, null, false, errorMessage);
        }
    }

    /**
     * Scans a repository directory for YAML files and reads their content.
     * This is the main entry point for YAML file extraction.
     *
     * @param repositoryPath root directory to scan
     * @return list of YamlContent objects containing file paths and their contents
     */
    public static List<YamlContent> scanAndReadYamlFiles(String repositoryPath) {
        // Never throws: scan errors become one failure entry keyed by repositoryPath.
        logger.info("Scanning for YAML files in repository: {}", repositoryPath);
        
        List<YamlContent> yamlContents = new ArrayList<>();
        
        try {
            // First, scan for all YAML files
            List<String> yamlFiles = scanForYamlFiles(repositoryPath);
            logger.info("Found {} YAML files to process", yamlFiles.size());
            
            // Then read the content of each file
            for (String yamlFilePath : yamlFiles) {
                YamlContent yamlContent = readYamlFile(yamlFilePath);
                yamlContents.add(yamlContent);
                
                if (yamlContent.isSuccess()) {
                    logger.debug("Successfully read YAML file: {}", yamlFilePath);
                } else {
                    logger.warn("Failed to read YAML file: {} - {}", yamlFilePath, yamlContent.getErrorMessage());
                }
            }
            
        } catch (Exception e) {
            logger.error("Error during YAML scanning and reading: {}", e.getMessage(), e);
            // This entry is counted as a failed file in the totals below even though it is not a
            // file.
            yamlContents.add(YamlContent.failure(repositoryPath, "Failed to scan repository: " + e.getMessage()));
        }
        
        // Failures are everything that did not succeed, so the two counts always add up to the
        // list size.
        long successCount = yamlContents.stream().mapToInt(content -> content.isSuccess() ? 1 : 0).sum();
        logger.info("YAML scanning complete: {} successful, {} failed out of {} total files", 
                   successCount, yamlContents.size() - successCount, yamlContents.size());
        
        return yamlContents;
    }
    
    /**
     * Reads the content of a YAML file.
     *
     * @param yamlFilePath path to the YAML file
     * @return YamlContent object with file content or error
     */
    private static YamlContent readYamlFile(String yamlFilePath) {
        try {
            String content = Files.readString(Paths.get(yamlFilePath));
            
            // Whitespace-only files count as success with empty content, so callers cannot tell
            // them apart from truly empty files.
            if (content == null || content.trim().isEmpty()) {
                logger.debug("YAML file is empty: {}", yamlFilePath);
                return YamlContent.success(yamlFilePath, ""); // Empty files are valid YAML
            }
            
            return YamlContent.success(yamlFilePath, content);
            
        } catch (IOException e) {
            logger.error("Failed to read YAML file: {} - {}", yamlFilePath, e.getMessage());
            return YamlContent.failure(yamlFilePath, "IO Error: " + e.getMessage());
            
        } catch (Exception e) {
            logger.error("Unexpected error reading YAML file: {} - {}", yamlFilePath, e.getMessage());
            return YamlContent.failure(yamlFilePath, "Unexpected error: " + e.getMessage());
        }
    }
    /**
     * Recursively scans a directory for YAML files (.yml and .yaml extensions).
     *
     * @param directoryPath the root directory to scan
     * @return list of absolute paths to found YAML files
     */
    public static List<String> scanForYamlFiles(String directoryPath) throws IOException {
        logger.info("Scanning directory for YAML files: {}", directoryPath);

        Path startPath = Paths.get(directoryPath);

        // A missing path or a plain file yields an empty list, not an IOException.
        if (!Files.exists(startPath) || !Files.isDirectory(startPath)) {
            logger.warn("Directory does not exist or is not a directory: {}", directoryPath);
            return new ArrayList<>();
        }

        List<String> yamlFiles = new ArrayList<>();

        // Files.walk follows no symbolic links and must be closed; try-with-resources releases the
        // directory handles.
        try (Stream<Path> paths = Files.walk(startPath)) {
            yamlFiles = paths
                .filter(Files::isRegularFile)
                .filter(path -> {
                    // Matching is case-insensitive, so "APP.YML" is included.
                    String fileName = path.getFileName().toString().toLowerCase();
                    return fileName.endsWith(".yml") || fileName.endsWith(".yaml");
                })
                .map(Path::toAbsolutePath)
                .map(Path::toString)
                .collect(Collectors.toList());

        } catch (IOException e) {
            logger.error("Error scanning directory for YAML files: {}", directoryPath, e);
            // Rethrown so scanAndReadYamlFiles records one repository-level failure.
            throw e;
        }

        logger.info("Found {} YAML files in directory: {}", yamlFiles.size(), directoryPath);

        if (logger.isDebugEnabled()) {
            yamlFiles.forEach(file -> logger.debug("Found YAML file: {}", file));
        }

        return yamlFiles;
    }

    /**
     * Gets a relative path for display purposes.
     * Removes the scanned directory path prefix to create cleaner display paths.
     *
     * @param repositoryPath the root path that was scanned
     * @param filePath the full path to the YAML file
     * @return relative path suitable for display
     */
    public static String getRelativePathForDisplay(String repositoryPath, String filePath) {
        if (repositoryPath == null || filePath == null) {
            return filePath;
        }

        // Plain string prefix test: "/repo" also matches "/repo2/a.yml", leaving "2/a.yml".
        if (filePath.startsWith(repositoryPath)) {
            String relativePath = filePath.substring(repositoryPath.length());
            // Remove leading slash/backslash if present
            return relativePath.replaceFirst("^[/\\\\]", "");
        }

        return filePath;
    }

    /**
     * Gets a relative path from the base directory.
     * Used for converting absolute file paths to relative paths within a repository.
     *
     * @param basePath the base directory path
     * @param filePath the full path to the file
     * @return relative path from base to file
     */
    public static String getRelativePath(String basePath, String filePath) {
        try {
            Path base = Paths.get(basePath).toAbsolutePath();
            Path file = Paths.get(filePath).toAbsolutePath();
            // relativize needs both paths of the same kind; a mismatch such as different Windows
            // roots throws and the original path is returned.
            String relativePath = base.relativize(file).toString();
            // Normalize path separators for cross-platform compatibility
            return relativePath.replace("\\", "/");
        } catch (Exception e) {
            logger.debug("Could not get relative path for {} from {}", filePath, basePath);
            return filePath;
        }
    }

    /**
     * Extracts repository name from Git URL.
     * 
     * Examples:
     * - https://github.com/user/repo.git -> repo
     * - git@github.com:user/repository.git -> repository  
     * - https://bitbucket.org/team/project.git -> project
     * - https://gitlab.com/group/subgroup/repo.git -> repo
     * 
     * @param url the Git repository URL
     * @return the repository name without .git extension, or null if cannot be extracted
     */
    static String extractRepoName(String url) {
        if (url == null) return null;
        
        // Handle trailing slash
        String cleanUrl = url.trim();
        // Only one trailing slash is dropped, so "x.git/" becomes "x.git" and then "x".
        if (cleanUrl.endsWith("/")) {
            cleanUrl = cleanUrl.substring(0, cleanUrl.length() - 1);
        }
        
        // Remove .git extension if present
        if (cleanUrl.endsWith(".git")) {
            cleanUrl = cleanUrl.substring(0, cleanUrl.length() - 4);
        }
        
        // Extract the last segment after / or :
        if (cleanUrl.contains("/")) {
            return cleanUrl.substring(cleanUrl.lastIndexOf("/") + 1);
        } else if (cleanUrl.contains(":")) {
            return cleanUrl.substring(cleanUrl.lastIndexOf(":") + 1);
        }
        
        return null;
    }

    /**
     * Extracts repository name from Git URL for use as directory name.
     * Uses extractRepoName and replaces characters unsafe for directory names.
     *
     * @param url the Git repository URL
     * @return the sanitized repository name without .git extension, or "unknown-repo" if cannot be extracted
     */
    public static String extractRepositoryName(String url) {
        try {
            String repoName = extractRepoName(url);
            if (repoName == null || repoName.isEmpty()) {
                return "unknown-repo";
            }
            // Sanitize the repository name for use as a directory name
            return repoName.replaceAll("[^a-zA-Z0-9_-]", "_");
        } catch (Exception e) {
            logger.warn("Failed to extract repository name from URL: {}", url, e);
            return "unknown-repo";
        }
    }

    /**
     * Generates a single-line, relative GitOps file path using Git URL information.
     * Format: "repoName/relativePath"
     * 
     * Examples:
     * - https://github.com/user/repo.git + /tmp/repos/123/k8s/app.yaml
     *   → "repo/k8s/app.yaml"
     * - git@bitbucket.org:team/project.git + /tmp/repos/456/deploy/config.yml  
     *   → "project/deploy/config.yml"
     * - Fallback case (null URL): /tmp/repos/123/app.yaml
     *   → "app.yaml"
     * 
     * @param yamlFile absolute path to the YAML file
     * @param localRepoDir root directory of the cloned repository  
     * @param gitRemoteUrl remote URL of the Git repository
     * @return single-line path for GitOps file identification
     */
    public static String getRelativeYamlPath(Path yamlFile, String localRepoDir, String gitRemoteUrl) {
        if (localRepoDir != null) {
            // Get path relative to the cloned repository  
            String relativePath = Paths.get(localRepoDir).relativize(yamlFile).toString();
            // Normalize path separators for cross-platform compatibility
            relativePath = relativePath.replace("\\", "/");
            
            // Extract repo name from Git URL
            String repoName = extractRepoName(gitRemoteUrl);
            // Unlike extractRepositoryName, the name here is not sanitized and null means no repo
            // prefix at all.
            if (repoName != null) {
                // Format: "repoName/relativePath"
                return repoName + "/" + relativePath;
            } else {
                // Fallback: just relative path if URL parsing fails
                return relativePath;
            }
        } else {
            // Fallback: just filename if no repo directory provided
            return yamlFile.getFileName().toString();
        }
    }
    
    /**
     * Extracts organization/user name from Git repository URL.
     * 
     * Examples:
     * - https://github.com/ExampleOrg/repo.git -> exampleorg
     * - git@github.com:ExampleOrg/repo.git -> exampleorg
     * - https://bitbucket.org/team/project.git -> team
     * - https://gitlab.com/group/subgroup/repo.git -> group
     * 
     * @param url the Git repository URL
     * @return the organization name or null if cannot be extracted
     */
    public static String extractOrganizationName(String url) {
        try {
            // Lower-cased first, so the result is always lower case, e.g. "ExampleOrg" becomes
            // "exampleorg"; a null url throws and is caught, returning null.
            String cleanUrl = url.toLowerCase().trim();
            // A port after a scheme's host, as in "https://host:8443/org/repo.git", is no path part.
            cleanUrl = cleanUrl.replaceFirst("^([a-z+]+://[^/]*):\\d+/", "$1/");
            
            // Remove protocol prefixes
            cleanUrl = cleanUrl.replaceFirst("^https?://", "");
            cleanUrl = cleanUrl.replaceFirst("^git@", "");
            // Strips any remaining user-info such as "user@" left before the host.
            cleanUrl = cleanUrl.replaceFirst("^[^@]*@", "");
            
            // Handle GitHub/Bitbucket format: github.com:org/repo.git
            if (cleanUrl.contains(":") && !cleanUrl.startsWith("http")) {
                // For "github.com:org/repo.git" parts[1] is "org/repo.git", giving "org".
                String[] parts = cleanUrl.split(":");
                if (parts.length > 1) {
                    String pathPart = parts[1];
                    if (pathPart.contains("/")) {
                        String orgName = pathPart.substring(0, pathPart.indexOf("/"));
                        return sanitizeDirectoryName(orgName);
                    }
                }
            }
            
            // Handle HTTPS format: domain.com/org/repo.git
            if (cleanUrl.contains("/")) {
                String[] segments = cleanUrl.split("/");
                // Find the first segment after domain that's not a domain part
                for (int i = 0; i < segments.length - 1; i++) {
                    String segment = segments[i];
                    // Skip domain parts (e.g., "github.com", "gitlab.com")
                    if (!segment.contains(".") && !segment.isEmpty()) {
                        return sanitizeDirectoryName(segment);
                    }
                }
            }
            
            return null; // Fallback - organization name not found
            
        } catch (Exception e) {
            logger.debug("Failed to extract organization name from URL: {}", url, e);
            return null;
        }
    }

    
    /**
     * Sanitizes directory names for safe filesystem usage.
     * Removes or replaces invalid characters.
     */
    public static String sanitizeDirectoryName(String name) {
        // Blank input gives "unknown", which createOrgPrefixedRepositoryName treats as no
        // organization.
        if (name == null || name.trim().isEmpty()) {
            return "unknown";
        }
        
        // Remove or replace invalid filesystem characters
        return name.replaceAll("[^a-zA-Z0-9_-]", "_");
    }
    
    /**
     * Creates a repository name combined with the organization name.
     * 
     * Format: reponame_orgname (e.g., customer-service_exampleorg)
     * If organization cannot be extracted, falls back to just repository name.
     * 
     * @param url the Git repository URL
     * @return organization-combined repository name or plain repository name as fallback
     */
    public static String createOrgPrefixedRepositoryName(String url) {
        try {
            String repoName = extractRepositoryName(url);
            String orgName = extractOrganizationName(url);
            
            // Any missing organization keeps just the repository name, e.g. "repo" instead of
            // "repo_org".
            if (orgName == null || orgName.trim().isEmpty() || orgName.equals("unknown")) {
                return repoName; // Fallback: just repository name
            }
            
            return repoName + "_" + orgName; // Format: reponame_orgname
            
        } catch (Exception e) {
            logger.warn("Failed to create org-prefixed repository name for URL: {}", url, e);
            return "unknown-repo"; // Ultimate fallback
        }
    }

    /**
     * Creates a folder name for Git repositories grouped under GitDirectory.
     * This method creates a folder name with the pattern: Folder_{idHash}_{username}_{cleanRepoName}_{branch}
     * The ID hash is derived from the GitDirectory ID.
     * 
     * @param gitDirectoryId the GitDirectory document ID (for uniqueness)
     * @param username the Git credentials username (or "unknown" if null)
     * @param url the Git repository URL
     * @param branch the branch name (or "main" if null)
     * @return formatted folder name: "Folder_{idHash}_{username}_{cleanRepoName}_{branch}"
     */
    public static String createGitRepoFolderName(String gitDirectoryId, String username, String url, String branch) {
        // Unsafe characters are already replaced by extractRepositoryName; "unknown-repo" is used
        // when no name is found.
        String repoName = extractRepositoryName(url);
        
        // Sanitize username and branch for filesystem
        String sanitizedUsername = sanitizeDirectoryName(username != null ? username : "unknown");
        String sanitizedBranch = sanitizeDirectoryName(branch != null ? branch : "main");
        
        // Generate short hash for GitDirectory ID uniqueness
        String idHash = generateShortHash(gitDirectoryId);
        
        // Create folder name: Folder_{idHash}_{username}_{cleanRepoName}_{branch}
        return String.format("Folder_%s_%s_%s_%s", idHash, sanitizedUsername, repoName, sanitizedBranch);
    }
    
    /**
     * Generates a short hash from a string for folder name uniqueness.
     * Returns 8-character hex representation of the hash.
     */
    public static String generateShortHash(String input) {
        // Null and empty IDs share the same hash, so their folder names differ only in the other
        // parts.
        if (input == null || input.isEmpty()) {
            return "00000000";
        }
        int hash = input.hashCode();
        // Masking to an unsigned long keeps negative hash codes as 8 hex digits, e.g. -1 becomes
        // "ffffffff" and 255 becomes "000000ff".
        return String.format("%08x", hash & 0xFFFFFFFFL);
    }

}
