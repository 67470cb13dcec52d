/*
 * Creates a bare repository cloned from a seed with one file under deploy/, then fills four
 * folders with CIs. Two of them carry encrypted passwords, and one war's bytes are written
 * directly into the artifact data table. A GitDirectory maps the four folders to the deploy/ path.
 * The code runs exportDirectory through run, inspects the bare repository's head, tag and four
 * YAML files, prints the stored secrets and artifact rows, and runs two more exports. It then
 * swaps in an XLDAsCodeService over a new empty RepositoryService to run importDirectory, restores
 * the original service, and prints what the empty repository now holds.
 */
package examples.gitops;

import ai.digital.deploy.gitops.artifacts.GitOpsArtifactAccessor;
import ai.digital.deploy.gitops.secrets.GitOpsEntityType;
import ai.digital.deploy.gitops.secrets.GitOpsSecretsPropertyAccessor;

import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.engine.api.XLDAsCodeService;
import com.torrotro.deployit.engine.api.YamlAsCodeService;
import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Parameters;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlplatform.spring.SpringContextHolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs the control task exportDirectory (delegate gitOpsExportDirectory) on a GitDirectory whose four source folders hold CIs: the
 * YAML files with secrets and an artifact reference are committed, tagged and pushed to a local bare
 * repository; then the directory is imported into an empty repository.
 */
public final class ExportDirectory {

    /**
     * This checksum appears both in the war's file property and in the inserted row, and the two
     * must match.
     */
    private static final String WAR_SHA256 = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08";

