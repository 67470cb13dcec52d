package ai.digital.deploy.sql.gitops;

import java.util.List;

/**
 * Reads and writes XLD_GITOPS_ARTIFACTS, and asks the core artifact store whether it holds a checksum.
 */
public interface GitOpsArtifactRepository {

    /** The XLD_CIS ID of the CI at this path, or null. */
    Long getCiIdByPath(String ciPath);

    /** The row of this file of a CI under a GitDirectory, or null. */
    GitOpsArtifactRecord findArtifact(long gitDirectoryId, String ciPath, String filename);

    /** Inserts the row, or updates the one of the same GitDirectory, CI path and file; returns its id. */
    Long saveArtifact(GitOpsArtifactRecord artifact);

    boolean isReferencedByChecksum(String contentChecksum);

    List<GitOpsArtifactRecord> loadArtifactsByRoot(long gitDirectoryId, char entityType);

    /** Whether the core artifact store holds bytes with this checksum. */
    boolean existsByStorageChecksum(String checksum);

    /** The checksum under which the core artifact store holds the file of this CI, or null. */
    String getStorageChecksumByCiPath(String ciPath);
}
