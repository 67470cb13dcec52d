/*
 * End-to-end tests of the exportDirectory and importDirectory control tasks over a local bare
 * remote. The first test covers a full export of all four CI kinds with commit, tag, push, secrets
 * and artifact pinning, followed by a re-export with no changes and an import into an empty
 * repository. The others cover release of an old artifact blob only once no GitDirectory pins it,
 * validation errors thrown while the plan is built, and the comment-only file written when nothing
 * is found.
 */
package ai.digital.deploy.gitops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.digital.deploy.gitops.artifacts.GitOpsArtifactAccessor;
import ai.digital.deploy.gitops.artifacts.GitOpsFileArtifactManager;
import ai.digital.deploy.gitops.secrets.GitOpsEntityType;
import ai.digital.deploy.gitops.secrets.GitOpsSecretsPropertyAccessor;
import ai.digital.deploy.gitops.step.GitGenerateEnvironmentStep;

import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.engine.api.XLDAsCodeService;
import com.torrotro.deployit.engine.api.YamlAsCodeService;
import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Parameters;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlplatform.spring.SpringContextHolder;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class GitExportDirectoryTest extends ServerHomeTest {

    /**
     * Two distinct checksums of SHA-256 length, used both to pin artifacts and to seed storage
     * rows.
     */
    private static final String OLD_SHA = "1111111111111111111111111111111111111111111111111111111111111111";
    private static final String NEW_SHA = "2222222222222222222222222222222222222222222222222222222222222222";

    /**
     * Direct database access to seed XLD_ARTIFACT_DATA rows and to inspect the secret and blob
     * rows the code under test writes.
     */
    private final JdbcTemplate jdbc = SpringContextHolder.getApplicationContext().getBean(JdbcTemplate.class);

    private static Parameters options(String commitMessage, String tagName) {
        Parameters runOpts = new Parameters();
        runOpts.setProperty("commitMessage", commitMessage);
        runOpts.setProperty("tagName", tagName);
        // Secrets are included on every run, which is what fills the secret store checked in the
        // first test.
        runOpts.setProperty("includeSecrets", true);
        return runOpts;
    }

    /** A bare remote whose main branch holds exports/, and a GitDirectory on it with the given properties. */
    private ConfigurationItem gitDirectory(String id, String... properties) throws Exception {
        // A seed repository with exports/README.md is cloned bare as remote.git, so the
        // GitDirectory's main branch already holds the exports folder and the fetch step has
        // something to fetch.
        GitFixture.repository(tmp.resolve("seed"), "exports/README.md", "exported CIs");
        Git.cloneRepository().setURI(GitFixture.url(tmp.resolve("seed"))).setBare(true)
                .setDirectory(tmp.resolve("remote.git").toFile()).call().close();
        GitFixture.ci(id, "git.GitSource", "url", GitFixture.url(tmp.resolve("remote.git")));
        // The property list puts gitRepositoryPath exports and branch main first, followed by the
        // caller's name/value pairs; with one extra pair, all has six entries.
        String[] all = new String[properties.length + 4];
        System.arraycopy(new String[] {"gitRepositoryPath", "exports", "branch", "main"}, 0, all, 0, 4);
        System.arraycopy(properties, 0, all, 4, properties.length);
        return GitFixture.ci(id + "/dir", "git.GitDirectory", all);
    }

    private String exported(RevCommit commit, String file) throws Exception {
        try (Git remote = Git.open(tmp.resolve("remote.git").toFile())) {
            // Reads the file as committed in the given commit's tree under exports/, not from any
            // working copy.
            var walk = org.eclipse.jgit.treewalk.TreeWalk.forPath(remote.getRepository(), "exports/" + file, commit.getTree());
            return new String(remote.getRepository().open(walk.getObjectId(0)).getBytes());
        }
    }

    @Test
    void exportsEachKindCommitsTagsPushesAndImportsBack() throws Exception {
        // Stored encrypted on the host so the test can check that export writes the decrypted
        // value to the secret store and keeps it out of the YAML.
        String encrypted = PasswordEncrypter.getInstance().ensureEncrypted("host-s3cret");
        GitFixture.ci("Configuration/exp-conf", "core.Directory");
        GitFixture.ci("Configuration/exp-conf/smtp", "mail.SmtpServer", "host", "smtp.example.org", "password", "mail \"pw\"");
        GitFixture.ci("Infrastructure/exp", "core.Directory");
        GitFixture.ci("Infrastructure/exp/host", "overthere.SshHost", "address", "web.example.org", "password", encrypted);
        GitFixture.ci("Environments/exp", "core.Directory");
        GitFixture.ci("Environments/exp/dev", "udm.Environment", "members", "Infrastructure/exp/host");
        GitFixture.ci("Applications/exp", "core.Directory");
        GitFixture.ci("Applications/exp/app", "udm.Application");
        GitFixture.ci("Applications/exp/app/1.10", "udm.DeploymentPackage");
        // The file property names a storage checksum and the name "app+1.war". Export writes it as
        // "app 1.war" under artifacts/, and import must restore this exact value.
        GitFixture.ci("Applications/exp/app/1.10/war", "jee.War", "file", "internal:" + NEW_SHA + "/app+1.war");
        // A storage row at another CI path holding the same checksum, so the war's checksum is
        // present in the core store.
        jdbc.update("INSERT INTO \"XLD_ARTIFACT_DATA\" (\"ci_path\", \"checksum\", \"data\") VALUES (?, ?, ?)",
                "Applications/exp-upload/war", NEW_SHA, "bytes".getBytes());
        ConfigurationItem dir = gitDirectory("Configuration/exp-src", "configurationSourceDir", "Configuration/exp-conf",
                "infrastructureSourceDir", "Infrastructure/exp", "environmentSourceDir", "Environments/exp",
                "applicationSourceDir", "Applications/exp");
        // A secret saved before the export under another name. It must still be there afterwards,
        // so export adds to the stored secrets rather than replacing them.
        GitOpsSecretsPropertyAccessor.saveSecrets(dir.getId(), GitOpsEntityType.INFRASTRUCTURE,
                Map.of("Infrastructure/exp/old.password", "kept"), new SimpleExecutionContext());

        // The commit message has surrounding spaces, and the commit is expected to carry it
        // trimmed.
        SimpleExecutionContext ctx = run(controlTask("exportDirectory", dir, options(" Export one ", "v1")));

        assertEquals(null, ctx.getAttribute("failed"));
        try (Git remote = Git.open(tmp.resolve("remote.git").toFile())) {
            RevCommit head = remote.log().setMaxCount(1).call().iterator().next();
            assertEquals("Export one", head.getFullMessage());
            // The tag v1 peels to the pushed head, so it was created on the commit just made.
            assertEquals(head.getId(), remote.getRepository().getRefDatabase()
                    .peel(remote.getRepository().exactRef("refs/tags/v1")).getPeeledObjectId());
            String infrastructure = exported(head, "infrastructure.yaml");
            // Passwords appear as !value references named by CI path and property, not as the
            // password itself.
            assertTrue(infrastructure.contains("password: !value \"Infrastructure/exp/host.password\""), infrastructure);
            assertFalse(infrastructure.contains("s3cret"));
            assertTrue(exported(head, "configuration.yaml").contains("password: !value \"Configuration/exp-conf/smtp.password\""));
            assertTrue(exported(head, "environment.yaml").contains("members: Infrastructure/exp/host"));
            assertTrue(exported(head, "application.yaml")
                    .contains("file: !file \"artifacts/Applications/exp/app/1.10/war/app 1.war\""));
        }
        // The store now holds the decrypted host password beside the earlier secret.
        assertEquals(Map.of("Infrastructure/exp/host.password", "host-s3cret", "Infrastructure/exp/old.password", "kept"),
                GitOpsSecretsPropertyAccessor.loadSecrets(dir.getId(), GitOpsEntityType.INFRASTRUCTURE));
        // The database column does not hold that password in plain text.
        assertNotEquals("host-s3cret", jdbc.queryForObject("SELECT \"secret_value\" FROM \"XLD_GITOPS_SECRETS\" WHERE \"name\" = ?",
                String.class, "Infrastructure/exp/host.password"));
        // The run logs this overwrite warning as an error line for the host password.
        assertTrue(ctx.getLog().contains("ERROR Secret Infrastructure/exp/host.password already exists. "
                + "Overwriting will permanently replace the current password."));
        // 'A' selects rows of the application entity type. Exactly one war is pinned, under the
        // file name "app 1.war", with the checksum from its file property.
        List<GitOpsArtifactAccessor.GitOpsArtifact> pinned = GitOpsArtifactAccessor.loadArtifactsByRoot(dir.getId(), 'A', ctx);
        assertEquals(1, pinned.size());
        assertEquals("Applications/exp/app/1.10/war", pinned.get(0).getCiPath());
        assertEquals("app 1.war", pinned.get(0).getFilename());
        assertEquals(NEW_SHA, pinned.get(0).getContentChecksum());
        assertTrue(ctx.getLog().contains("  Tag Created    : v1"));

        // A second run with an empty tag and no changes. No commit is made, and the remote head
        // keeps the first message.
        SimpleExecutionContext again = run(controlTask("exportDirectory", dir, options("Export two", "")));
        assertEquals(null, again.getAttribute("failed"));
        assertTrue(again.getLog().contains("No changes detected. Nothing to commit."));
        try (Git remote = Git.open(tmp.resolve("remote.git").toFile())) {
            assertEquals("Export one", remote.log().setMaxCount(1).call().iterator().next().getFullMessage());
        }

        // Another server's view: an empty repository over the same database imports what was exported.
        RepositoryService empty = new RepositoryService();
        XLDAsCodeService service = ServiceHolder.getXLDAsCodeService();
        // Swaps the registered as-code service for one over an empty repository, restored in
        // finally so later tests see the original.
        ServiceHolder.setXLDAsCodeService(new YamlAsCodeService(empty));
        try {
            SimpleExecutionContext imported = run(controlTask("importDirectory", dir, null));
            assertEquals(null, imported.getAttribute("failed"));
        } finally {
            ServiceHolder.setXLDAsCodeService(service);
        }
        // Import turns the !value references back into the stored secrets and the file reference
        // back into the original internal value.
        assertEquals("host-s3cret", empty.read("Infrastructure/exp/host").getProperty("password"));
        assertEquals("mail \"pw\"", empty.read("Configuration/exp-conf/smtp").getProperty("password"));
        assertEquals("Infrastructure/exp/host", empty.read("Environments/exp/dev").getProperty("members"));
        assertEquals("internal:" + NEW_SHA + "/app+1.war", empty.read("Applications/exp/app/1.10/war").getProperty("file"));
    }

    @Test
    void changedChecksumReleasesTheOldBlobOnlyWhenNoDirectoryPinsIt() throws Exception {
        // Two GitDirectories that will both pin the same war, so the old blob is shared between
        // them.
        ConfigurationItem dir = GitFixture.ci("Configuration/rel-src/dir", "git.GitDirectory");
        ConfigurationItem other = GitFixture.ci("Configuration/rel-src/other", "git.GitDirectory");
        // Two storage rows hold the old checksum: one at a path no YAML refers to, and one at the
        // war's path.
        jdbc.update("INSERT INTO \"XLD_ARTIFACT_DATA\" (\"ci_path\", \"checksum\") VALUES (?, ?)", "Applications/rel-gone/a", OLD_SHA);
        jdbc.update("INSERT INTO \"XLD_ARTIFACT_DATA\" (\"ci_path\", \"checksum\") VALUES (?, ?)", "Applications/rel/war", OLD_SHA);
        SimpleExecutionContext ctx = new SimpleExecutionContext();
        String yaml = "kind: Applications\nspec:\n- name: Applications/rel/war\n  type: jee.War\n"
                + "  file: !file \"artifacts/Applications/rel/war/app.war\"\n";
        // Both directories export once while the war still has the old checksum, so each pins it.
        for (ConfigurationItem d : List.of(dir, other)) {
            GitOpsFileArtifactManager.exportApplicationArtifacts(yaml, d.getId(), ctx);
        }
        // The war's stored content moves to the new checksum; the unrelated row keeps the old one.
        jdbc.update("UPDATE \"XLD_ARTIFACT_DATA\" SET \"checksum\" = ? WHERE \"ci_path\" = ?", NEW_SHA, "Applications/rel/war");
        String blobs = "SELECT COUNT(*) FROM \"XLD_ARTIFACT_DATA\" WHERE \"checksum\" = ?";

        GitOpsFileArtifactManager.exportApplicationArtifacts(yaml, dir.getId(), ctx);
        // Only the unrelated row holds the old checksum now. It is kept because the other
        // directory still pins that checksum.
        assertEquals(1, jdbc.queryForObject(blobs, Integer.class, OLD_SHA));

        GitOpsFileArtifactManager.exportApplicationArtifacts(yaml, other.getId(), ctx);
        // Once no directory pins the old checksum, its last storage row is removed, and the other
        // directory's pin moves to the new checksum.
        assertEquals(0, jdbc.queryForObject(blobs, Integer.class, OLD_SHA));
        assertEquals(NEW_SHA, GitOpsArtifactAccessor.loadArtifactsByRoot(other.getId(), 'A', ctx).get(0).getContentChecksum());
    }

    @Test
    void refusesBeforeAnyStepRuns() throws Exception {
        GitFixture.ci("Infrastructure/ref", "core.Directory");
        GitFixture.ci("Infrastructure/ref/host", "overthere.LocalHost");
        GitFixture.ci("Environments/ref-empty", "core.Directory");
        // Only the infrastructure source directory is configured, so the plan has a single export
        // step.
        ConfigurationItem dir = gitDirectory("Configuration/ref-src", "infrastructureSourceDir", "Infrastructure/ref");
        try (Git remote = Git.open(tmp.resolve("remote.git").toFile())) {
            // Tags the remote so that asking for v1 again is refused.
            remote.tag().setName("v1").call();
        }
        // Each expected message maps to the options that must provoke it: a blank commit message,
        // a tag with a space, a tag containing "..", and an existing tag.
        Map<String, Parameters> refused = Map.of(
                "Commit message is required. Please provide a commit message for the export.", options("  ", null),
                "Invalid tag name: 'release 1'. Git tag names cannot contain spaces or special characters (~^:?*[]\\). "
                        + "Use hyphens or underscores instead.", options("m", "release 1"),
                "Invalid tag name: 'v1..2'. Git tag names cannot contain spaces or special characters (~^:?*[]\\). "
                        + "Use hyphens or underscores instead.", options("m", "v1..2"),
                "Tag 'v1' already exists in the repository. Enter a different tag name, or leave it blank to "
                        + "auto-generate one.", options("m", "v1"));
        // controlTask itself throws, so these checks fail while the plan is built and no step
        // executes.
        refused.forEach((message, runOpts) -> assertEquals(message, assertThrows(RuntimeException.class,
                () -> controlTask("exportDirectory", dir, runOpts)).getMessage()));
        // With a valid new tag the plan is fetch, export infrastructure, then commit and push.
        assertEquals(List.of("Fetching Changes from Git", "Export Infrastructure", "Commit and Push to Git"),
                controlTask("exportDirectory", dir, options("m", "v1.2")).stream()
                        .map(Step::getDescription).collect(java.util.stream.Collectors.toList()));

        ConfigurationItem none = GitFixture.ci("Configuration/ref-src/none", "git.GitDirectory");
        // A GitDirectory with no source directory configured is refused.
        assertEquals("At least one source directory must be configured for export (Configuration, Infrastructure, "
                + "Environment, or Application).", assertThrows(RuntimeException.class,
                () -> controlTask("exportDirectory", none, options("m", null))).getMessage());
        ConfigurationItem empty = GitFixture.ci("Configuration/ref-src/empty", "git.GitDirectory",
                "environmentSourceDir", "Environments/ref-empty");
        // A configured source directory with no CIs under it is refused as well.
        assertEquals("Environment Source Directory 'Environments/ref-empty' is empty. No Configuration Items found to export.",
                assertThrows(RuntimeException.class, () -> controlTask("exportDirectory", empty, options("m", null))).getMessage());
    }

    @Test
    void nothingToGenerateWritesTheCommentOnlyFile() throws Exception {
        // Replaced by a service over an empty repository, so generate finds no environment CIs.
        XLDAsCodeService service = ServiceHolder.getXLDAsCodeService();
        ServiceHolder.setXLDAsCodeService(new YamlAsCodeService(new RepositoryService()));
        try {
            SimpleExecutionContext ctx = new SimpleExecutionContext();
            // The generate step takes its output folder from this context attribute.
            ctx.setAttribute("gitOps.targetDirectory", tmp.toString());
            assertEquals(StepExitCode.SUCCESS, new GitGenerateEnvironmentStep("Configuration/none", "Environments", false).execute(ctx));
            // With nothing found, the file is still written, holding a single comment line that
            // names the source directory.
            assertEquals("# No environment CIs found in Environments\n", Files.readString(tmp.resolve("environment.yaml")));
        } finally {
            ServiceHolder.setXLDAsCodeService(service);
        }
    }
}
