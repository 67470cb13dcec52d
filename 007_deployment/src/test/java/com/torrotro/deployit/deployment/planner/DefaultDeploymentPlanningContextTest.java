/*
 * Tests DefaultDeploymentPlanningContext, which takes steps, checkpoints, attributes and patch
 * requests during planning and records them into a StepPlan. Every test builds its context with
 * context(...) on the shared plan and current application, then reads the plan's steps,
 * checkpoints, listeners or written text. PlainStep implements both Step and DeploymentStep.
 * LegacyStep implements only DeploymentStep, which shows how the context stores a step of that
 * older kind.
 */
package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.deployment.service.ArtifactTransformerFactory;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.rules.StepMetadata;
import com.torrotro.deployit.plugin.api.services.ArtifactTransformer;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import org.junit.jupiter.api.Test;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.torrotro.deployit.deployment.Specs.SERVER;
import static com.torrotro.deployit.deployment.Specs.delta;
import static com.torrotro.deployit.plugin.api.deployment.specification.Operation.*;
import static org.junit.jupiter.api.Assertions.*;

class DefaultDeploymentPlanningContextTest {

    /**
     * The annotation's name appears in the written plan as "step: plain".
     */
    @StepMetadata(name = "plain")
    record PlainStep(int getOrder, String getDescription) implements Step, DeploymentStep {
        @Override
        public StepExitCode execute(ExecutionContext ctx) {
            return StepExitCode.SUCCESS;
        }
    }

    /**
     * Returning FAIL lets the test tell this step's execute apart from PlainStep's SUCCESS once it
     * sits in the plan.
     */
    @StepMetadata(name = "copy")
    record LegacyStep(int getOrder, String getDescription) implements DeploymentStep {
        @Override
        public StepExitCode execute(ExecutionContext ctx) {
            return StepExitCode.FAIL;
        }
    }

    /**
     * JUnit makes a new test instance for each test method, so these fields, and the plan above
     * all, start fresh in every test.
     */
    private final DeployedApplication current = new DeployedApplication("Env/shop");
    private final StepPlan plan = new StepPlan("Deploy shop", List.of());
    private final BaseDeployed<?, ?> web = new BaseDeployed<>("Infra/web", SERVER);
    private final Delta create = delta(CREATE, null, web);
    private final Delta modify = delta(MODIFY, web, web);

    private DefaultDeploymentPlanningContext context(DeployedApplication deployed, ArtifactTransformerFactory factory) {
        // Every context writes into the same plan field that the assertions read, and receives
        // current as its second argument.
        return new DefaultDeploymentPlanningContext(deployed, current, null, factory, plan, false);
    }

    @Test
    void planningOrdersStepsRecordsCheckpointsAndWritesThePlan() throws Exception {
        DefaultDeploymentPlanningContext context = context(current, new ArtifactTransformerFactory());
        Step a = new PlainStep(20, "Start web");
        DeploymentStep b = new LegacyStep(10, "Copy files");
        Step c = new PlainStep(20, "Check web");

        // Order 10 sorts b first. a and c both have order 20 and keep the order they were added
        // in, giving "Copy files", "Start web", "Check web".
        context.addStepWithCheckpoint(a, create);
        context.addSteps(b);
        context.addStepWithCheckpoint(c, modify, DESTROY);

        List<Step> steps = plan.getSteps();
        assertEquals(List.of("Copy files", "Start web", "Check web"), steps.stream().map(Step::getDescription).toList());
        // A step that is already a Step is stored as it is, not wrapped.
        assertSame(a, steps.get(1));
        // The first plan entry still runs LegacyStep's execute, since it returns FAIL.
        assertEquals(StepExitCode.FAIL, steps.get(0).execute(null));
        // a's checkpoint takes the CREATE of its delta. c's checkpoint is overridden to DESTROY on
        // a MODIFY delta, which is allowed.
        assertEquals(List.of(CREATE, DESTROY), plan.findCheckpoints().stream().map(StepPlan.Checkpoint::getOperation).toList());

        String written = plan.writePlan(new StringWriter()).toString();
        // Each line shows a one-based index, the step's order right-aligned in three places, the
        // description, the step name and the rule, which is null here. Checkpoint lines give the
        // operation and the deployed.
        assertTrue(written.contains(" 1. ( 10) - Copy files  (step: copy, rule: null)"), written);
        assertTrue(written.contains(" 2. ( 20) - Start web  (step: plain, rule: null)"), written);
        assertTrue(written.contains("*checkpoint*  CREATE " + web), written);
        assertTrue(written.contains("*checkpoint*  DESTROY " + web), written);
        assertTrue(new StepPlan("Nothing", List.of()).writePlan(new StringWriter()).toString().endsWith("<empty plan>"));
    }

