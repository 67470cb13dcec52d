/*
 * Checks how handleImportSecrets replaces !value placeholders in YAML text with the secrets saved
 * for one GitDirectory and one entity kind. Secrets are saved for INFRASTRUCTURE and ENVIRONMENT,
 * and resolving with the Infra kind uses only the former. The result is compared as text and then
 * re-parsed with Jackson's YAML mapper to show that the quoting round-trips.
 */
package ai.digital.deploy.gitops.secrets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ai.digital.deploy.gitops.GitFixture;

import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;

import tools.jackson.dataformat.yaml.YAMLMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ImportSecretsTest {

    @Test
    void placeholdersAreFilledFromTheDirectorysSecretsOfTheirKindOnly() {
        String dir = GitFixture.ci("Configuration/sec-src/dir", "git.GitDirectory").getId();
        SimpleExecutionContext ctx = new SimpleExecutionContext();
        GitOpsSecretsPropertyAccessor.saveSecrets(dir, GitOpsEntityType.INFRASTRUCTURE,
                Map.of("db", "x$1:\\ #", "api.key", "k\"1\nl2"), ctx);
        GitOpsSecretsPropertyAccessor.saveSecrets(dir, GitOpsEntityType.ENVIRONMENT, Map.of("other", "o"), ctx);

        // a is an unquoted known name; b is an unknown name with a trailing comment; c is quoted;
        // d uses a wrongly cased tag; e is a plain value.
        String yaml = "a: !value db\nb: !value db.user # kept\nc: !value \"api.key\"\nd: !Value \"db\"\ne: plain\n";
        SimpleExecutionContext log = new SimpleExecutionContext();
        String resolved = GitOpsSecretsManager.handleImportSecrets(yaml, dir, "Infra", "infrastructure.yaml", log);
        // Known values are written double-quoted, with backslash, quote and newline escaped.
        // Unknown names and bad tags become "", comments stay, and e is unchanged.
        assertEquals("a: \"x$1:\\\\ #\"\nb: \"\" # kept\nc: \"k\\\"1\\nl2\"\nd: \"\"\ne: plain\n", resolved);
        Map<?, ?> read = new YAMLMapper().readValue(resolved, Map.class);
        assertEquals("x$1:\\ #", read.get("a"));
        assertEquals("k\"1\nl2", read.get("c"));
        // The log shows the format error first, then the load and replacement counts, then the
        // missing secret.
        assertEquals(List.of("ERROR Invalid !value format for the property: d. Please correct the property value "
                + "format in the infrastructure.yaml.", "Loaded 2 secret(s) from CI property: infrastructureSecrets",
                "Secrets resolved: 2 placeholder(s) replaced.",
                "ERROR Missing or invalid secret: db.user. Verify the CI and reset the property value."), log.getLog());

        // With an empty directory id, the text comes back unchanged.
        assertEquals(yaml, GitOpsSecretsManager.handleImportSecrets(yaml, "", "Infra", "infrastructure.yaml", log));
    }
}
