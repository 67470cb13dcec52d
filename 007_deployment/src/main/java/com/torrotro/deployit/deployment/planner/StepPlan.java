/*
 * Collects the steps of a deployment plan, keyed by each step's execution order, along with the
 * checkpoints that belong to them. Steps added through addStep are tagged with whatever delta and
 * rule are under planning at that moment, so callers set those first and then add the steps they
 * produce. Reads return the steps sorted by order, keeping insertion order among steps that share
 * an order. writePlan renders the same sorted sequence as text, listing each step's checkpoints
 * beneath it.
 */
package com.torrotro.deployit.deployment.planner;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.rules.StepMetadata;
import com.torrotro.xlplatform.satellite.Satellite;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * An execution plan made of a list of {@link Step}s to be executed.
 */
public class StepPlan extends ExecutablePlan {

    /**
     * Unwraps the planning info so callers can get a plain list of steps from
     * getStepsWithPlanningInfo.
     */
    public static final Function<StepWithPlanningInfo, Step> stepsWithDeltaToSteps = new Function<StepWithPlanningInfo, Step>() {
        @Override
        public Step apply(StepWithPlanningInfo stepWithPlanningInfo) {
            return stepWithPlanningInfo.getStep();
        }
    };

    /**
     * Several steps may share one order value; the multimap keeps them all, in insertion order
     * under that key.
     */
    private ListMultimap<Integer, StepWithPlanningInfo> stepsMap = ArrayListMultimap.create();
    private List<Checkpoint> checkpoints = Lists.newArrayList();

    /**
     * Current planning context; addStep copies these two values into each new entry, so changing
     * them later does not retag steps already added.
     */
    private Delta deltaUnderPlanning;
    private String ruleUnderPlanning;


    public StepPlan(String description, List<ExecutionStateListener> listenerList) {
        super(description, listenerList);
    }

    public StepPlan(String description, List<ExecutionStateListener> listenerList, Satellite satellite) {
        super(description, listenerList, satellite);
    }

    public StepPlan(String description, Collection<Step> stepList, List<ExecutionStateListener> listenerList) {
        super(description, listenerList);
        addSteps(stepList);
    }

    public StepPlan(String description, Collection<Step> stepList, List<ExecutionStateListener> listenerList, Satellite satellite) {
        super(description, listenerList, satellite);
        addSteps(stepList);
    }

    /**
     * The checkpoints list is stored as given rather than copied, so later changes to the caller's
     * list show up in this plan.
     */
    public StepPlan(String description, Collection<StepWithPlanningInfo> stepWithPlanningInfoList, List<Checkpoint> checkpoints, List<ExecutionStateListener> listenerList) {
        super(description, listenerList);
        this.checkpoints = checkpoints;
        for (StepWithPlanningInfo step : stepWithPlanningInfoList) {
            this.stepsMap.put(step.getStep().getOrder(), step);
        }
    }

    public StepPlan(String description, Collection<StepWithPlanningInfo> stepWithPlanningInfoList, List<Checkpoint> checkpoints, List<ExecutionStateListener> listenerList, Satellite satellite) {
        super(description, listenerList, satellite);
        this.checkpoints = checkpoints;
        for (StepWithPlanningInfo step : stepWithPlanningInfoList) {
            this.stepsMap.put(step.getStep().getOrder(), step);
        }
    }

    public void addStep(Step step) {
        // If no delta is under planning, the entry gets an empty delta set; if no rule is set, its
        // rule is null.
        this.stepsMap.put(step.getOrder(), new StepWithPlanningInfo(step, this.deltaUnderPlanning, this.ruleUnderPlanning));
    }

    public void addSteps(Collection<Step> steps) {
        for (Step step : steps) {
            addStep(step);
        }
    }

    /**
     * Builds a new list on each call: the orders are sorted ascending, then each order's steps are
     * appended in the order they were added. For example, steps added with orders 20, 10, 20 come
     * back as 10, 20 (first), 20 (second).
     */
    public List<StepWithPlanningInfo> getStepsWithPlanningInfo() {
        List<Integer> orderedKeys = Lists.newArrayList(stepsMap.keySet());
        Collections.sort(orderedKeys);

        List<StepWithPlanningInfo> steps = Lists.newArrayList();
        for (Integer key : orderedKeys) {
            steps.addAll(stepsMap.get(key));
        }

        return steps;
    }
    public List<Step> getSteps() {
        // The result is a Guava view over a freshly built snapshot, so steps added afterwards do
        // not appear in it.
        return Lists.transform(getStepsWithPlanningInfo(), stepsWithDeltaToSteps);
    }

    /**
     * The number of steps in the plan.
     */
    public int getStepsSize(){
        // Counts every entry, including each of several steps that share an order.
        return stepsMap.size();
    }

    public List<Checkpoint> getCheckpoints() {
        return this.checkpoints;
    }

    @Override
    public List<Checkpoint> findCheckpoints() {
        // Returns a copy, so callers can change the list without affecting this plan.
        return new ArrayList<Checkpoint>(this.getCheckpoints());
    }

