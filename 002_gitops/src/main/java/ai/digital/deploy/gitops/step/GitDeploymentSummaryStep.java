/*
 * Prints the closing summary of a Git Poll run from attributes left in the execution context by
 * earlier steps, and returns SUCCESS on every path. A skip reason takes precedence over everything
 * else. Otherwise the list of task IDs is paired by index with the deployment spec strings to name
 * a package and an environment. When there is no such list, the single task ID is reported
 * instead.
 */
package ai.digital.deploy.gitops.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

import java.util.Collections;
import java.util.List;

public class GitDeploymentSummaryStep implements Step {

    @Override
    public String getDescription() {
        return "Summary";
    }

    @Override
    public int getOrder() {
        return 15;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        ctx.logOutput("========================================");
        ctx.logOutput("Git Poll Deployment Summary");
        ctx.logOutput("========================================");

        Object skipReasonAttr = ctx.getAttribute(GitOpsExecutionAttributes.DEPLOYMENT_SKIP_REASON);
        if (skipReasonAttr != null) {
            ctx.logOutput(skipReasonAttr.toString());
            ctx.logOutput("========================================");
            return StepExitCode.SUCCESS;
        }

        Object taskIdsAttr = ctx.getAttribute(GitOpsExecutionAttributes.DEPLOYMENT_TASK_IDS);
        Object specsInfoAttr = ctx.getAttribute(GitOpsExecutionAttributes.DEPLOYMENT_SPECS_INFO);
        
        // A missing, non-list or empty ID list falls through to the single-ID fallback below.
        if (taskIdsAttr instanceof List && !((List<?>) taskIdsAttr).isEmpty()) {
            List<?> taskIds = (List<?>) taskIdsAttr;
            // Missing specs become an empty list, so every task is printed with both placeholder
            // texts.
            List<?> specs = specsInfoAttr instanceof List ? (List<?>) specsInfoAttr : Collections.emptyList();
            
            for (int i = 0; i < taskIds.size(); i++) {
                Object taskIdObj = taskIds.get(i);
                // A null entry in the list is skipped without a line, but its index still counts
                // when matching specs.
                if (taskIdObj != null) {
                    String taskId = taskIdObj.toString();
                    String packageInfo = "(package not specified)";
                    String environmentInfo = "(environment not specified)";
                    
                    // Specs are matched by position, so the i-th spec must describe the i-th task;
                    // IDs beyond the number of specs keep the placeholders.
                    if (i < specs.size() && specs.get(i) != null) {
                        String spec = specs.get(i).toString().trim();
                        // Example: "Document 2: app/1.0 --> Env/Prod" loses its prefix, and split
                        // with limit 2 gives package "app/1.0" and environment "Env/Prod". A spec
                        // without the arrow fills only the package.
                        String withoutDocumentPrefix = spec.replaceFirst("^Document\\s+\\d+:\\s*", "");
                        String[] parts = withoutDocumentPrefix.split("\\s*-->\\s*", 2);

                        if (parts.length > 0 && !parts[0].trim().isEmpty()) {
                            packageInfo = parts[0].trim();
                        }

                        if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                            environmentInfo = parts[1].trim();
                        }
                    }
                    
                    ctx.logOutput("Deployment task ID " + taskId + " created for " + packageInfo + " to " + environmentInfo);
                }
            }
            
            ctx.logOutput("========================================");
            return StepExitCode.SUCCESS;
        }

        // Fallback to single task ID
        Object taskIdAttr = ctx.getAttribute(GitOpsExecutionAttributes.DEPLOYMENT_TASK_ID);
        if (taskIdAttr != null && !taskIdAttr.toString().isEmpty()) {
            ctx.logOutput("Created deployment task id: " + taskIdAttr);
            ctx.logOutput("========================================");
            return StepExitCode.SUCCESS;
        }

        // Reached when there is neither a non-empty ID list nor a non-empty single ID; the step
        // still reports SUCCESS.
        ctx.logOutput("No deployment task was created.");
        return StepExitCode.SUCCESS;
    }
}