    @Test
    void overrideOperationMustMatchANonModifyDeltaAndMayNotBeNoopOnModify() {
        DefaultDeploymentPlanningContext context = context(current, new ArtifactTransformerFactory());
        Step step = new PlainStep(10, "Step");

        // On a CREATE delta the override must equal CREATE, so DESTROY is refused. On a MODIFY
        // delta NOOP is refused. Neither refused call adds a checkpoint.
        assertThrows(Checks.IncorrectArgumentException.class, () -> context.addCheckpoint(step, create, DESTROY));
        assertThrows(Checks.IncorrectArgumentException.class, () -> context.addCheckpoint(step, modify, NOOP));
        context.addCheckpoint(step, create, CREATE);
        // The list form adds one checkpoint per delta, each with its delta's own operation.
        // Together with the call above, that gives CREATE, CREATE, MODIFY.
        context.addCheckpoint(step, List.of(create, modify));
        assertEquals(List.of(CREATE, CREATE, MODIFY), plan.getCheckpoints().stream().map(StepPlan.Checkpoint::getOperation).toList());
    }

    @Test
    void listenerAttributesAreRegisteredOnThePlan() {
        DefaultDeploymentPlanningContext context = context(current, new ArtifactTransformerFactory());
        ExecutionStateListener listener = new ExecutionStateListener() {
            public void stepStateChanged(StepExecutionStateEvent event) {
            }

            public void taskStateChanged(TaskExecutionStateEvent event) {
            }
        };

        // A value that is an ExecutionStateListener is also added to the plan's listeners. Other
        // values are only kept as attributes.
        context.setAttribute("cleanup", listener);
        context.setAttribute("note", "not a listener");

        assertEquals(List.of(listener), plan.getListeners());
        assertEquals("not a listener", context.getAttribute("note"));
    }

    @Test
    void patchRunsTheDictionaryTransformerWithTheDeploymentContext() {
        BaseConfigurationItem dictionary = new BaseConfigurationItem("Env/dict", null);
        dictionary.setProperty("entries", Map.of("host", "db.local", "port", "5432"));
        // The default transformer replaces each {{key}} with that entry of the dictionary.
        // {{name}} has no entry and stays in the text as it was.
        assertEquals("url=db.local:5432/{{name}}", context(current, new ArtifactTransformerFactory()).patch("url={{host}}:{{port}}/{{name}}", dictionary));

        Map<String, Object> seen = new HashMap<>();
        ArtifactTransformerFactory recording = new ArtifactTransformerFactory() {
            @Override
            public ArtifactTransformer getArtifactTransformer(String name) {
                // The transformer copies the context it gets into seen and returns the content
                // unchanged, so the test can inspect what patch passes along.
                return (content, ctx) -> {
                    seen.putAll(ctx);
                    return content;
                };
            }
        };
        // The first constructor argument is null here, yet the "deployed" entry is the current
        // application passed second.
        assertEquals("text", context(null, recording).patch("text", dictionary));
        assertSame(current, seen.get("deployed"));
        assertSame(dictionary, seen.get("configurationItem"));
        // A nested map under DEPLOYMENT_CONTEXT_KEY carries the plan and a rollback flag, which is
        // false in this context.
        Map<?, ?> deploymentContext = (Map<?, ?>) seen.get(DefaultDeploymentPlanningContext.DEPLOYMENT_CONTEXT_KEY);
        assertSame(plan, deploymentContext.get(DefaultDeploymentPlanningContext.DC_PLAN_KEY));
        assertEquals(false, deploymentContext.get(DefaultDeploymentPlanningContext.DC_ROLLBACK_FLAG_KEY));
    }
}
