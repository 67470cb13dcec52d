/*
 * Builds a local Git remote whose deploy folder holds four YAML files, registers a GitSource and a
 * GitDirectory for it, and stores the directory's secrets and artifact data as an earlier export
 * would have. It then runs importDirectory three times: with all four kinds, with only
 * environments after a new commit, and with none. run turns four flags into run options, gets the
 * steps from the CI's type, and executes them in one shared context until one fails. print reads
 * each CI back with its SCM data. The CIs, secrets and artifact data must exist before the first
 * run.
 */
package examples.gitops;

import ai.digital.deploy.gitops.artifacts.GitOpsArtifactAccessor;
import ai.digital.deploy.gitops.secrets.GitOpsEntityType;
import ai.digital.deploy.gitops.secrets.GitOpsSecretsPropertyAccessor;

import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.engine.api.YamlAsCodeService;
import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Parameters;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlplatform.spring.SpringContextHolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs the control task importDirectory (delegate gitOpsImportDirectory) on a GitDirectory whose repository holds the four YAML
 * files: secrets from the directory's stored ones, an artifact from the core store, SCM data per file.
 */
public final class ImportDirectory {

    /**
     * The same checksum goes into the stored artifact bytes row and into the directory's artifact
     * record, so both carry one value.
     */
    private static final String WAR_SHA256 = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08";

    public static void main(String[] args) throws Exception {
        // Files.createTempDirectory makes a fresh directory on each run, so the server directory
        // and the remote never hold data from an earlier run.
        Path tmp = Files.createTempDirectory("gitops-import");
        // The server's working directory, under which the validation step keeps work/git_repos.
        System.setProperty("user.dir", tmp.resolve("server").toString());
        // One commit on main carries all four files. configuration.yaml also holds an Applications
        // document, and application.yaml holds two Applications documents. The Git handle is kept
        // so a second commit can be added later.
        Git remote = GitRepos.remote(tmp.resolve("platform"),
                "deploy/configuration.yaml", "kind: Configuration\nspec:\n- name: Configuration/mail\n"
                        + "  type: mail.SmtpServer\n  host: smtp.example.org\n  password: !value \"smtp.password\"\n"
                        + "---\nkind: Applications\nspec:\n- name: Applications/misfiled\n  type: udm.Application\n",
                "deploy/infrastructure.yaml", "kind: Infrastructure\nspec:\n- name: Infrastructure/web-1\n"
                        + "  type: overthere.SshHost\n  password: !value \"web.password\"\n"
                        + "- name: Infrastructure/web-2\n  type: overthere.SshHost\n  password: !value \"web2.password\"\n"
                        // A mistake the import checks: the tag is misspelt.
                        + "  privateKeyPassphrase: !valeu \"web.key\"\n",
                "deploy/environment.yaml", "kind: Environments\nspec:\n- name: Environments/test\n"
                        + "  type: udm.Environment\n  members: [Infrastructure/web-1, Infrastructure/web-2]\n",
                "deploy/application.yaml", "kind: Applications\nspec:\n- name: Applications/shop\n"
                        + "  type: udm.Application\n  children:\n  - name: \"1.0\"\n    type: udm.DeploymentPackage\n"
                        + "    children:\n    - name: shop-war\n      type: jee.War\n"
                        + "      file: !file \"artifacts/Applications/shop/1.0/shop-war/shop.war\"\n"
                        + "---\nkind: Applications\nspec:\n- name: Applications/billing\n  type: udm.Application\n");
        // The url is the remote's file URI. The GitDirectory below it uses gitRepositoryPath
        // "deploy", the folder the files were committed under.
        GitRepos.createCi("Configuration/platform", "git.GitSource", "url", tmp.resolve("platform").toUri().toString());
        ConfigurationItem dir = GitRepos.createCi("Configuration/platform/deploy", "git.GitDirectory",
                "gitRepositoryPath", "deploy", "branch", "main");

        // What an earlier export left: the directory's secrets and the pinned bytes of the war.
        SimpleExecutionContext setup = new SimpleExecutionContext();
        // Secrets are keyed by the names that the !value tags use. Only smtp.password and
        // web.password are saved; web2.password and web.key are not.
        GitOpsSecretsPropertyAccessor.saveSecrets(dir.getId(), GitOpsEntityType.CONFIGURATION,
                Map.of("smtp.password", "mail-secret"), setup);
        GitOpsSecretsPropertyAccessor.saveSecrets(dir.getId(), GitOpsEntityType.INFRASTRUCTURE,
                Map.of("web.password", "web-secret"), setup);
        // Writes straight into the artifact table through the Spring context's JdbcTemplate. The
        // row's ci_path is version 0.9, while the record below is for 1.0, so the two share only
        // the checksum.
        SpringContextHolder.getApplicationContext().getBean(JdbcTemplate.class).update(
                "INSERT INTO \"XLD_ARTIFACT_DATA\" (\"ci_path\", \"checksum\", \"data\") VALUES (?, ?, ?)",
                "Applications/shop/0.9/shop-war", WAR_SHA256, "war bytes".getBytes());
        // The filename shop.war is the last element of the !file path in application.yaml, and 'A'
        // is the entity type given for this artifact record.
        GitOpsArtifactAccessor.saveArtifact(dir.getId(), GitOpsArtifactAccessor.builder().ciPath("Applications/shop/1.0/shop-war")
                .entityType('A').filename("shop.war").contentChecksum(WAR_SHA256).build(), setup);

        // All four kinds are selected, so every file is eligible on this first import.
        run(dir, true, true, true, true);
        print("Configuration/mail", "Infrastructure/web-1", "Infrastructure/web-2", "Environments/test",
                "Applications/shop/1.0/shop-war", "Applications/billing");

        // The new commit drops Infrastructure/web-2 from the environment's members, leaving only
        // web-1.
        GitRepos.commit(remote, "deploy/environment.yaml", "kind: Environments\nspec:\n- name: Environments/test\n"
                + "  type: udm.Environment\n  members: [Infrastructure/web-1]\n");
        // Only importEnvironment is true here, and only Environments/test is printed afterwards.
        run(dir, false, false, true, false);
        print("Environments/test");

        // A mistake the control task refuses before any step runs: every kind deselected.
        run(dir, false, false, false, false);
    }

