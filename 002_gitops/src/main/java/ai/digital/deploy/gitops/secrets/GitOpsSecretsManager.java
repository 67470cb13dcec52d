package ai.digital.deploy.gitops.secrets;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;

import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Centralized secrets management for Configuration as Code export and import operations.
 *
 * <p>Handles the full secrets lifecycle:
 * <ul>
 *   <li><b>Export:</b> Stores secrets into the XLD_GITOPS_SECRETS database table.</li>
 *   <li><b>Import:</b> Loads secrets from the DB, validates !value placeholders,
 *       and resolves them in the YAML.</li>
 * </ul>
 *
 * <p>All methods are static.
 */
public final class GitOpsSecretsManager {

    private static final String VALUE_TAG_PREFIX = "!value";

    private GitOpsSecretsManager() {
        // Utility class — not instantiable
    }

    // ==================== Export Secrets ====================

    /**
     * Warning message for a secret key that could not be resolved during import.
     */
    static final String WARNING_MISSING_SECRET =
        "Missing or invalid secret: {0}. Verify the CI and reset the property value.";

    /**
     * Stores secrets from the generation result into the database.
     * Merges with any existing secrets for the same CI.
     *
     * @param yamlContent the YAML content (returned unchanged)
     * @param secretsContent the secrets content in properties format
     * @param gitDirectoryId CI path (e.g. "Infrastructure")
     * @param entityType code (e.g. "Infra", "Env")
     * @param ctx the execution context for logging
     * @return the YAML content unchanged
     */
    public static String handleExportSecrets(String yamlContent, String secretsContent,
                                             String gitDirectoryId, String entityType,
                                             ExecutionContext ctx) {

        // Blank input is logged and skipped; nothing is written and the YAML is returned as given.
        if (secretsContent == null || secretsContent.trim().isEmpty()) {
            ctx.logOutput("No secrets content in generated result for " + entityType + ".");
            return yamlContent;
        }

        try {
            Properties secretsProps = new Properties();
            // Standard properties parsing, so comments, escapes and line continuations follow
            // java.util.Properties rules.
            secretsProps.load(new StringReader(secretsContent));

            if (secretsProps.isEmpty()) {
                ctx.logOutput("No secrets found in generated content for " + entityType + ".");
                return yamlContent;
            }

            // An unknown code throws here and is caught below, so export logs an error rather than
            // failing.
            GitOpsEntityType gitOpsEntityType = GitOpsEntityType.fromCode(entityType);

            // Convert Properties to Map for repository
            Map<String, String> secretsMap = new HashMap<>();
            for (String name : secretsProps.stringPropertyNames()) {
                secretsMap.put(name, secretsProps.getProperty(name));
            }

            // Warn about overwrites
            if (GitOpsSecretsPropertyAccessor.hasSecrets(gitDirectoryId, gitOpsEntityType)) {
                for (String key : secretsMap.keySet()) {
                    ctx.logError(MessageFormat.format(WARNING_EXPORT_OVERRIDE, key));
                }
            }

            // Store in database
            GitOpsSecretsPropertyAccessor.saveSecrets(gitDirectoryId, gitOpsEntityType, secretsMap, ctx);
            ctx.logOutput(entityType + " secrets (" + secretsProps.size()
                    + " entries) stored in git.GitDirectory CI property: " + gitOpsEntityType.getPropertyName());

        } catch (Exception e) {
            ctx.logError("Failed to store secrets for " + entityType + ": " + e.getMessage());
        }

        return yamlContent;
    }

    /**
     * Warning message for when a secret already exists and will be overwritten during export.
     */
    static final String WARNING_EXPORT_OVERRIDE =
        "Secret {0} already exists. Overwriting will permanently replace the current password.";

    // ==================== Import Secrets ====================

