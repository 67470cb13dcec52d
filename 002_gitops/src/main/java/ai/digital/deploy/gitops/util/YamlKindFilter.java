/*
 * Splits a multi-document YAML stream on separator lines, reads each document's top-level kind
 * with a regular expression, and partitions the documents into those to apply for a requested kind
 * and the kinds that are skipped. filterByKind returns a FilterResult whose joined content is what
 * gets applied, and logSkippedDocuments reports the rest one line per skipped document.
 */
package ai.digital.deploy.gitops.util;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits multi-document YAML and keeps the documents of one kind. Permissions documents go along
 * with the four CI kinds, so the apply steps can apply them after the CIs; a Deployment file takes
 * only Deployment documents.
 */
public final class YamlKindFilter {

    /**
     * Matches a line starting with --- along with the rest of that line and its line break, so
     * "--- # note" also splits. For "a: 1\n---\nb: 2" the split gives "a: 1\n" and "b: 2".
     */
    private static final Pattern DOCUMENT_SEPARATOR = Pattern.compile("(?m)^---[^\\r\\n]*(\\r?\\n|$)");
    /**
     * Only a kind line at column 0 matches, optionally quoted, and the capture takes letters only,
     * so an indented kind inside spec is ignored. kindOf uses the first such line.
     */
    private static final Pattern KIND = Pattern.compile("(?m)^kind:\\s*[\"']?([A-Za-z]+)");
    private static final String PERMISSIONS = "Permissions";
    private static final String DEPLOYMENT = "Deployment";

    private YamlKindFilter() {
    }

    public static class FilterResult {
        private final List<String> matching;
        private final List<String> skippedKinds;
        private final int totalDocuments;

        FilterResult(List<String> matching, List<String> skippedKinds, int totalDocuments) {
            this.matching = matching;
            this.skippedKinds = skippedKinds;
            this.totalDocuments = totalDocuments;
        }

        public int getMatchingDocuments() { return matching.size(); }
        public int getTotalDocuments() { return totalDocuments; }
        public boolean hasContent() { return !matching.isEmpty(); }
        public boolean hasSkippedDocuments() { return !skippedKinds.isEmpty(); }
        public List<String> getSkippedKinds() { return skippedKinds; }

        /** The matching documents joined again with document separators. */
        public String getFilteredContent() {
            // Each document already ends with a line break from splitToIndividualDocuments, so
            // every separator lands on a line of its own. An empty match list yields an empty
            // string.
            return String.join("---\n", matching);
        }
    }

    public static FilterResult filterByKind(String yaml, String kind, ExecutionContext ctx) {
        List<String> matching = new ArrayList<>();
        List<String> skippedKinds = new ArrayList<>();
        List<String> documents = splitToIndividualDocuments(yaml);
        for (String document : documents) {
            String documentKind = kindOf(document);
            // A document without a kind line has a null kind, which fails both tests, so it is
            // always skipped. kind itself must not be null.
            if (kind.equals(documentKind) || (!DEPLOYMENT.equals(kind) && PERMISSIONS.equals(documentKind))) {
                matching.add(document);
            } else {
                // Skipped kinds are recorded once per document, so two skipped Deployment
                // documents give two entries.
                skippedKinds.add(documentKind != null ? documentKind : "(none)");
            }
        }
        return new FilterResult(matching, skippedKinds, documents.size());
    }

    public static void logSkippedDocuments(FilterResult result, String fileName, String kind, ExecutionContext ctx) {
        for (String skippedKind : result.getSkippedKinds()) {
            ctx.logOutput("  Skipped document with kind '" + skippedKind + "' in " + fileName
                    + " (only kind " + kind + " is applied here)");
        }
    }

    /** The non-blank documents of a YAML stream, each ending with a line break. */
    public static List<String> splitToIndividualDocuments(String yaml) {
        List<String> documents = new ArrayList<>();
        if (yaml == null) {
            return documents;
        }
        for (String document : DOCUMENT_SEPARATOR.split(yaml)) {
            // Drops documents that are blank or hold only blank and # comment lines, such as a
            // header before the first separator.
            if (!document.trim().isEmpty() && !document.lines().allMatch(l -> l.trim().isEmpty() || l.trim().startsWith("#"))) {
                // The final line break keeps getFilteredContent's join from gluing a document's
                // last line to the next separator.
                documents.add(document.endsWith("\n") ? document : document + "\n");
            }
        }
        return documents;
    }

    public static boolean isPermissionsKind(String document) {
        return PERMISSIONS.equals(kindOf(document));
    }

    private static String kindOf(String document) {
        Matcher matcher = KIND.matcher(document);
        return matcher.find() ? matcher.group(1) : null;
    }
}
