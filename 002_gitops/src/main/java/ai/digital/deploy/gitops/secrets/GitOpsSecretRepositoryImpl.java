/*
 * Stores named secret strings in the XLD_GITOPS_SECRETS table, keyed by configuration item id,
 * name and a one-character entity type. Values pass through PasswordEncrypter on the way in and
 * out. A single lazily created instance serves all callers and holds no state of its own. It
 * fetches the JdbcTemplate and transaction manager from the Spring application context on every
 * call, so that context must be available before any method runs. Saves and deletes run inside a
 * transaction while reads do not, and getCiIdByPath resolves a path in XLD_CIS to the id the other
 * methods take.
 */
package ai.digital.deploy.gitops.secrets;

import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlplatform.spring.SpringContextHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Repository implementation for GitOps secrets stored in the database.
 * Provides methods to save and load secret values using XLD's Spring JDBC infrastructure.
 *
 * Security considerations:
 * - Secret values are stored encrypted in the database using PasswordEncrypter
 */
public class GitOpsSecretRepositoryImpl implements GitOpsSecretRepository {

    /**
     * Identifiers are double-quoted, so engines that honour quoted names match them
     * case-sensitively; the char entity type is bound everywhere as a one-character string.
     */
    private static final String INSERT_SECRET =
        "INSERT INTO \"XLD_GITOPS_SECRETS\" (\"ci_id\", \"name\", \"entity_type\", \"secret_value\") VALUES (?, ?, ?, ?)";

    private static final String UPDATE_SECRET =
        "UPDATE \"XLD_GITOPS_SECRETS\" SET \"secret_value\" = ? WHERE \"ci_id\" = ? AND \"name\" = ? AND \"entity_type\" = ?";

    private static final String SELECT_SECRET_EXISTS =
        "SELECT COUNT(*) FROM \"XLD_GITOPS_SECRETS\" WHERE \"ci_id\" = ? AND \"name\" = ? AND \"entity_type\" = ?";

    private static final String SELECT_SECRETS =
        "SELECT \"name\", \"secret_value\" FROM \"XLD_GITOPS_SECRETS\" WHERE \"ci_id\" = ? AND \"entity_type\" = ?";

    private static final String DELETE_SECRETS_BY_TYPE =
        "DELETE FROM \"XLD_GITOPS_SECRETS\" WHERE \"ci_id\" = ? AND \"entity_type\" = ?";

    private static final String DELETE_ALL_SECRETS =
        "DELETE FROM \"XLD_GITOPS_SECRETS\" WHERE \"ci_id\" = ?";

    private static final String SELECT_CI_ID_BY_PATH =
        "SELECT \"ID\" FROM \"XLD_CIS\" WHERE \"path\" = ?";

    /**
     * The field is volatile so that a thread seeing a non-null reference in getInstance's
     * unsynchronized first check also sees a fully constructed object.
     */
    private static volatile GitOpsSecretRepositoryImpl instance;

    private GitOpsSecretRepositoryImpl() {
    }

    /**
     * This is double-checked locking: the second null test inside the lock stops two threads that
     * both passed the first test from each creating an instance.
     */
    public static GitOpsSecretRepositoryImpl getInstance() {
        if (instance == null) {
            synchronized (GitOpsSecretRepositoryImpl.class) {
                if (instance == null) {
                    instance = new GitOpsSecretRepositoryImpl();
                }
            }
        }
        return instance;
    }

    /**
     * The bean is looked up on each call rather than cached, so it always comes from whatever
     * context SpringContextHolder holds at that moment.
     */
    private JdbcTemplate getJdbcTemplate() {
        return SpringContextHolder.getApplicationContext().getBean(JdbcTemplate.class);
    }

    /**
     * A new TransactionTemplate with default settings is built per call, so a caller already
     * inside a transaction joins it under the default propagation.
     */
    private TransactionTemplate getTransactionTemplate() {
        PlatformTransactionManager txManager = SpringContextHolder.getApplicationContext()
            .getBean(PlatformTransactionManager.class);
        return new TransactionTemplate(txManager);
    }

