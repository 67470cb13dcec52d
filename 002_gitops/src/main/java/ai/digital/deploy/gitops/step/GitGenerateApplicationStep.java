/*
 * Writes one YAML export file into the target directory named by a context attribute that an
 * earlier step set. execute wraps the work in enter and exit calls on the authentication context.
 * The work checks the directory, turns the source directory into a rooted path and generates YAML
 * through the as-code service, or an adapter when the service is missing. It then applies secrets
 * handling, writes the file and indexes file artifacts. The artifact indexing can only log a
 * warning, never fail the step. Sibling steps reuse all of this through the protected constructor
 * and can replace exportArtifacts.
 */
package ai.digital.deploy.gitops.step;

import ai.digital.deploy.gitops.artifacts.GitOpsFileArtifactManager;
import ai.digital.deploy.gitops.secrets.GitOpsSecretsManager;
import ai.digital.deploy.gitops.service.GitOpsServiceHolder;
import ai.digital.deploy.gitops.util.AsCodeGenerator;

import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.engine.api.XLDAsCodeService;
import com.torrotro.deployit.engine.api.dto.XLDAsCodeResult;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.taskexecution.security.GitOpsAuthenticationContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Step that exports the CIs under the application source directory as application.yaml in the
 * target directory taken from the context. Its Configuration, Infrastructure and Environment
 * siblings pass their own file, root, code and order.
 */
public class GitGenerateApplicationStep implements Step {

    private static final String APPLICATION_YAML = "application.yaml";

    private final String gitDirectoryId;
    private final String sourceDir;
    private final boolean includeSecrets;
    private final String yamlFileName;
    /**
     * The path prefix that ensureRootPath puts in front of sourceDir before generation.
     */
    private final String root;
    /**
     * Passed unchanged to GitOpsSecretsManager.handleExportSecrets and used nowhere else here.
     */
    private final String code;
    /**
     * Used in the description and in log lines; its lower-case form goes into the placeholder
     * YAML.
     */
    private final String label;
    private final int order;

    /**
     * The application defaults use order 30, which puts this step before the commit-and-push step
     * at 40.
     */
    public GitGenerateApplicationStep(String gitDirectoryId, String applicationSourceDir, boolean includeSecrets) {
        this(gitDirectoryId, applicationSourceDir, includeSecrets, APPLICATION_YAML, "Applications", "App", "Application", 30);
    }

    protected GitGenerateApplicationStep(String gitDirectoryId, String sourceDir, boolean includeSecrets,
            String yamlFileName, String root, String code, String label, int order) {
        this.gitDirectoryId = gitDirectoryId;
        this.sourceDir = sourceDir;
        this.includeSecrets = includeSecrets;
        this.yamlFileName = yamlFileName;
        this.root = root;
        this.code = code;
        this.label = label;
        this.order = order;
    }

    @Override
    public String getDescription() {
        return "Export " + label;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        try {
            // The enter call sits inside the try, so the exit in finally runs whether doExecute
            // returns SUCCESS or FAIL or throws, and even when entering itself throws.
            GitOpsAuthenticationContext.enterGitOpsContext();
            return doExecute(ctx);
        } finally {
            GitOpsAuthenticationContext.exitGitOpsContext();
        }
    }

    private StepExitCode doExecute(ExecutionContext ctx) throws Exception {
        ctx.logOutput("Starting " + label + " export");
        ctx.logOutput(label + " source directory: " + sourceDir);
        
        Object directoryAttr = ctx.getAttribute(GitOpsExecutionAttributes.TARGET_DIRECTORY);
        if (directoryAttr == null) {
            ctx.logError("Target directory not found in context. Did the repository validation step run?");
            return StepExitCode.FAIL;
        }
        
        Path directoryPath = Paths.get(directoryAttr.toString());
        
        // The step never creates the directory. A missing path or a plain file fails the step
        // before anything is generated.
        if (!Files.exists(directoryPath) || !Files.isDirectory(directoryPath)) {
            ctx.logError("Directory missing or invalid: " + directoryPath);
            return StepExitCode.FAIL;
        }
        
        Path yamlPath = directoryPath.resolve(yamlFileName);
        ctx.logOutput("Will generate " + yamlFileName + " at: " + yamlPath);
        return generateYamlFile(yamlPath, ctx);
    }
    
