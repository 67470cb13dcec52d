package com.torrotro.deployit.repository;

import org.springframework.jdbc.core.JdbcTemplate;

/** Stand-in for the server's core artifact store (bean "artifactRepository"): file bytes by CI path and sha256 in XLD_ARTIFACT_DATA. */
public class ArtifactRepository {
    private final JdbcTemplate jdbc;

    public ArtifactRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public Boolean existsByChecksum(String checksum) {
        Integer count = jdbc.queryForObject("SELECT COUNT(*) FROM \"XLD_ARTIFACT_DATA\" WHERE \"checksum\" = ?",
                Integer.class, checksum);
        return count != null && count > 0;
    }

    /** Drops the bytes of this checksum whose CI no longer exists. */
    public Boolean deleteUnreferencedByChecksum(String checksum) {
        return jdbc.update("DELETE FROM \"XLD_ARTIFACT_DATA\" a WHERE a.\"checksum\" = ? AND NOT EXISTS "
                + "(SELECT 1 FROM \"XLD_CIS\" c WHERE c.\"path\" = CONCAT('/', a.\"ci_path\"))", checksum) > 0;
    }

    public String getStorageChecksumByCiPath(String ciPath) {
        return jdbc.queryForList("SELECT \"checksum\" FROM \"XLD_ARTIFACT_DATA\" WHERE \"ci_path\" = ?",
                String.class, ciPath).stream().findFirst().orElse(null);
    }
}
