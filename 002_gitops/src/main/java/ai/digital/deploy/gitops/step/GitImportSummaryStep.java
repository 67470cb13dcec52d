/*
 * Reports, for each selected CI kind, which CIs were created and updated by the documents applied
 * earlier in the same execution. keepResult appends each applied document's service response to a
 * list kept in the execution context under that kind's attribute. This step reads those lists
 * back, extracts IDs from each response through AsCodeResponseLogger, and logs a count line
 * followed by one line per ID.
 */
package ai.digital.deploy.gitops.step;

import ai.digital.deploy.gitops.util.AsCodeResponseLogger;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs, for each selected CI kind, the CIs created and updated by every document its import step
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

    /** Keeps one applied document's result under the kind's attribute, after those of the earlier documents. */
    @SuppressWarnings("unchecked")
    static void keepResult(ExecutionContext ctx, String attribute, String content) {
        // The list is created on first use and stored before the add. Later calls for the same
        // attribute append to that same list object, so results stay in the order they were kept.
        List<String> results = (List<String>) ctx.getAttribute(attribute);
        if (results == null) {
            results = new ArrayList<>();
            ctx.setAttribute(attribute, results);
        }
        results.add(content);
    }

    @SuppressWarnings("unchecked")
    private void summarize(boolean selected, String kind, String attribute, ExecutionContext ctx) {
        if (!selected) {
            // Kinds not selected for import print nothing, not even a zero line.
            return;
        }
        List<String> results = (List<String>) ctx.getAttribute(attribute);
        // No list means keepResult was never called for this kind. That case prints a no-changes
        // line rather than "0 created, 0 updated".
        if (results == null) {
            ctx.logOutput(kind + ": no CI changes recorded");
            return;
        }
        // IDs from all documents are concatenated without de-duplication, so an ID reported by two
        // responses is counted and listed twice.
        List<String> created = new ArrayList<>();
        List<String> updated = new ArrayList<>();
        for (String content : results) {
            created.addAll(AsCodeResponseLogger.extractCreatedIds(content));
            updated.addAll(AsCodeResponseLogger.extractUpdatedIds(content));
        }
        ctx.logOutput(kind + ": " + created.size() + " created, " + updated.size() + " updated");
        created.forEach(id -> ctx.logOutput("    Created " + id));
        updated.forEach(id -> ctx.logOutput("    Updated " + id));
    }
}