    /**
     * Resolves secrets in YAML content by replacing {@code !value "key"} and {@code !value key}
     * placeholders with actual values from the database.
     *
     * <p>Handles the full import secrets lifecycle:
     * <ol>
     *   <li>Validate !value placeholders and clean malformed ones</li>
     *   <li>Load secrets for the GitDirectory CI from the database</li>
     *   <li>Replace resolved placeholders with escaped values</li>
     *   <li>Replace any unresolved !value tags with empty strings</li>
     * </ol>
     *
     * @param yamlContent the YAML content that may contain !value placeholders
     * @param gitDirectoryId CI path (e.g. "Infrastructure")
     * @param entityType code (e.g. "Infra", "Env")
     * @param yamlPath the file path for error messages
     * @param ctx the execution context for logging
     * @return the YAML with secrets resolved (password fields with empty values where needed)
     */
    public static String handleImportSecrets(String yamlContent, String gitDirectoryId,
                                             String entityType, String yamlPath,
                                             ExecutionContext ctx) {

        // Without a directory id nothing is loaded and placeholders stay in the YAML untouched,
        // not blanked.
        if (gitDirectoryId == null || gitDirectoryId.isEmpty()) {
            // No gitDirectoryId — skip secrets resolution
            List<String> unresolvedKeys = findUnresolvedValuePlaceholders(yamlContent);
            if (!unresolvedKeys.isEmpty()) {
                String missingKeys = String.join(", ", unresolvedKeys);
                ctx.logOutput("YAML contains !value placeholders but no gitDirectoryId provided: " + missingKeys);
                ctx.logOutput("These placeholders will NOT be resolved. Ensure secrets are exported first.");
            } else {
                ctx.logOutput("No gitDirectoryId provided and no !value placeholders in YAML. Proceeding.");
            }
            return yamlContent;
        }

        // Validate and clean malformed !value patterns before secrets resolution
        String resolved = validateAndCleanYamlPatterns(yamlContent, yamlPath, ctx);

        try {
            // Check if any !value placeholders exist
            Matcher valueMatcher = VALID_VALUE_PATTERN.matcher(resolved);

            // Checks whether any well-formed placeholder survived cleaning; if none did, the
            // database is never read.
            if (!valueMatcher.find()) {
                ctx.logOutput("No secret placeholders were found in the imported YAML. Import continues without secret resolution.");
                return resolved;
            }

            GitOpsEntityType gitOpsEntityType = GitOpsEntityType.fromCode(entityType);
            Properties secrets = GitOpsSecretsPropertyAccessor.loadSecretsAsProperties(gitDirectoryId, gitOpsEntityType);

            if (!secrets.isEmpty()) {
                ctx.logOutput("Loaded " + secrets.size() + " secret(s) from CI property: " + gitOpsEntityType.getPropertyName());

                int resolvedCount = 0;
                for (String key : secrets.stringPropertyNames()) {
                    String value = secrets.getProperty(key);
                    // Escape backslashes, quotes and line breaks for YAML double-quoted strings
                    String escapedValue = value.replace("\\", "\\\\").replace("\"", "\\\"")
                            .replace("\n", "\\n").replace("\r", "\\r");
                    // Replace quoted form: !value "key"
                    String quotedPlaceholder = VALUE_TAG_PREFIX + " \"" + key + "\"";
                    if (resolved.contains(quotedPlaceholder)) {
                        // The quoted form becomes a double-quoted YAML string, so escaping applies
                        // inside the quotes.
                        resolved = resolved.replace(quotedPlaceholder, "\"" + escapedValue + "\"");
                        resolvedCount++;
                    }
                    // Replace unquoted form: !value key
                    Pattern unquotedPattern = Pattern.compile(
                            VALUE_TAG_PREFIX + "\\s+" + Pattern.quote(key) + "(?![A-Za-z0-9_\\.])");
                    Matcher unquotedMatcher = unquotedPattern.matcher(resolved);
                    if (unquotedMatcher.find()) {
                        // The unquoted form also becomes a double-quoted YAML string;
                        // quoteReplacement stops $ and backslash from being read as group
                        // references.
                        resolved = unquotedMatcher.replaceAll(Matcher.quoteReplacement("\"" + escapedValue + "\""));
                        resolvedCount++;
                    }
                }
                // Counts keys that matched, not occurrences; a key used three times adds at most
                // one per form.
                ctx.logOutput("Secrets resolved: " + resolvedCount + " placeholder(s) replaced.");

                // Replace unresolved !value placeholders with empty strings
                resolved = replaceUnresolvedValueTags(resolved, ctx);
            } else {
                // No secrets in database — check if YAML has !value placeholders
                List<String> unresolvedKeys = findUnresolvedValuePlaceholders(resolved);
                if (!unresolvedKeys.isEmpty()) {
                    ctx.logOutput("No secrets were found in CI property " + gitOpsEntityType.getPropertyName() + ". " +
                           "Secrets may not have been exported yet.");
                    resolved = replaceUnresolvedValueTags(resolved, ctx);
                } else {
                    ctx.logOutput("No secrets found in database for " + entityType + " and no !value placeholders in YAML. Proceeding.");
                }
            }
        } catch (Exception e) {
            ctx.logError("Failed to resolve secrets for " + entityType + ": " + e.getMessage() + ". " +
                   "Proceeding with empty values for password fields.");
            // Even on failure, leftover placeholders are blanked so raw !value tags never reach
            // the importer.
            resolved = replaceUnresolvedValueTags(resolved, ctx);
        }

        return resolved;
    }

    // ==================== YAML Validation & Cleanup ====================

    /** Matches valid !value tags (with each form on its own line):
     *  Group 1: quoted key:        !value "key.name"
     *  Group 2: unquoted key:      !value keyName
     *  All forms are captured; group 1 for quoted, group 2 for unquoted.
     *
     *  NOTE: Multi-line YAML continuations are NOT supported — each !value
     *  must be fully contained on a single line.
     */
    static final Pattern VALID_VALUE_PATTERN = Pattern.compile(
            VALUE_TAG_PREFIX + "\\s+\"([^\"\\n]*[^\\s\"\\n][^\"\\n]*)\"(?=\\s*(?:#.*)?$)|"
            + VALUE_TAG_PREFIX + "\\s+([A-Za-z_][A-Za-z0-9_\\.]*)(?=\\s*(?:#.*)?$)",
            Pattern.MULTILINE);

