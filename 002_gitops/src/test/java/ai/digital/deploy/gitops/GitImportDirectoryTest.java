/*
 * Drives the importDirectory control task of a git.GitDirectory against a local repository. It
 * checks what reaches the repository service, the secrets table, the SCM data and the task log.
 * Each test builds an origin repository with YAML files under gitops, a GitSource with its URL and
 * a GitDirectory child; it then takes the steps from controlTask and runs them in one context. The
 * first test covers kind filtering, !value secrets, !file artifacts, summary counts and an
 * updating second run; the second covers run-option checks and a file whose documents lack their
 * kind.
 */
package ai.digital.deploy.gitops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.digital.deploy.gitops.artifacts.GitOpsArtifactAccessor;
import ai.digital.deploy.gitops.secrets.GitOpsEntityType;
import ai.digital.deploy.gitops.secrets.GitOpsSecretsPropertyAccessor;

import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.engine.api.YamlAsCodeService;
import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Parameters;
import com.torrotro.xlplatform.spring.SpringContextHolder;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class GitImportDirectoryTest extends ServerHomeTest {

    /**
     * Used twice: as the checksum of an artifact row under another CI path, and as the content
     * checksum of the artifact saved for imp-app/war, which reappears in the imported file
     * property.
     */
    private static final String SHA = "5d41402abc4b2a76b9719d911017c592ae9c8b1d0a1e37d8e1c0a4e8ad2b6d31";

    /**
     * Each flag selects one import step: configuration, infrastructure, environment and
     * application, in that order.
     */
    private static Parameters options(boolean config, boolean infra, boolean env, boolean app) {
        Parameters runOpts = new Parameters();
        runOpts.setProperty("importConfiguration", config);
        runOpts.setProperty("importInfrastructure", infra);
        runOpts.setProperty("importEnvironment", env);
        runOpts.setProperty("importApplication", app);
        return runOpts;
    }

    /**
     * The GitSource holds the origin URL, and the GitDirectory beneath it adds branch main and the
     * gitops folder; the directory is the CI that the control task runs on.
     */
    private ConfigurationItem gitDirectory(String id, String... files) throws Exception {
        GitFixture.repository(tmp.resolve("origin"), files);
        GitFixture.ci(id, "git.GitSource", "url", GitFixture.url(tmp.resolve("origin")));
        return GitFixture.ci(id + "/dir", "git.GitDirectory", "gitRepositoryPath", "gitops", "branch", "main");
    }

    @Test
    void importsEachKindWithSecretsArtifactsAndScmData() throws Exception {
        // configuration.yaml carries a second Applications document, which must be skipped.
        // infrastructure.yaml has a placeholder with no saved secret and a misspelled !valeu tag.
        // application.yaml holds two documents, the first with a !file child.
        ConfigurationItem dir = gitDirectory("Configuration/imp-src",
                "gitops/configuration.yaml", "kind: Configuration\nspec:\n- name: Configuration/imp-mail\n"
                        + "  type: mail.SmtpServer\n  password: !value \"smtp.password\"\n---\n"
                        + "kind: Applications\nspec:\n- name: Applications/imp-stray\n  type: udm.Application\n",
                "gitops/infrastructure.yaml", "kind: Infrastructure\nspec:\n- name: Infrastructure/imp-host\n"
                        + "  type: overthere.SshHost\n  password: !value \"host.password\"\n  passphrase: !valeu \"x\"\n",
                "gitops/environment.yaml", "kind: Environments\nspec:\n- name: Environments/imp-dev\n"
                        + "  type: udm.Environment\n  members: [Infrastructure/imp-host]\n",
                "gitops/application.yaml", "kind: Applications\nspec:\n- name: Applications/imp-app\n"
                        + "  type: udm.Application\n  children:\n  - name: war\n    type: jee.War\n"
                        + "    file: !file \"artifacts/Applications/imp-app/war/app.war\"\n---\n"
                        + "kind: Applications\nspec:\n- name: Applications/imp-app2\n  type: udm.Application\n");
        SimpleExecutionContext setup = new SimpleExecutionContext();
        // The secret is saved under the CONFIGURATION kind for this directory; the embedded quote
        // checks that the value is restored verbatim.
        GitOpsSecretsPropertyAccessor.saveSecrets(dir.getId(), GitOpsEntityType.CONFIGURATION,
                Map.of("smtp.password", "pa\"ss"), setup);
        JdbcTemplate jdbc = SpringContextHolder.getApplicationContext().getBean(JdbcTemplate.class);
        // Inserts a row with the same checksum under a different ci_path into the artifact table
        // before the import.
        jdbc.update("INSERT INTO \"XLD_ARTIFACT_DATA\" (\"ci_path\", \"checksum\") VALUES (?, ?)", "Applications/imp-old/war", SHA);
        // Records app.war for imp-app/war with entity type 'A'; the import later turns the !file
        // reference into internal:<checksum>/app.war.
        GitOpsArtifactAccessor.saveArtifact(dir.getId(), GitOpsArtifactAccessor.builder()
                .ciPath("Applications/imp-app/war").entityType('A').filename("app.war").contentChecksum(SHA).build(), setup);

        SimpleExecutionContext ctx = run(controlTask("importDirectory", dir, options(true, true, true, true)));

        // run sets "failed" only when a step returns something other than SUCCESS, so null means
        // every step succeeded.
        assertEquals(null, ctx.getAttribute("failed"));
        RepositoryService repository = ServiceHolder.getRepositoryService();
        assertEquals("pa\"ss", repository.read("Configuration/imp-mail").getProperty("password"));
        // The stored column differs from the plain password that the CI received.
        assertNotEquals("pa\"ss", jdbc.queryForObject("SELECT \"secret_value\" FROM \"XLD_GITOPS_SECRETS\" WHERE \"name\" = ?",
                String.class, "smtp.password"));
        // imp-stray sits in configuration.yaml under kind Applications, so it is skipped rather
        // than created.
        assertEquals(false, repository.exists("Applications/imp-stray"));
        // An unknown secret name and a malformed tag both leave the property as an empty string.
        assertEquals("", repository.read("Infrastructure/imp-host").getProperty("password"));
        assertEquals("", repository.read("Infrastructure/imp-host").getProperty("passphrase"));
        assertEquals("internal:" + SHA + "/app.war", repository.read("Applications/imp-app/war").getProperty("file"));
        assertTrue(repository.exists("Environments/imp-dev"));

        YamlAsCodeService service = (YamlAsCodeService) ServiceHolder.getXLDAsCodeService();
        // The commit id recorded as SCM data must be the origin's HEAD at import time.
        String head = Git.open(tmp.resolve("origin").toFile()).getRepository().resolve("HEAD").getName();
        assertEquals(head, service.getScmData("Applications/imp-app2").get("commit"));
        assertEquals("application.yaml", service.getScmData("Applications/imp-app2").get("fileName"));
        assertEquals("environment.yaml", service.getScmData("Environments/imp-dev").get("fileName"));
        // imp-app2 has SCM data but imp-app, the first document of the same file, has none.
        assertEquals(null, service.getScmData("Applications/imp-app"));

        List<String> log = ctx.getLog();
        assertTrue(log.contains("  Skipped document with kind 'Applications' in configuration.yaml "
                + "(only kind Configuration is applied here)"));
        assertTrue(log.contains("ERROR Missing or invalid secret: host.password. Verify the CI and reset the property value."));
        assertTrue(log.stream().anyMatch(l -> l.startsWith("ERROR Invalid !value format for the property: passphrase.")));
        assertTrue(log.contains("    Created Applications Applications/imp-app/war"));
        // Keeps only the lines after the summary header that contain ": ", which are the per-kind
        // counts; Application counts 3, namely imp-app, its war child and imp-app2.
        List<String> summary = log.subList(log.indexOf("Git Import Summary"), log.size()).stream()
                .filter(l -> l.contains(": ")).collect(Collectors.toList());
        assertEquals(List.of("Configuration: 1 created, 0 updated", "Infrastructure: 1 created, 0 updated",
                "Environment: 1 created, 0 updated", "Application: 3 created, 0 updated"), summary);

        // A second run with only environment and application selected finds every item already
        // present, so the counts move from created to updated.
        SimpleExecutionContext again = run(controlTask("importDirectory", dir, options(false, false, true, true)));
        assertTrue(again.getLog().contains("Environment: 0 created, 1 updated"));
        assertTrue(again.getLog().contains("Application: 0 created, 3 updated"));
    }

    @Test
    void runOptionsChooseTheStepsAndAFileWithoutItsKindFails() throws Exception {
        ConfigurationItem dir = gitDirectory("Configuration/imp-opts",
                "gitops/environment.yaml", "kind: Infrastructure\nspec:\n- name: Infrastructure/imp-misplaced\n"
                        + "  type: overthere.LocalHost\n");

        // All-false options are rejected while the steps are being built, so controlTask throws
        // before any step runs.
        RuntimeException none = assertThrows(RuntimeException.class,
                () -> controlTask("importDirectory", dir, options(false, false, false, false)));
        assertEquals("At least one CI Kind must be selected.", none.getMessage());

        // Selecting only the environment gives the fetch step, that one import step and the
        // summary.
        List<Step> steps = controlTask("importDirectory", dir, options(false, false, true, false));
        assertEquals(List.of("Fetching Changes from Git", "Import Environment", "Summary"),
                steps.stream().map(Step::getDescription).collect(Collectors.toList()));
        SimpleExecutionContext ctx = run(steps);
        // environment.yaml holds only an Infrastructure document, so the environment step fails,
        // run records its description and imp-misplaced is never created.
        assertEquals("Import Environment", ctx.getAttribute("failed"));
        assertTrue(ctx.getLog().contains("ERROR No Environments documents found in environment.yaml."));
        assertEquals(false, ServiceHolder.getRepositoryService().exists("Infrastructure/imp-misplaced"));
    }
}