    @Override
    public Writer writePlan(Writer writer) {
        PrintWriter out = new PrintWriter(writer);
        out.println(" * " + this.getDescription());
        out.println("   " + Strings.repeat("-", this.getDescription().length()));

        // Groups the checkpoints by step so each can be printed under its step. The lookup depends
        // on the steps' equals and hashCode.
        Multimap<Step, Checkpoint> intermediaryCheckpoints = ArrayListMultimap.create();
        for (Checkpoint checkpoint : this.checkpoints) {
            intermediaryCheckpoints.put(checkpoint.getStep(), checkpoint);
        }

        int index = 0;
        for (StepWithPlanningInfo swo : this.getStepsWithPlanningInfo()) {
            index++;
            // The running index counts printed lines, while the bracketed number is the step's own
            // order, for example " 1. ( 10) - Copy file  (step: CopyFile, rule: null)".
            out.format("%2s. (%3s) - %s  (step: %s, rule: %s)%n", index, swo.getStep().getOrder(), swo.getStep().getDescription(), this.getStepName(swo.getStep()), swo.getRule());
            if (intermediaryCheckpoints.containsKey(swo.step)) {
                for (Checkpoint checkpoint : intermediaryCheckpoints.get(swo.getStep())) {
                    out.format("            *checkpoint*  %s%n", checkpoint);
                }
            }
        }

        // The index stays at zero only when no step was printed.
        if (index == 0) {
            out.format("<empty plan>");
        }
        return writer;
    }

    private String getStepName(Step step) {
        // Steps wrapped in StepAdapter are named after the wrapped deployment step, not the
        // adapter class.
        Class<?> stepClass = step instanceof StepAdapter ? ((StepAdapter) step).deploymentStep.getClass() : step.getClass();
        StepMetadata stepMetadata = stepClass.getAnnotation(StepMetadata.class);
        // A StepMetadata annotation's name takes precedence; without one, the simple class name is
        // used.
        return stepMetadata != null ? stepMetadata.name() : stepClass.getSimpleName();
    }

    public void setDeltaUnderPlanning(Delta delta) {
        this.deltaUnderPlanning = delta;
    }

    public Delta getDeltaUnderPlanning() {
        return deltaUnderPlanning;
    }

    public void setRuleUnderPlanning(String rule) {
        this.ruleUnderPlanning = rule;
    }

    /**
     * Pairs a step with the deltas and the rule that were current when the step was planned.
     */
    public static class StepWithPlanningInfo {

        private Set<Delta> deltas = Sets.newHashSet();
        private Step step;
        private String rule;

        public StepWithPlanningInfo(Step step, Delta delta, String rule) {
            this.rule = rule;
            // A null delta is skipped, which leaves the set empty rather than holding a null.
            if (delta != null) {
                this.deltas.add(delta);
            }

            this.step = step;
        }

        /**
         * This constructor sets no rule, so getRule returns null for entries built this way.
         */
        public StepWithPlanningInfo(Step step, Set<Delta> deltas) {
            this.deltas.addAll(deltas);
            this.step = step;
        }

        public Set<Delta> getDeltas() {
            return deltas;
        }

        public String getRule() {
            return rule;
        }

        public Step getStep() {
            return step;
        }
    }

    public static class Checkpoint implements Serializable {
        private Delta delta;
        private Operation operation;
        private String intermediateCheckpointName;
        private Step step;

        /**
         * Each instance gets its own random id, so two checkpoints with identical fields still
         * have different ids.
         */
        private final String id = UUID.randomUUID().toString();


        public Checkpoint(Delta delta, Step step) {
            // Takes the operation from the delta, so the delta must not be null here.
            this(delta, step, delta.getOperation(), null);
        }

        public Checkpoint(Delta delta, Step step, Operation operation, String intermediateCheckpointName) {
            this.delta = delta;
            this.step = step;
            // A null operation falls back to the delta's own operation.
            this.operation = operation != null ? operation : delta.getOperation();
            this.intermediateCheckpointName = intermediateCheckpointName;
        }

        public Delta getDelta() {
            return delta;
        }

        public Step getStep() { return step; }

        public Operation getOperation() {
            return operation;
        }

        public String getId() {
            return id;
        }

        public String getIntermediateCheckpointName() {
            return intermediateCheckpointName;
        }

        @Override
        public String toString() {
            String prefix = "";
            if (intermediateCheckpointName != null) {
                prefix = String.format("(intermediate: '%s') ", intermediateCheckpointName);
            }
            // CREATE shows the new deployed item, DESTROY shows the previous one, and MODIFY shows
            // both. Any other operation prints only its name, still preceded by the intermediate
            // prefix when one is set.
            switch (operation) {
                case CREATE:
                    return prefix + String.format("%s %s", operation, delta.getDeployed());
                case MODIFY:
                    return prefix + String.format("%s from %s to %s", operation, delta.getPrevious(), delta.getDeployed());
                case DESTROY:
                    return prefix + String.format("%s %s", operation, delta.getPrevious());
            }
            return prefix + operation.toString();
        }
    }

}