    /** Matches any !v* tag sequence, case-insensitively — catches typo variants of !value. */
    private static final Pattern ANY_VALUE_TAG_PATTERN = Pattern.compile(
            "!v\\w{0,5}\\b|!\\w?alue\\b|!avlue\\b|!\\w?value\\b|(?<![!\\w])value\\s+\"", Pattern.CASE_INSENSITIVE);

    /** Extracts the property name from a YAML line (text before the first colon). */
    private static final Pattern PROPERTY_NAME_PATTERN = Pattern.compile(
            "^\\s*([A-Za-z_][A-Za-z0-9_./-]*)\\s*:");

    /** Replaces the value of a malformed !value line with an empty string: {@code key: ""}. */
    static String cleanMalformedLine(String line) {
        // Keeps everything up to the first colon, for example "  password: !valeu x" becomes "
        // password: """. A line with no colon, such as a list item, keeps its indentation and dash.
        int colonIdx = line.indexOf(':');
        if (colonIdx >= 0) {
            return line.substring(0, colonIdx + 1) + " \"\"";
        }
        return line.replaceFirst("^(\\s*(?:-\\s*)?).*$", "$1\"\"");
    }

    /**
     * Scans the YAML content for malformed !value patterns and corrects them.
     * Uses VALID_VALUE_PATTERN as source of truth: any line with a !v* tag
     * that does NOT match gets its value replaced with "" and an error is logged.
     */
    static String validateAndCleanYamlPatterns(String yaml, String yamlPath, ExecutionContext ctx) {
        // Limit -1 keeps trailing empty strings, so a final newline survives the split and rejoin.
        String[] lines = yaml.split("\n", -1);
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];

            // Check for any !v* tag (catches !value, !Value, !VALUE, !avlue, !vlue, value etc.)
            if (ANY_VALUE_TAG_PATTERN.matcher(line).find()) {
                Matcher validMatcher = VALID_VALUE_PATTERN.matcher(line);
                // Uses find rather than matches, so a line counts as valid if any valid tag occurs
                // on it.
                if (validMatcher.find()) {
                    // Valid !value line — keep as-is
                    result.append(line);
                } else {
                    // Invalid !value line — extract property name, log error, replace
                    String propertyName = extractPropertyName(line);
                    // Errors are logged but processing continues; the line is blanked rather than
                    // rejected.
                    ctx.logError(MessageFormat.format(WARNING_INVALID_FORMAT, propertyName, yamlPath));
                    result.append(cleanMalformedLine(line));
                }
            } else {
                result.append(line);
            }

            // Re-add newline between lines (but not after the last line if original didn't end with one)
            if (i < lines.length - 1) {
                result.append("\n");
            }
        }

        return result.toString();
    }

    /** User-visible warning for malformed !value → defaulted to "". */
    static final String WARNING_INVALID_FORMAT =
        "Invalid !value format for the property: {0}. Please correct the property value format in the {1}.";

    /** Extracts the property name from a YAML line (text before the first colon). */
    static String extractPropertyName(String line) {
        Matcher m = PROPERTY_NAME_PATTERN.matcher(line);
        if (m.find()) {
            return m.group(1);
        }
        return "unknown";
    }

    // ==================== Unresolved !value Tags ====================

    /**
     * Replaces unresolved !value placeholders with empty strings, logging an error
     * for each remaining placeholder key.
     */
    static String replaceUnresolvedValueTags(String yaml, ExecutionContext ctx) {
        Matcher matcher = VALID_VALUE_PATTERN.matcher(yaml);
        // appendReplacement requires StringBuffer on older Java versions.
        StringBuffer sb = new StringBuffer();
        boolean found = false;

        while (matcher.find()) {
            found = true;
            // Exactly one of the two groups is set per match, depending on which alternative
            // matched.
            String key = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            ctx.logError(MessageFormat.format(WARNING_MISSING_SECRET, key));
            // Replaces the whole tag and key with "", leaving any trailing comment in place.
            matcher.appendReplacement(sb, "\"\"");
        }

        if (found) {
            matcher.appendTail(sb);
            return sb.toString();
        }
        return yaml;
    }

    /** Scans YAML content for unresolved !value placeholders (quoted and unquoted forms only). */
    static List<String> findUnresolvedValuePlaceholders(String yamlContent) {
        List<String> unresolvedKeys = new ArrayList<>();
        Matcher matcher = VALID_VALUE_PATTERN.matcher(yamlContent);

        while (matcher.find()) {
            String key = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            // Keeps first-seen order with duplicates removed, for the comma-joined log message.
            if (!unresolvedKeys.contains(key)) {
                unresolvedKeys.add(key);
            }
        }

        return unresolvedKeys;
    }
}