    public static void main(String[] args) throws Exception {
        Path tmp = Files.createTempDirectory("gitops-export");
        // The server's working directory, under which the validation step keeps work/git_repos.
        System.setProperty("user.dir", tmp.resolve("server").toString());
        GitRepos.remote(tmp.resolve("seed"), "deploy/README.md", "Exported from the deployment server");
        Path bare = tmp.resolve("platform.git");
        // Only the bare directory is needed afterwards, so the Git handle is closed right away.
        Git.cloneRepository().setURI(tmp.resolve("seed").toUri().toString()).setBare(true)
                .setDirectory(bare.toFile()).call().close();

        GitRepos.createCi("Configuration/mail", "core.Directory");
        // ensureEncrypted gives the value to store in the CI's password property.
        GitRepos.createCi("Configuration/mail/smtp", "mail.SmtpServer", "host", "smtp.example.org",
                "password", PasswordEncrypter.getInstance().ensureEncrypted("mail-secret"));
        GitRepos.createCi("Infrastructure/web", "core.Directory");
        GitRepos.createCi("Infrastructure/web/web-1", "overthere.SshHost", "address", "web-1.example.org",
                "password", PasswordEncrypter.getInstance().ensureEncrypted("web-secret"));
        GitRepos.createCi("Infrastructure/web/web-2", "overthere.SshHost", "address", "web-2.example.org");
        GitRepos.createCi("Environments/shop", "core.Directory");
        GitRepos.createCi("Environments/shop/test", "udm.Environment", "members", "Infrastructure/web/web-1");
        GitRepos.createCi("Applications/shop", "core.Directory");
        GitRepos.createCi("Applications/shop/web", "udm.Application");
        GitRepos.createCi("Applications/shop/web/1.0", "udm.DeploymentPackage");
        // The war's bytes as the server keeps them: in the core artifact store, named by checksum on the CI.
        GitRepos.createCi("Applications/shop/web/1.0/shop-war", "jee.War", "file", "internal:" + WAR_SHA256 + "/shop.war");
        // The JdbcTemplate comes from the application context that SpringContextHolder holds.
        JdbcTemplate jdbc = SpringContextHolder.getApplicationContext().getBean(JdbcTemplate.class);
        // The row's ci_path and checksum match the war CI's id and the checksum in its file
        // property.
        jdbc.update("INSERT INTO \"XLD_ARTIFACT_DATA\" (\"ci_path\", \"checksum\", \"data\") VALUES (?, ?, ?)",
                "Applications/shop/web/1.0/shop-war", WAR_SHA256, "war bytes".getBytes());
        GitRepos.createCi("Configuration/platform", "git.GitSource", "url", bare.toUri().toString());
        // Each source-dir property maps one of the four folders created above. The files go under
        // gitRepositoryPath "deploy" on branch main.
        ConfigurationItem dir = GitRepos.createCi("Configuration/platform/deploy", "git.GitDirectory",
                "gitRepositoryPath", "deploy", "branch", "main", "configurationSourceDir", "Configuration/mail",
                "infrastructureSourceDir", "Infrastructure/web", "environmentSourceDir", "Environments/shop",
                "applicationSourceDir", "Applications/shop");

        // The first export commits with this message and the tag v1.0.
        run(dir, "First export", "v1.0");
        try (Git remote = Git.open(bare.toFile())) {
            // log() starts at HEAD, so this is the latest commit in the bare repository.
            RevCommit head = remote.log().setMaxCount(1).call().iterator().next();
            // Peeling resolves the tag to the commit it points at. Both ids are printed as their
            // first seven hex digits.
            Ref tag = remote.getRepository().getRefDatabase().peel(remote.getRepository().exactRef("refs/tags/v1.0"));
            System.out.println("== bare repository: main at " + head.getName().substring(0, 7) + " \"" + head.getFullMessage()
                    + "\", tag v1.0 on " + tag.getPeeledObjectId().getName().substring(0, 7));
            for (String file : List.of("configuration.yaml", "infrastructure.yaml", "environment.yaml", "application.yaml")) {
                // Each file is read from the tree of the head commit, through the object id the
                // walk finds at that path.
                TreeWalk walk = TreeWalk.forPath(remote.getRepository(), "deploy/" + file, head.getTree());
                System.out.println("-- deploy/" + file + "\n" + new String(remote.getRepository().open(walk.getObjectId(0)).getBytes()));
            }
        }
        // Secrets are loaded for the configuration and infrastructure entity types, the folders
        // whose CIs have passwords.
        System.out.println("== XLD_GITOPS_SECRETS (decrypted): "
                + GitOpsSecretsPropertyAccessor.loadSecrets(dir.getId(), GitOpsEntityType.CONFIGURATION) + " "
                + GitOpsSecretsPropertyAccessor.loadSecrets(dir.getId(), GitOpsEntityType.INFRASTRUCTURE));
        for (GitOpsArtifactAccessor.GitOpsArtifact artifact
                : GitOpsArtifactAccessor.loadArtifactsByRoot(dir.getId(), 'A', new SimpleExecutionContext())) {
            // The checksum is cut to its first 12 characters for printing.
            System.out.println("== XLD_GITOPS_ARTIFACTS: " + artifact.getCiPath() + "/" + artifact.getFilename()
                    + " sha256=" + artifact.getContentChecksum().substring(0, 12) + "...");
        }

        // Nothing changed since: nothing is committed.
        run(dir, "Second export", null);
        // A mistake the control task refuses before any step runs: a tag name with a space.
        run(dir, "Third export", "release 2");

        // Another server's view over the same database: an empty repository imports what was exported.
        RepositoryService empty = new RepositoryService();
        // The current service is kept so that it can be restored after the import.
        XLDAsCodeService service = ServiceHolder.getXLDAsCodeService();
        // With this service, the import writes into the empty repository and not into the one that
        // holds the exported CIs.
        ServiceHolder.setXLDAsCodeService(new YamlAsCodeService(empty));
        System.out.println("== importDirectory into an empty repository");
        SimpleExecutionContext ctx = new SimpleExecutionContext();
        // The import's steps share one context and keep running after a failure.
        for (Step step : GitRepos.controlTask("importDirectory", dir, null)) {
            System.out.println("   -> " + step.getDescription() + ": " + step.execute(ctx));
        }
        // From here on, the original service is back in place.
        ServiceHolder.setXLDAsCodeService(service);
        for (String id : List.of("Configuration/mail/smtp", "Infrastructure/web/web-1", "Environments/shop/test",
                "Applications/shop/web/1.0/shop-war")) {
            // The cast is needed because getProperties is not part of the ConfigurationItem
            // interface.
            System.out.println("   " + id + " " + ((BaseConfigurationItem) empty.read(id)).getProperties());
        }
    }

    /** As the server does: the control task's steps run in one context until one fails. */
    private static void run(ConfigurationItem dir, String commitMessage, String tagName) throws Exception {
        // These run options go to the control task. includeSecrets is true on every export.
        Parameters runOpts = new Parameters();
        runOpts.setProperty("commitMessage", commitMessage);
        runOpts.setProperty("tagName", tagName);
        runOpts.setProperty("includeSecrets", true);
        System.out.println("== exportDirectory on " + dir.getId() + ": \"" + commitMessage + "\", tag " + tagName);
        List<Step> steps;
        try {
            // A refusal comes as a RuntimeException while the task is being built. Its message is
            // printed and no step runs.
            steps = GitRepos.controlTask("exportDirectory", dir, runOpts);
        } catch (RuntimeException e) {
            System.out.println("   -> refused: " + e.getMessage());
            return;
        }
        SimpleExecutionContext ctx = new SimpleExecutionContext();
        for (Step step : steps) {
            StepExitCode code = step.execute(ctx);
            System.out.println("   -> " + step.getDescription() + ": " + code);
            // Any exit code other than SUCCESS stops the loop, so later steps never see a failed
            // state.
            if (code != StepExitCode.SUCCESS) {
                return;
            }
        }
    }
}
