/*
 * Singleton JDBC access to the GitOps artifact table, fetching the server's JdbcTemplate from the
 * Spring context on every call instead of holding it. saveArtifact works as an upsert keyed by
 * GitDirectory, CI path and file name, through a findArtifact lookup first. The checksum queries
 * let callers tell whether a content checksum is still referenced by any GitOps row or held by the
 * core artifact store's XLD_ARTIFACT_DATA. Identifiers are double-quoted, so the database matches
 * table and column names exactly as written.
 */
package ai.digital.deploy.sql.gitops;

import com.torrotro.xlplatform.spring.SpringContextHolder;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * JDBC repository for XLD_GITOPS_ARTIFACTS over the server's JdbcTemplate; the two storage lookups
 * read the core artifact store's XLD_ARTIFACT_DATA.
 */
public class GitOpsArtifactRepositoryImpl implements GitOpsArtifactRepository {

    private static final String COLUMNS =
        "\"id\", \"git_directory_id\", \"ci_path\", \"entity_type\", \"filename\", \"content_checksum\"";

    private static final String SELECT_ARTIFACT =
        "SELECT " + COLUMNS + " FROM \"XLD_GITOPS_ARTIFACTS\" WHERE \"git_directory_id\" = ? AND \"ci_path\" = ? AND \"filename\" = ?";

    private static final String SELECT_BY_ROOT =
        "SELECT " + COLUMNS + " FROM \"XLD_GITOPS_ARTIFACTS\" WHERE \"git_directory_id\" = ? AND \"entity_type\" = ? ORDER BY \"id\"";

    private static final String INSERT_ARTIFACT =
        "INSERT INTO \"XLD_GITOPS_ARTIFACTS\" (\"git_directory_id\", \"ci_path\", \"entity_type\", \"filename\", \"content_checksum\") VALUES (?, ?, ?, ?, ?)";

    private static final String UPDATE_ARTIFACT =
        "UPDATE \"XLD_GITOPS_ARTIFACTS\" SET \"entity_type\" = ?, \"content_checksum\" = ? WHERE \"id\" = ?";

    private static final String COUNT_BY_CHECKSUM =
        "SELECT COUNT(*) FROM \"XLD_GITOPS_ARTIFACTS\" WHERE \"content_checksum\" = ?";

    private static final String SELECT_CI_ID_BY_PATH =
        "SELECT \"ID\" FROM \"XLD_CIS\" WHERE \"path\" = ?";

    private static final String COUNT_STORAGE_BY_CHECKSUM =
        "SELECT COUNT(*) FROM \"XLD_ARTIFACT_DATA\" WHERE \"checksum\" = ?";

    private static final String SELECT_STORAGE_CHECKSUM =
        "SELECT \"checksum\" FROM \"XLD_ARTIFACT_DATA\" WHERE \"ci_path\" = ?";

    /**
     * entity_type is stored as a one-character string, and the first character of the stored value
     * is read back as the char.
     */
    private static final RowMapper<GitOpsArtifactRecord> ROW = (rs, i) -> new GitOpsArtifactRecord(
        rs.getLong("id"), rs.getLong("git_directory_id"), rs.getString("ci_path"),
        rs.getString("entity_type").charAt(0), rs.getString("filename"), rs.getString("content_checksum"));

    private static final GitOpsArtifactRepositoryImpl INSTANCE = new GitOpsArtifactRepositoryImpl();

    private GitOpsArtifactRepositoryImpl() {
    }

    public static GitOpsArtifactRepositoryImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Looked up per call, so every method needs the Spring context to be set.
     * GitOpsArtifactRepositoryHolder returns null before then.
     */
    private JdbcTemplate getJdbcTemplate() {
        return SpringContextHolder.getApplicationContext().getBean(JdbcTemplate.class);
    }

    @Override
    public Long getCiIdByPath(String ciPath) {
        // The CI table is queried with a leading slash added when missing, so "Applications/a"
        // becomes "/Applications/a". The other queries use paths unchanged.
        String normalizedPath = ciPath.startsWith("/") ? ciPath : "/" + ciPath;
        // queryForList with findFirst returns null for no row and the first of several, where
        // queryForObject would throw in both cases.
        return getJdbcTemplate().queryForList(SELECT_CI_ID_BY_PATH, Long.class, normalizedPath)
            .stream().findFirst().orElse(null);
    }

    @Override
    public GitOpsArtifactRecord findArtifact(long gitDirectoryId, String ciPath, String filename) {
        return getJdbcTemplate().query(SELECT_ARTIFACT, ROW, gitDirectoryId, ciPath, filename)
            .stream().findFirst().orElse(null);
    }

    @Override
    public Long saveArtifact(GitOpsArtifactRecord artifact) {
        // An existing row keeps its id, GitDirectory, CI path and file name; only the entity type
        // and checksum are overwritten.
        GitOpsArtifactRecord existing = findArtifact(artifact.gitDirectoryId(), artifact.ciPath(), artifact.filename());
        String entityType = String.valueOf(artifact.entityType());
        if (existing != null) {
            getJdbcTemplate().update(UPDATE_ARTIFACT, entityType, artifact.contentChecksum(), existing.id());
            return existing.id();
        }
        KeyHolder keys = new GeneratedKeyHolder();
        getJdbcTemplate().update(connection -> {
            // Naming the id column asks the driver to return the generated key, which keys.getKey
            // reads once the insert has run.
            var statement = connection.prepareStatement(INSERT_ARTIFACT, new String[] {"id"});
            statement.setLong(1, artifact.gitDirectoryId());
            statement.setString(2, artifact.ciPath());
            statement.setString(3, entityType);
            statement.setString(4, artifact.filename());
            statement.setString(5, artifact.contentChecksum());
            return statement;
        }, keys);
        return keys.getKey().longValue();
    }

    @Override
    public boolean isReferencedByChecksum(String contentChecksum) {
        Integer count = getJdbcTemplate().queryForObject(COUNT_BY_CHECKSUM, Integer.class, contentChecksum);
        // A null count is treated as none, so the method returns false instead of failing on
        // unboxing.
        return count != null && count > 0;
    }

    @Override
    public List<GitOpsArtifactRecord> loadArtifactsByRoot(long gitDirectoryId, char entityType) {
        // The char is passed as a one-character string to match how saveArtifact writes it, and
        // rows come back ordered by id.
        return getJdbcTemplate().query(SELECT_BY_ROOT, ROW, gitDirectoryId, String.valueOf(entityType));
    }

    @Override
    public boolean existsByStorageChecksum(String checksum) {
        Integer count = getJdbcTemplate().queryForObject(COUNT_STORAGE_BY_CHECKSUM, Integer.class, checksum);
        return count != null && count > 0;
    }

    @Override
    public String getStorageChecksumByCiPath(String ciPath) {
        // With several storage rows for one CI path, the result is whichever row the database
        // returns first, since the query has no ORDER BY.
        return getJdbcTemplate().queryForList(SELECT_STORAGE_CHECKSUM, String.class, ciPath)
            .stream().findFirst().orElse(null);
    }
}