    /** As the server does: the control task's steps run in one context until one fails. */
    private static void run(ConfigurationItem dir, boolean config, boolean infra, boolean env, boolean app)
            throws Exception {
        Parameters runOpts = new Parameters();
        runOpts.setProperty("importConfiguration", config);
        runOpts.setProperty("importInfrastructure", infra);
        runOpts.setProperty("importEnvironment", env);
        runOpts.setProperty("importApplication", app);
        // The flags are printed in the order configuration, infrastructure, environment,
        // application, matching the run options set above.
        System.out.println("== importDirectory on " + dir.getId() + " " + List.of(config, infra, env, app));
        List<Step> steps;
        // Building the steps can throw a RuntimeException. That is reported as a refusal, and then
        // no step runs.
        try {
            steps = GitRepos.controlTask("importDirectory", dir, runOpts);
        } catch (RuntimeException e) {
            System.out.println("   -> refused: " + e.getMessage());
            return;
        }
        // One context serves every step, so attributes that one step sets can be read by the steps
        // after it.
        SimpleExecutionContext ctx = new SimpleExecutionContext();
        for (Step step : steps) {
            StepExitCode code = step.execute(ctx);
            System.out.println("   -> " + step.getDescription() + ": " + code);
            // Any exit code other than SUCCESS ends the run, and the remaining steps are not
            // executed.
            if (code != StepExitCode.SUCCESS) {
                return;
            }
        }
    }

    private static void print(String... ids) {
        RepositoryService repository = ServiceHolder.getRepositoryService();
        // getScmData is declared on YamlAsCodeService, so the as-code service is cast to that
        // type.
        YamlAsCodeService service = (YamlAsCodeService) ServiceHolder.getXLDAsCodeService();
        for (String id : ids) {
            BaseConfigurationItem ci = (BaseConfigurationItem) repository.read(id);
            Map<String, String> scm = service.getScmData(id);
            // When a CI has SCM data, its source file name and the first seven characters of the
            // commit are appended. A null map adds nothing.
            System.out.println("   " + id + " " + ci.getType() + " " + ci.getProperties()
                    + (scm == null ? "" : " from " + scm.get("fileName") + "@" + scm.get("commit").substring(0, 7)));
        }
    }
}
