package ai.digital.deploy.gitops.step;

import ai.digital.deploy.gitops.util.AsCodeResponseLogger;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

import java.util.List;

/**
 * Logs, for each selected CI kind, the CIs created and updated by the last document its import step
 * applied. It returns SUCCESS on every path.
 */
public class GitImportSummaryStep implements Step {

    private final boolean importConfiguration;
    private final boolean importInfrastructure;
    private final boolean importEnvironment;
    private final boolean importApplication;

    public GitImportSummaryStep(boolean importConfiguration, boolean importInfrastructure,
            boolean importEnvironment, boolean importApplication) {
        this.importConfiguration = importConfiguration;
        this.importInfrastructure = importInfrastructure;
        this.importEnvironment = importEnvironment;
        this.importApplication = importApplication;
    }

    @Override
    public String getDescription() {
        return "Summary";
    }

    @Override
    public int getOrder() {
        return 25;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        ctx.logOutput("========================================");
        ctx.logOutput("Git Import Summary");
        ctx.logOutput("========================================");
        summarize(importConfiguration, "Configuration", GitOpsExecutionAttributes.IMPORT_RESULT_CONFIG, ctx);
        summarize(importInfrastructure, "Infrastructure", GitOpsExecutionAttributes.IMPORT_RESULT_INFRA, ctx);
        summarize(importEnvironment, "Environment", GitOpsExecutionAttributes.IMPORT_RESULT_ENV, ctx);
        summarize(importApplication, "Application", GitOpsExecutionAttributes.IMPORT_RESULT_APP, ctx);
        ctx.logOutput("========================================");
        return StepExitCode.SUCCESS;
    }

    private void summarize(boolean selected, String kind, String attribute, ExecutionContext ctx) {
        if (!selected) {
            return;
        }
        Object content = ctx.getAttribute(attribute);
        if (content == null) {
            ctx.logOutput(kind + ": no CI changes recorded");
            return;
        }
        List<String> created = AsCodeResponseLogger.extractCreatedIds(content.toString());
        List<String> updated = AsCodeResponseLogger.extractUpdatedIds(content.toString());
        ctx.logOutput(kind + ": " + created.size() + " created, " + updated.size() + " updated");
        created.forEach(id -> ctx.logOutput("    Created " + id));
        updated.forEach(id -> ctx.logOutput("    Updated " + id));
    }
}
