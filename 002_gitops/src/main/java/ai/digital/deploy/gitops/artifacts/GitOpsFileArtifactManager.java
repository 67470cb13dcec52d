package ai.digital.deploy.gitops.artifacts;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GitOpsFileArtifactManager {

    public static final String ARTIFACTS_DIR = "artifacts";

    // Pattern for finished !file references:
    //   !file "artifacts/<ciPath>/<filename>"
    //   !file artifacts/<ciPath>/<filename>
    // <filename> is one path segment (no '/'); ciPath captures everything up to the last '/'.
    private static final Pattern FILE_TAG_PATTERN = Pattern.compile(
            "!file[ \\t]+[\"']?artifacts/(.+)/([^/\\r\\n\"']+)[\"']?",
            Pattern.MULTILINE
    );

    // Detects a double-quoted !file reference whose value is folded with a YAML escaped
    // line break:
    //   !file "artifacts/<ciPath>/partialName\<LF><indent><tail>"
    // Group 1 = ciPath, group 2 = partialFilename, group 3 = continuation up to the closing quote.
    private static final Pattern FOLDED_FILE_TAG_PATTERN = Pattern.compile(
            "!file[ \\t]+\"artifacts/(.+)/([^/\\r\\n\"]+)\\\\\r?\n[ \\t]+(.*?)\"",
            Pattern.MULTILINE
    );

    private GitOpsFileArtifactManager() {}

    /**
     * Scans APPLICATION YAML content for !file references, looks up each artifact's
     * storage checksum in core, and records the mapping in XLD_GITOPS_ARTIFACTS.
     */
    public static int exportApplicationArtifacts(
            String yamlContent,
            String gitDirectoryPath,
            ExecutionContext ctx) {
        return exportArtifactsFromYaml(yamlContent, gitDirectoryPath, GitOpsArtifactAccessor.ROOT_APPLICATIONS, ctx);
    }

    /**
     * Identical behaviour to {@link #exportApplicationArtifacts} but tags records with
     * the CONFIGURATION root ('C') in XLD_GITOPS_ARTIFACTS.
     */
    public static int exportConfigurationArtifacts(
            String yamlContent,
            String gitDirectoryPath,
            ExecutionContext ctx) {
        return exportArtifactsFromYaml(yamlContent, gitDirectoryPath, GitOpsArtifactAccessor.ROOT_CONFIGURATION, ctx);
    }

    /**
     * Common helper for artifact export. Duplicate !file references within the same YAML
     * are indexed only once.
     */
    public static int exportArtifactsFromYaml(
            String yamlContent,
            String gitDirectoryPath,
            char entityType,
            ExecutionContext ctx) {
        // Both empty cases return 0 without reaching the repository, so no mapping is written.
        if (yamlContent == null || yamlContent.isEmpty()) {
            ctx.logOutput("No YAML content to scan for file artifacts");
            return 0;
        }

        ctx.logOutput("Scanning YAML for !file artifact references (entity type: " + entityType + ")");
        List<String[]> artifactRefs = extractFileReferences(yamlContent);

        if (artifactRefs.isEmpty()) {
            ctx.logOutput("No file artifacts found to index");
            return 0;
        }

        ctx.logOutput("Found " + artifactRefs.size() + " !file reference(s) in YAML");

        List<GitOpsArtifactAccessor.GitOpsArtifact> records = new ArrayList<>();
        int exportedCount = 0;

        for (String[] ref : artifactRefs) {
            String ciPath   = ref[0];
            String fileName = ref[1];
            // A failure on one reference is logged and skipped, so the rest are still indexed.
            try {
                String checksum = CoreArtifactDataAccessor.getStorageChecksumByCiPath(ciPath, ctx);
                if (checksum == null || checksum.isEmpty()) {
                    ctx.logOutput("  -> WARNING: No storage checksum found for " + ciPath + " — artifact will not be pinned");
                    continue;
                }
                ctx.logOutput("  -> Indexed " + ciPath + "/" + fileName + " (sha256=" + checksum + ")");
                records.add(GitOpsArtifactAccessor.builder()
                        .ciPath(ciPath)
                        .entityType(entityType)
                        .filename(fileName)
                        .contentChecksum(checksum)
                        .build());
                exportedCount++;
            } catch (Exception e) {
                ctx.logError("WARNING: Failed to index artifact " + ciPath + ": " + e.getMessage(), e);
            }
        }

        if (!records.isEmpty()) {
            try {
                // A save failure is logged but not rethrown, and exportedCount is still returned;
                // the count reflects references indexed, not rows persisted.
                GitOpsArtifactAccessor.saveArtifacts(gitDirectoryPath, records, ctx);
            } catch (Exception e) {
                ctx.logError("Failed to save artifact mappings: " + e.getMessage(), e);
            }
        }

        if (exportedCount > 0) {
            ctx.logOutput("Successfully indexed " + exportedCount + " file artifact(s)");
        }

        return exportedCount;
    }

    // ── Internal helpers ─────────────────────────────────────────────────────

    /**
     * Extracts {@code [ciPath, filename]} pairs from !file references in the YAML.
     * Deduplicates by ciPath.
     * Examples:
     *   !file "artifacts/Environments/env1/gitops-cicd-sample-angular-app"
     *     -> ciPath="Environments/env1", filename="gitops-cicd-sample-angular-app"
     *   !file "artifacts/Infrastructure/gitops-cicd-ubi-9-docker"
     *     -> ciPath="Infrastructure", filename="gitops-cicd-ubi-9-docker"
     */
    static List<String[]> extractFileReferences(String yamlContent) {
        // Folds must be joined first, or FILE_TAG_PATTERN stops at the line break and captures
        // only a partial filename.
        String normalized = normalizeFoldedFileReferences(yamlContent);
        Set<String> seen = new HashSet<>();
        List<String[]> results = new ArrayList<>();
        Matcher matcher = FILE_TAG_PATTERN.matcher(normalized);
        while (matcher.find()) {
            String ciPath   = matcher.group(1);
            String fileName = matcher.group(2);
            // Dedup is keyed on ciPath alone, so a second filename under the same ciPath is
            // dropped and only the first one seen is kept.
            if (seen.add(ciPath)) {
                results.add(new String[]{ciPath, fileName});
            }
        }
        return results;
    }

    /**
     * Collapses folded double-quoted !file references back into a single line so
     * {@link #FILE_TAG_PATTERN} can match the full path.
     *
     * <p>The fold looks like this:
     * <pre>
     *   !file "artifacts/&lt;ciPath&gt;/&lt;partialName&gt;\
     *           &lt;continuation&gt;"
     * </pre>
     * and is rewritten to {@code !file artifacts/<ciPath>/<partialName><continuation>},
     * with escapes in the continuation resolved by {@link #resolveYamlEscapes}.
     */
    private static String normalizeFoldedFileReferences(String yaml) {
        Matcher foldedMatcher = FOLDED_FILE_TAG_PATTERN.matcher(yaml);
        // When nothing is folded, the original string is returned without copying; reset() is
        // needed because this probe find() advanced the matcher.
        if (!foldedMatcher.find()) return yaml;
        foldedMatcher.reset();
        StringBuffer sb = new StringBuffer(yaml.length());
        while (foldedMatcher.find()) {
            String ciPath          = foldedMatcher.group(1);
            String partialFilename = foldedMatcher.group(2);
            String continuation    = foldedMatcher.group(3);
            String resolvedRemainder = partialFilename + resolveYamlEscapes(continuation);
            // The rewrite drops the quotes, which FILE_TAG_PATTERN accepts since they are
            // optional.
            String replacement = "!file " + ARTIFACTS_DIR + "/" + ciPath + "/" + resolvedRemainder;
            // quoteReplacement stops '$' or '\' in paths being read as group references.
            foldedMatcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        foldedMatcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Resolves YAML double-quoted escapes in a continuation:
     *
     * <ul>
     *   <li><b>{@code \ } (backslash + space)</b> -- emits one literal space.</li>
     *   <li><b>{@code \"} / {@code \\}</b> -- escaped quote / escaped backslash. Each
     *       collapses to the literal character.</li>
     * </ul>
     *
     * <p>Any other backslash is preserved verbatim.
     */
    private static String resolveYamlEscapes(String s) {
        if (s == null || s.isEmpty()) return s;
        StringBuilder result = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A trailing lone backslash, with no following character, is kept as is.
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(i + 1);
                switch (next) {
                    case ' ':
                        result.append(' ');
                        i++;
                        break;
                    case '"':
                        result.append('"');
                        i++;
                        break;
                    case '\\':
                        result.append('\\');
                        i++;
                        break;
                    default:
                        // Only the backslash is appended here and i is not advanced, so the next
                        // character is copied on the following pass.
                        result.append(c);
                        break;
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

}
