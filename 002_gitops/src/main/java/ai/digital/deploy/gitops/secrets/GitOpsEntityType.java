package ai.digital.deploy.gitops.secrets;

/**
 * Represents the four entity types managed by Configuration as Code.
 * Each entity type maps to a git source directory prefix, a secrets
 * property name on git.GitDirectory, and an entity type character code.
 */
public enum GitOpsEntityType {

    /**
     * Constant order matters: fromSourceDir returns the first match, though the directory prefixes
     * are distinct and none contains a slash.
     */
    INFRASTRUCTURE("Infra", "infrastructureSecrets", "Infrastructure"),
    ENVIRONMENT("Env", "environmentSecrets", "Environments"),
    CONFIGURATION("Config", "configurationSecrets", "Configuration"),
    APPLICATION("App", "applicationSecrets", "Applications");

    private final String code;
    private final String propertyName;
    private final String directoryPrefix;

    /**
     * Arguments are the short code, the git.GitDirectory secrets property name and the source
     * directory prefix, in that order.
     */
    GitOpsEntityType(String code, String propertyName, String directoryPrefix) {
        this.code = code;
        this.propertyName = propertyName;
        this.directoryPrefix = directoryPrefix;
    }

    /**
     * Returns the short code of the entity type (e.g. "Infra", "Env").
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the property name on git.GitDirectory for storing secrets
     * (e.g. "infrastructureSecrets", "environmentSecrets").
     */
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Returns the git source directory prefix (e.g. "Infrastructure", "Environments").
     */
    public String getDirectoryPrefix() {
        return directoryPrefix;
    }

    /**
     * Returns the entity type character used in the secrets table
     * (e.g. 'I' for Infrastructure, 'E' for Environment).
     */
    public char getEntityTypeChar() {
        // These characters are the stored key in the secrets table; changing one orphans rows
        // already saved under the old character.
        switch (this) {
            case INFRASTRUCTURE:
                return 'I';
            case ENVIRONMENT:
                return 'E';
            case CONFIGURATION:
                return 'C';
            case APPLICATION:
                return 'A';
            default:
                throw new IllegalStateException("Unknown entity type: " + this);
        }
    }

    /**
     * Resolves an entity type from its short code (e.g. "Infra" → INFRASTRUCTURE).
     *
     * @param code the short code, case-insensitive
     * @return the matching enum constant
     * @throws IllegalArgumentException if no match
     */
    public static GitOpsEntityType fromCode(String code) {
        for (GitOpsEntityType type : values()) {
            // Case-insensitive, so "infra" and "INFRA" both resolve; a null code matches nothing
            // and falls through to the exception.
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown GitOps entity type code: " + code);
    }

    /**
     * Resolves an entity type from a git source directory path.
     * Matches if the sourceDir starts with or equals a known directory prefix.
     *
     * @param sourceDir the git source directory (e.g. "Infrastructure", "Infrastructure/Servers")
     * @return the matching enum constant
     * @throws IllegalArgumentException if no match
     */
    public static GitOpsEntityType fromSourceDir(String sourceDir) {
        if (sourceDir == null || sourceDir.isEmpty()) {
            throw new IllegalArgumentException("Source directory cannot be null or empty");
        }

        for (GitOpsEntityType type : values()) {
            // Requiring the slash keeps "InfrastructureX" from matching "Infrastructure", while
            // the exact prefix alone still matches.
            if (sourceDir.startsWith(type.directoryPrefix + "/") || sourceDir.equals(type.directoryPrefix)) {
                return type;
            }
        }

        throw new IllegalArgumentException("Cannot determine entity type from source directory: " + sourceDir);
    }
}
