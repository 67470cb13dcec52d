package ai.digital.deploy.gitops.secrets;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Utility class for managing secrets in the XLD_GITOPS_SECRETS database table.
 *
 * <p>This class provides methods to store, retrieve, and clear secrets
 * for different entity types in GitOps export/import operations.
 *
 * <p>Secrets are indexed by CI ID and entity type.
 */
public final class GitOpsSecretsPropertyAccessor {

  private GitOpsSecretsPropertyAccessor() {
    // Utility class - prevent instantiation
  }

  /**
   * Saves secrets to the XLD_GITOPS_SECRETS database table for the specified entity type. The
   * given secrets are merged into any existing secrets for the same CI and entity type.
   *
   * @param gitDirectoryId The Git directory ID (CI path, e.g., "Infrastructure")
   * @param entityType The GitOps entity type (INFRASTRUCTURE, ENVIRONMENT, etc.)
   * @param secrets Map of secret key-value pairs
   * @param ctx ExecutionContext for logging
   */
  public static void saveSecrets(
      String gitDirectoryId,
      GitOpsEntityType entityType,
      Map<String, String> secrets,
      ExecutionContext ctx) {

    if (secrets == null || secrets.isEmpty()) {
      return; // Nothing to save
    }

    GitOpsSecretRepository repo = GitOpsSecretRepositoryImpl.getInstance();
    // Secrets are keyed by the numeric CI id, so the directory CI must exist before saving.
    Long ciId = repo.getCiIdByPath(gitDirectoryId);

    if (ciId == null) {
      // Unlike loadSecrets, saving with an unknown path throws instead of doing nothing.
      throw new RuntimeException("CI not found: " + gitDirectoryId);
    }

    // Write to database
    ctx.logOutput(
        "Saving " + secrets.size() + " secret(s) to XLD_GITOPS_SECRETS table " +
        "for " + entityType.getCode() + " (CI ID: " + ciId + ")");

    // Load existing secrets for this CI and entity type (if any)
    Map<String, String> existingSecrets = repo.loadSecrets(ciId, entityType.getEntityTypeChar());

    // Merge new secrets into existing map (new secrets override existing ones with same key)
    Map<String, String> mergedSecrets = new HashMap<>(existingSecrets);
    // New values win on key clashes; keys not in the new export stay stored, so stale secrets are
    // never pruned.
    mergedSecrets.putAll(secrets);

    // Save merged secrets
    repo.saveSecrets(ciId, entityType.getEntityTypeChar(), mergedSecrets);

    ctx.logOutput("Secrets saved successfully to XLD_GITOPS_SECRETS table");
  }

  /**
   * Saves secrets from a Properties object to the database table. This is a convenience overload
   * for code that already has secrets in Properties format.
   *
   * @param gitDirectoryId The Git directory ID (CI path, e.g., "Infrastructure")
   * @param entityType The GitOps entity type (INFRASTRUCTURE, ENVIRONMENT, etc.)
   * @param secretsProps Properties object containing the secrets
   * @param ctx ExecutionContext for logging
   */
  public static void saveSecrets(
      String gitDirectoryId,
      GitOpsEntityType entityType,
      Properties secretsProps,
      ExecutionContext ctx) {

    if (secretsProps == null || secretsProps.isEmpty()) {
      return; // Nothing to save
    }

    // Convert Properties to Map
    Map<String, String> secretsMap = new HashMap<>();
    for (String key : secretsProps.stringPropertyNames()) {
      secretsMap.put(key, secretsProps.getProperty(key));
    }

    saveSecrets(gitDirectoryId, entityType, secretsMap, ctx);
  }

  /**
   * Loads secrets for a CI and entity type from the database.
   *
   * @param gitDirectoryId The Git directory ID (CI path, e.g., "Infrastructure")
   * @param entityType The GitOps entity type (INFRASTRUCTURE, ENVIRONMENT, etc.)
   * @return Map of secret key-value pairs, or empty map if CI not found
   */
  public static Map<String, String> loadSecrets(
      String gitDirectoryId, GitOpsEntityType entityType) {

    GitOpsSecretRepository repo = GitOpsSecretRepositoryImpl.getInstance();
    Long ciId = repo.getCiIdByPath(gitDirectoryId);

    if (ciId == null) {
      // CI not found
      return Collections.emptyMap();
    }

    // Load secrets from database
    return repo.loadSecrets(ciId, entityType.getEntityTypeChar());
  }

  /**
   * Loads secrets and returns them as a Properties object. This is a convenience overload for code
   * that needs Properties format.
   *
   * @param gitDirectoryId The Git directory ID (CI path, e.g., "Infrastructure")
   * @param entityType The GitOps entity type (INFRASTRUCTURE, ENVIRONMENT, etc.)
   * @return Properties object containing the secrets
   */
  public static Properties loadSecretsAsProperties(
      String gitDirectoryId, GitOpsEntityType entityType) {

    Map<String, String> secretsMap = loadSecrets(gitDirectoryId, entityType);
    Properties props = new Properties();
    // Properties.putAll accepts the map as is; a null key or value from the repository would throw
    // here.
    props.putAll(secretsMap);
    return props;
  }

  /**
   * Clears secrets for a CI and entity type from the database.
   *
   * @param gitDirectoryId The Git directory ID (CI path, e.g., "Infrastructure")
   * @param entityType The GitOps entity type (INFRASTRUCTURE, ENVIRONMENT, etc.)
   */
  public static void clearSecrets(String gitDirectoryId, GitOpsEntityType entityType) {
    GitOpsSecretRepository repo = GitOpsSecretRepositoryImpl.getInstance();
    Long ciId = repo.getCiIdByPath(gitDirectoryId);

    // Clearing an unknown path is a silent no-op.
    if (ciId != null) {
      repo.deleteSecrets(ciId, entityType.getEntityTypeChar());
    }
  }

  /**
   * Checks if secrets exist for a CI and entity type in the database.
   *
   * @param gitDirectoryId The Git directory ID (CI path, e.g., "Infrastructure")
   * @param entityType The GitOps entity type (INFRASTRUCTURE, ENVIRONMENT, etc.)
   * @return true if secrets exist, false otherwise
   */
  public static boolean hasSecrets(String gitDirectoryId, GitOpsEntityType entityType) {
    // Performs a full load just to test emptiness, so each call does a repository read.
    return !loadSecrets(gitDirectoryId, entityType).isEmpty();
  }
}