    @Override
    public void saveSecrets(long ciId, char entityType, Map<String, String> secrets) {
        // Null or empty input returns before any encrypter, transaction or database access.
        if (secrets == null || secrets.isEmpty()) {
            return;
        }

        // Encrypt all secret values before storing
        final PasswordEncrypter encrypter = PasswordEncrypter.getInstance();

        // All inserts and updates for the map run in one transaction, so a runtime exception on
        // any entry rolls back the entries already written in this call.
        getTransactionTemplate().executeWithoutResult(status -> {
            final JdbcTemplate jdbc = getJdbcTemplate();
            String entityTypeStr = String.valueOf(entityType);

            for (Map.Entry<String, String> entry : secrets.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();

                // Encrypt the value before storing
                String encryptedValue = (value != null && !value.isEmpty())
                    ? encrypter.ensureEncrypted(value)
                    : value;

                // Check if secret exists
                Integer count = jdbc.queryForObject(
                    SELECT_SECRET_EXISTS,
                    Integer.class,
                    ciId, name, entityTypeStr
                );

                // A count above zero for the same ciId, name and type means a row exists and only
                // its value is replaced. For example, saving {"token":"a"} and then {"token":"b"}
                // for ci 5 and type 'S' leaves one row holding the encrypted "b".
                if (count != null && count > 0) {
                    // Update existing secret
                    jdbc.update(
                        UPDATE_SECRET,
                        encryptedValue, ciId, name, entityTypeStr
                    );
                } else {
                    // Insert new secret
                    jdbc.update(
                        INSERT_SECRET,
                        ciId, name, entityTypeStr, encryptedValue
                    );
                }
            }
        });
    }

    @Override
    public Map<String, String> loadSecrets(long ciId, char entityType) {
        final JdbcTemplate jdbc = getJdbcTemplate();
        String entityTypeStr = String.valueOf(entityType);
        final PasswordEncrypter encrypter = PasswordEncrypter.getInstance();

        List<Map<String, Object>> rows = jdbc.queryForList(
            SELECT_SECRETS,
            ciId, entityTypeStr
        );

        // No rows yields an immutable empty map, whereas a non-empty result is returned as a
        // mutable HashMap.
        if (rows.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, String> secrets = new HashMap<>();
        for (Map<String, Object> row : rows) {
            String name = (String) row.get("name");
            String storedValue = (String) row.get("secret_value");
            String decryptedValue = null;
            // Null or empty stored values skip decryption and map to null, so a secret saved as an
            // empty string loads back as null.
            if (storedValue != null && !storedValue.isEmpty()) {
                // Decrypt the stored value before returning
                decryptedValue = encrypter.ensureDecrypted(storedValue);
            }
            secrets.put(name, decryptedValue);
        }

        return secrets;
    }

    @Override
    public int deleteSecrets(long ciId, char entityType) {
        // The method returns the DELETE's row count, which is zero when nothing matched.
        return getTransactionTemplate().execute(status -> {
            final JdbcTemplate jdbc = getJdbcTemplate();
            return jdbc.update(
                DELETE_SECRETS_BY_TYPE,
                ciId, String.valueOf(entityType)
            );
        });
    }

    @Override
    public int deleteAllSecrets(long ciId) {
        return getTransactionTemplate().execute(status -> {
            final JdbcTemplate jdbc = getJdbcTemplate();
            return jdbc.update(
                DELETE_ALL_SECRETS,
                ciId
            );
        });
    }

    @Override
    public Long getCiIdByPath(String ciPath) {
        final JdbcTemplate jdbc = getJdbcTemplate();

        // Normalize path to always use leading slash for DB lookup
        // (handles both 'Folder/App' and '/Folder/App' formats)
        String normalizedPath = ciPath.startsWith("/") ? ciPath : "/" + ciPath;

        try {
            return jdbc.queryForObject(
                SELECT_CI_ID_BY_PATH,
                Long.class,
                normalizedPath
            );
        } catch (Exception e) {
            // queryForObject throws when no row or more than one row matches; that exception, like
            // any other failure of the query, becomes a null result.
            return null;
        }
    }
}
