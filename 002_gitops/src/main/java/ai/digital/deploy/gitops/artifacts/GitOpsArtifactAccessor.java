/*
 * Records which core-stored bytes, identified by SHA-256 checksum, each artifact under a GitOps
 * directory points at, using the repository obtained from GitOpsArtifactRepositoryHolder. Callers
 * fill a GitOpsArtifact, directly or through the builder. saveArtifact then resolves the
 * directory's CI ID from its path, saves the row and may ask core to release a checksum that the
 * save displaced. Loading works the other way: rows for one root letter become DTOs, and
 * buildArtifactResolutionMap turns them into zip-member paths mapped to internal URIs. Every
 * method that logs calls ctx without a null check, so callers must pass a context.
 */
package ai.digital.deploy.gitops.artifacts;

import ai.digital.deploy.sql.gitops.GitOpsArtifactRecord;
import ai.digital.deploy.sql.gitops.GitOpsArtifactRepository;
import ai.digital.deploy.sql.gitops.GitOpsArtifactRepositoryHolder;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class GitOpsArtifactAccessor {

    /**
     * One-letter root codes, stored as an artifact's entityType and used as the ciRoot filter in
     * loadArtifactsByRoot; GitOpsFileArtifactManager tags exports with 'A' or 'C'.
     */
    public static final char ROOT_APPLICATIONS  = 'A';
    public static final char ROOT_CONFIGURATION = 'C';
    public static final char ROOT_INFRASTRUCTURE = 'I';
    public static final char ROOT_ENVIRONMENTS  = 'E';

    private GitOpsArtifactAccessor() {}

    // ── Inner DTO ─────────────────────────────────────────────────────────────

    public static class GitOpsArtifact {
        /**
         * id stays null until saveArtifact stores the ID returned by the repository;
         * gitDirectoryId is always overwritten by saveArtifact from the directory path.
         */
        private Long   id;
        private Long   gitDirectoryId;
        private String ciPath;
        private char   entityType;
        private String filename;
        private String contentChecksum;  // SHA-256 pin

        public Long   getId()               { return id; }
        public void   setId(Long id)        { this.id = id; }

        public Long   getGitDirectoryId()               { return gitDirectoryId; }
        public void   setGitDirectoryId(Long gitDirId)  { this.gitDirectoryId = gitDirId; }

        public String getCiPath()                       { return ciPath; }
        public void   setCiPath(String ciPath)          { this.ciPath = ciPath; }

        public char   getEntityType()                   { return entityType; }
        public void   setEntityType(char entityType)    { this.entityType = entityType; }

        public String getFilename()                     { return filename; }
        public void   setFilename(String filename)      { this.filename = filename; }

        public String getContentChecksum()                      { return contentChecksum; }
        public void   setContentChecksum(String contentChecksum){ this.contentChecksum = contentChecksum; }
    }

    // ── Fluent builder ────────────────────────────────────────────────────────

    public static class GitOpsArtifactBuilder {
        /**
         * The builder owns a single instance and build returns that same object, so setters called
         * after build change an artifact already handed out.
         */
        private final GitOpsArtifact artifact = new GitOpsArtifact();

        public GitOpsArtifactBuilder gitDirectoryId(Long gitDirectoryId) { artifact.setGitDirectoryId(gitDirectoryId); return this; }
        public GitOpsArtifactBuilder ciPath(String ciPath)               { artifact.setCiPath(ciPath);                  return this; }
        public GitOpsArtifactBuilder entityType(char entityType)         { artifact.setEntityType(entityType);          return this; }
        public GitOpsArtifactBuilder filename(String filename)           { artifact.setFilename(filename);              return this; }
        public GitOpsArtifactBuilder contentChecksum(String contentChecksum) {
            artifact.setContentChecksum(contentChecksum);
            return this;
        }
        public GitOpsArtifact build() { return artifact; }
    }

    public static GitOpsArtifactBuilder builder() { return new GitOpsArtifactBuilder(); }

    // ── CRUD ──────────────────────────────────────────────────────────────────

    public static GitOpsArtifact saveArtifact(String gitDirectoryPath, GitOpsArtifact artifact,
                                             ExecutionContext ctx) {
        // A missing repository makes saving fail hard, whereas loadArtifactsByRoot only logs and
        // returns an empty list.
        GitOpsArtifactRepository repo = GitOpsArtifactRepositoryHolder.getRepository();
        if (repo == null) {
            throw new IllegalStateException(
                "GitOpsArtifactRepository is not available. Ensure the Spring context is " +
                "initialized before saving artifacts.");
        }

        // 1. Resolve GitDirectory CI ID
        Long gitDirectoryId = repo.getCiIdByPath(gitDirectoryPath);
        // An unknown directory path aborts before anything is read or written.
        if (gitDirectoryId == null) {
            throw new RuntimeException("GitDirectory CI not found: " + gitDirectoryPath);
        }
        artifact.setGitDirectoryId(gitDirectoryId);

        // 2. Pre-fetch the previous checksum (if any) so we can decide below whether
        //    the old core blob has just become unreferenced and should be cleaned up.
        String oldChecksum = null;
        // The lookup key is directory ID plus ciPath plus filename; it must run before the save,
        // because afterwards the stored row holds the new checksum and the old one could no longer
        // be read.
        GitOpsArtifactRecord existing = repo.findArtifact(
                gitDirectoryId, artifact.getCiPath(), artifact.getFilename());
        if (existing != null) {
            oldChecksum = existing.contentChecksum();
        }

        // 3. Persist the new artifact mapping
        ctx.logOutput("Saving artifact: " + artifact.getCiPath() + "/" + artifact.getFilename()
            + " (entity type: " + artifact.getEntityType() + ", sha256="
            + artifact.getContentChecksum() + ")");
        Long id = repo.saveArtifact(toRecord(artifact));
        artifact.setId(id);

        // 4. Release the displaced core blob if it is no longer referenced.
        if (oldChecksum != null
                && !oldChecksum.equals(artifact.getContentChecksum())
                && !repo.isReferencedByChecksum(oldChecksum)) {
            // Example: the existing row held "aa…" and the new one holds "bb…"; they differ, and
            // if no row still references "aa…" after the save, core is asked to drop it. The same
            // checksum, or any remaining reference, keeps the blob. The boolean result is ignored,
            // and failures are only logged by CoreArtifactDataAccessor.
            CoreArtifactDataAccessor.deleteUnreferencedByChecksum(oldChecksum, ctx);
        }

        return artifact;
    }

    public static void saveArtifacts(String gitDirectoryPath, List<GitOpsArtifact> artifacts,
                                      ExecutionContext ctx) {
        // A null or empty list returns without logging; otherwise artifacts are saved one at a
        // time, so an exception stops the loop and leaves earlier rows saved.
        if (artifacts == null || artifacts.isEmpty()) return;
        ctx.logOutput("Saving " + artifacts.size() + " artifact mapping(s) to XLD_GITOPS_ARTIFACTS");
        for (GitOpsArtifact a : artifacts) {
            saveArtifact(gitDirectoryPath, a, ctx);
        }
    }

    public static List<GitOpsArtifact> loadArtifactsByRoot(String gitDirectoryPath, char ciRoot,
                                                            ExecutionContext ctx) {
        GitOpsArtifactRepository repo = GitOpsArtifactRepositoryHolder.getRepository();
        if (repo == null) {
            ctx.logOutput("GitOpsArtifactRepository not available");
            return Collections.emptyList();
        }

        // An unknown directory yields an empty list rather than an exception, so callers cannot
        // tell it apart from a directory with no artifacts.
        Long gitDirectoryId = repo.getCiIdByPath(gitDirectoryPath);
        if (gitDirectoryId == null) {
            ctx.logOutput("GitDirectory CI not found: " + gitDirectoryPath);
            return Collections.emptyList();
        }

        return fromRecords(repo.loadArtifactsByRoot(gitDirectoryId, ciRoot));
    }

    /**
     * Returns null when no CI has that path; it throws only when the repository is unavailable.
     */
    public static Long getCiIdByPath(String ciPath) {
        GitOpsArtifactRepository repo = GitOpsArtifactRepositoryHolder.getRepository();
        if (repo == null) {
            throw new IllegalStateException(
                "GitOpsArtifactRepository is not available.");
        }
        return repo.getCiIdByPath(ciPath);
    }

    // ── DTO ↔ Record conversion ───────────────────────────────────────────────

    public static GitOpsArtifactRecord toRecord(GitOpsArtifact a) {
        // A null gitDirectoryId is sent as 0, and a null id is passed through as is.
        if (a == null) return null;
        return new GitOpsArtifactRecord(
            a.getId(),
            a.getGitDirectoryId() != null ? a.getGitDirectoryId() : 0L,
            a.getCiPath(),
            a.getEntityType(),
            a.getFilename(),
            a.getContentChecksum()
        );
    }

    public static GitOpsArtifact fromRecord(GitOpsArtifactRecord r) {
        if (r == null) return null;
        GitOpsArtifact a = new GitOpsArtifact();
        a.setId(r.id());
        a.setGitDirectoryId(r.gitDirectoryId());
        a.setCiPath(r.ciPath());
        a.setEntityType(r.entityType());
        a.setFilename(r.filename());
        a.setContentChecksum(r.contentChecksum());
        return a;
    }

    public static List<GitOpsArtifact> fromRecords(List<GitOpsArtifactRecord> records) {
        // A null input gives an immutable empty list; a null element maps to a null entry, because
        // fromRecord returns null for it.
        if (records == null) return Collections.emptyList();
        return records.stream()
                .map(GitOpsArtifactAccessor::fromRecord)
                .collect(Collectors.toList());
    }

    /**
     * Builds the artifact-resolution map. Keys are zip-member paths
     * ({@code artifacts/<ciPath>/<filename>}); values are
     * {@code internal:<sha256>/<URL-encoded filename>}. Rows without a checksum, or whose
     * blob is no longer present in core storage, are skipped.
     */
    public static Map<String, String> buildArtifactResolutionMap(
            String gitDirectoryPath, char entityType, ExecutionContext ctx) {
        List<GitOpsArtifact> rows = loadArtifactsByRoot(gitDirectoryPath, entityType, ctx);
        // Sized at twice the row count so the map can take every row without resizing.
        Map<String, String> map = new HashMap<>(rows.size() * 2);
        for (GitOpsArtifact row : rows) {
            String sha = row.getContentChecksum();
            // Each row costs one presence probe against core storage; rows that fail it are
            // skipped without a log line, so only resolved rows appear in the output.
            if (sha == null || !CoreArtifactDataAccessor.isPresent(sha, ctx)) continue;
            String filePath = GitOpsFileArtifactManager.ARTIFACTS_DIR + "/" + row.getCiPath()
                    + "/" + row.getFilename();
            // Example: ciPath "Applications/app1", filename "my app.zip", sha "abc" gives key
            // "artifacts/Applications/app1/my app.zip" and value "internal:abc/my+app.zip"; only
            // the value is encoded, and URLEncoder turns the space into '+'.
            String encodedFilename = URLEncoder.encode(row.getFilename(), StandardCharsets.UTF_8);
            String uri = "internal:" + sha + "/" + encodedFilename;
            // Two rows with the same ciPath and filename produce the same key, and the later row
            // replaces the earlier one.
            map.put(filePath, uri);
            ctx.logOutput("  Resolved artifact: " + filePath);
        }
        return map;
    }
}
