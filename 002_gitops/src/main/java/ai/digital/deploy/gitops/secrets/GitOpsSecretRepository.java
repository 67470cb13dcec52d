package ai.digital.deploy.gitops.secrets;

import java.util.Map;

/**
 * Repository interface for GitOps secrets stored in the database.
 * Values are encrypted using XLD's PasswordEncrypter.
 */
public interface GitOpsSecretRepository {

    /**
     * Save secrets for a configuration item and entity type (batch operation).
     * Secrets that already exist are updated; new secrets are inserted.
     *
     * @param ciId       The configuration item ID
     * @param entityType The entity type
     * @param secrets    Map of secret names to their values
     */
    void saveSecrets(long ciId, char entityType, Map<String, String> secrets);

    /**
     * Load all secrets for a configuration item and entity type.
     *
     * @param ciId       The configuration item ID
     * @param entityType The entity type
     * @return Map of secret names to their decrypted values
     */
    Map<String, String> loadSecrets(long ciId, char entityType);

    /**
     * Delete all secrets for a specific entity type of a configuration item.
     *
     * @param ciId       The configuration item ID
     * @param entityType The entity type
     * @return Number of rows deleted
     */
    int deleteSecrets(long ciId, char entityType);

    /**
     * Delete all secrets for a configuration item.
     *
     * @param ciId The configuration item ID
     * @return Number of rows deleted
     */
    int deleteAllSecrets(long ciId);

    /**
     * Get the configuration item ID for a given path.
     *
     * @param ciPath The configuration item path
     * @return The ciId, or null if not found
     */
    Long getCiIdByPath(String ciPath);
}