    private StepExitCode generateYamlFile(Path yamlFile, ExecutionContext ctx) {
        XLDAsCodeService xldAsCodeService = ServiceHolder.getXLDAsCodeService();
        GitOpsServiceHolder.GitOpsServiceAdapter adapter = null;
        // The service from the service holder takes priority; the adapter is looked up only when
        // that service is null.
        if (xldAsCodeService == null) {
            ctx.logOutput("XLDAsCodeService not available. Falling back to adapter.");
            adapter = GitOpsServiceHolder.getGitOpsService();
        }
        try {
            // Example: a sourceDir of team/app becomes Applications/team/app before it is passed
            // to the generator.
            String fullPath = ensureRootPath(sourceDir);

            // Both method references fit the same generator shape, so generateDirect runs the same
            // way whichever backend was chosen.
            AsCodeGenerator.GenerateFunction generator = (xldAsCodeService != null)
                ? xldAsCodeService::generate
                : adapter::generate;

            XLDAsCodeResult result = AsCodeGenerator.generateDirect(generator, fullPath, includeSecrets, ctx);
            
            if (result == null) {
                ctx.logError("Generate returned null result for path: " + fullPath);
                return StepExitCode.FAIL;
            }
            
            if (!result.isSuccess()) {
                ctx.logError("Failed to generate YAML: " + (result.getError() != null ? result.getError() : "Unknown error"));
                return StepExitCode.FAIL;
            }

            String yamlContent = result.getContent();
            // Empty or blank output is replaced by a one-line comment, so a file is still written.
            // Example: label Application and sourceDir team/app give "# No application CIs found
            // in team/app".
            if (yamlContent == null || yamlContent.trim().isEmpty()) {
                ctx.logOutput("No CIs found in " + sourceDir + ". Creating empty " + yamlFileName + ".");
                yamlContent = "# No " + label.toLowerCase() + " CIs found in " + sourceDir + "\n";
            }

            // Secrets handling runs before the write, so the file on disk holds whatever content
            // this call returns.
            yamlContent = GitOpsSecretsManager.handleExportSecrets(
                yamlContent, result.getSecretsContent(), gitDirectoryId, code, ctx);

            // Files.write with no options creates the file or truncates an existing one. The text
            // is encoded with the platform default charset.
            Files.write(yamlFile, yamlContent.getBytes());
            ctx.logOutput("Successfully generated " + yamlFileName + " with " + yamlContent.length() + " bytes");

            // Indexing runs after the file is written. Its failure is only logged as a warning and
            // the step still returns SUCCESS.
            try {
                int artifactCount = exportArtifacts(yamlContent, gitDirectoryId, ctx);
                if (artifactCount > 0) {
                    ctx.logOutput("Indexed " + artifactCount + " " + label + " file artifact(s) in XLD_GITOPS_ARTIFACTS");
                }
            } catch (Exception e) {
                ctx.logOutput("WARNING: Failed to index " + label + " file artifacts: " + e.getMessage());
            }

            if (result.getMessage() != null && !result.getMessage().isEmpty()) {
                ctx.logOutput("Generation message: " + result.getMessage());
            }
            return StepExitCode.SUCCESS;
        } catch (Exception e) {
            ctx.logError("Failed to generate " + yamlFileName + ": " + e.getMessage(), e);
            return StepExitCode.FAIL;
        }
    }

    /**
     * Indexes the !file artifacts of the written YAML; the Infrastructure and Environment siblings
     * index none.
     */
    protected int exportArtifacts(String yamlContent, String gitDirectoryId, ExecutionContext ctx) {
        return GitOpsFileArtifactManager.exportApplicationArtifacts(yamlContent, gitDirectoryId, ctx);
    }

    /**
     * Prefixes the root (here "Applications/") unless the path already starts with it, for example "team/app"
     * becomes "Applications/team/app". A null or blank path is returned unchanged.
     */
    private String ensureRootPath(String path) {
        if (path == null || path.trim().isEmpty()) {
            return path;
        }
        String trimmedPath = path.trim();
        // The check is exact on the root plus a slash, so Applications stays as it is, while
        // Applications2/x becomes Applications/Applications2/x.
        if (trimmedPath.startsWith(root + "/") || trimmedPath.equals(root)) {
            return trimmedPath;
        }
        return root + "/" + trimmedPath;
    }
}
