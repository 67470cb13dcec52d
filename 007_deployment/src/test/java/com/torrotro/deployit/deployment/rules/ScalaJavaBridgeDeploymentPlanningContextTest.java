/*
 * Checks that the two-argument addSteps calls of ScalaJavaBridgeDeploymentPlanningContext reach
 * its collection forms with their steps in the order given. Recording implements the two
 * collection forms by appending to received, and every other method it declares throws. If a call
 * took any route through one of those methods, the test would fail with
 * UnsupportedOperationException. Both implements Step and DeploymentStep, so the same objects can
 * go through either overload.
 */
package com.torrotro.deployit.deployment.rules;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.deployment.planning.Checkpoint;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.services.ArtifactTransformer;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScalaJavaBridgeDeploymentPlanningContextTest {

    /** Records what reaches the collection forms; nothing else is called here. */
    static class Recording extends ScalaJavaBridgeDeploymentPlanningContext {
        /**
         * Steps are stored in arrival order from both overloads, so the final list shows the order
         * of calls and the order within each call.
         */
        final List<Object> received = new ArrayList<>();

        /**
         * The form that takes DeploymentStep elements.
         */
        public void addSteps(Collection<DeploymentStep> steps) { received.addAll(steps); }
        /**
         * The form that takes Step elements. forEach keeps the iteration order.
         */
        public void addSteps(Iterable<Step> steps) { steps.forEach(received::add); }
        /**
         * These methods throw so that any path other than the collection forms shows up as a
         * failure.
         */
        public void addStep(DeploymentStep step) { throw new UnsupportedOperationException(); }
        public void addStep(Step step) { throw new UnsupportedOperationException(); }
        public void addCheckpoint(Step step, Checkpoint checkpoint) { throw new UnsupportedOperationException(); }
        public void addCheckpoint(Step step, Delta delta) { throw new UnsupportedOperationException(); }
        public void addCheckpoint(Step step, Delta delta, Operation operation) { throw new UnsupportedOperationException(); }
        public void addCheckpoint(Step step, Iterable<Delta> deltas) { throw new UnsupportedOperationException(); }
        public void addStepWithCheckpoint(Step step, Checkpoint checkpoint) { throw new UnsupportedOperationException(); }
        public void addStepWithCheckpoint(Step step, Delta delta) { throw new UnsupportedOperationException(); }
        public void addStepWithCheckpoint(Step step, Delta delta, Operation operation) { throw new UnsupportedOperationException(); }
        public void addStepWithCheckpoint(Step step, Iterable<Delta> deltas) { throw new UnsupportedOperationException(); }
        public Object getAttribute(String name) { throw new UnsupportedOperationException(); }
        public void setAttribute(String name, Object value) { throw new UnsupportedOperationException(); }
        public DeployedApplication getDeployedApplication() { throw new UnsupportedOperationException(); }
        public DeployedApplication getPreviousDeployedApplication() { throw new UnsupportedOperationException(); }
        public Repository getRepository() { throw new UnsupportedOperationException(); }
        public String patch(String content, ConfigurationItem ci) { throw new UnsupportedOperationException(); }
        public InputStream patch(InputStream content, ConfigurationItem ci) { throw new UnsupportedOperationException(); }
        public ArtifactTransformer getArtifactTransformer(String name) { throw new UnsupportedOperationException(); }
        public boolean isRollback() { throw new UnsupportedOperationException(); }
    }

    /**
     * Because it implements both interfaces, the cast in each call, and not the object, decides
     * which overload runs.
     */
    record Both(int getOrder, String getDescription) implements Step, DeploymentStep {
        public StepExitCode execute(ExecutionContext ctx) {
            return StepExitCode.SUCCESS;
        }
    }

    @Test
    void varargsFormsReachTheCollectionForms() {
        Recording context = new Recording();
        Both first = new Both(1, "first");
        Both second = new Both(2, "second");

        // The Step cast on the first argument selects the Step overload, so first and then second
        // are appended.
        context.addSteps((Step) first, second);
        // The DeploymentStep cast selects the other overload, which appends second and then first
        // after the earlier two.
        context.addSteps((DeploymentStep) second, first);

        assertEquals(List.of(first, second, second, first), context.received);
    }
}
