package ai.digital.deploy.sql.gitops;

/**
 * One row of XLD_GITOPS_ARTIFACTS: a file artifact of a CI, pinned by the SHA-256 of its content,
 * exported under a GitDirectory.
 */
public record GitOpsArtifactRecord(Long id, long gitDirectoryId, String ciPath, char entityType, String filename,
        String contentChecksum) {
}
