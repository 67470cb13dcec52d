/*
 * Collects the steps, checkpoints and attributes produced while planning a deployment into one
 * shared StepPlan, and hands out artifact transformers that carry the deployment's context.
 * DeploymentStep instances are wrapped into Step through StepAdapter, so every add path ends in
 * plan.addStep or plan.addSteps. Checkpoints are checked against their delta's operation and then
 * appended to the plan's checkpoint list. setAttribute also registers any ExecutionStateListener
 * value on the plan. Every change goes straight into the plan object passed to the constructor, so
 * callers holding that plan see it.
 */
package com.torrotro.deployit.deployment.planner;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.deployment.service.ArtifactTransformerFactory;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.deployment.planning.Checkpoint;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.services.ArtifactTransformer;
import com.torrotro.deployit.plugin.api.services.ContextInjectingArtifactTransformer;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDeploymentPlanningContext implements DeploymentPlanningContext {

	/**
	 * DEPLOYMENT_CONTEXT_KEY names the outer entry of the default transformer context, and the DC_
	 * keys name the entries of the map nested under it in getArtifactTransformer.
	 */
	public static final String DEPLOYMENT_CONTEXT_KEY = "deploymentContext";
	public static final String DC_DEPLOYED_APPLICATION_KEY = "deployedApplication";
	public static final String DC_PREVIOUS_DEPLOYED_APPLICATION_KEY = "previousDeployedApplication";
	public static final String DC_PLAN_KEY = "plan";
	public static final String DC_ROLLBACK_FLAG_KEY = "rollback";

	/**
	 * The name of the patch transformer for PropertyDictionary CIs.
	 */
	private static final String PATCH_TRANSFORMER_NAME = "patchDictionaryTransformer";

	/**
	 * Converts a DeploymentStep into a Step.
	 */
	private static final Function<DeploymentStep, Step> adapt = (deploymentStep) -> StepAdapter
			.wrapIfNeeded(deploymentStep);

	/**
	 * Backs getAttribute and setAttribute: an unknown name yields null, and putting a name again
	 * replaces the earlier value.
	 */
	private final HashMap<String, Object> attributes = Maps.newHashMap();
	private DeployedApplication deployedApplication;
	private DeployedApplication previousDeployedApplication;
	private Repository readOnlyRepository;
	private ArtifactTransformerFactory artifactTransformerFactory;
	private StepPlan plan;
	private boolean rollback;

	public DefaultDeploymentPlanningContext(final DeployedApplication deployedApplication,
			final DeployedApplication previousDeployedApplication, final Repository readOnlyRepository,
			final ArtifactTransformerFactory artifactTransformerFactory, final StepPlan plan, final boolean rollback) {
		this.deployedApplication = deployedApplication;
		this.previousDeployedApplication = previousDeployedApplication;
		this.readOnlyRepository = readOnlyRepository;
		this.plan = plan;
		this.rollback = rollback;
		this.artifactTransformerFactory = artifactTransformerFactory;
	}

	@Override
	public void addStep(DeploymentStep step) {
		// Wraps through adapt and then goes through addStep(Step), so the trace logging and the
		// plan insertion stay in one place.
		addStep(adapt.apply(step));
	}

	public void addSteps(DeploymentStep... steps) {
		// Iterables.transform gives a lazy view, so adapt runs each time addSteps(Iterable) walks
		// it, both in the logging loop and when the list is copied.
		addSteps(Iterables.transform(Lists.newArrayList(steps), adapt));
	}

	@Override
	public void addSteps(Collection<DeploymentStep> steps) {
		addSteps(Iterables.transform(steps, adapt));
	}

	@Override
	public void addStep(Step step) {
		logger.trace("Adding step [{} - {} ({})]", step.getOrder(), step.getDescription(), step.getClass()
				.getSimpleName());
		plan.addStep(step);
	}

	public void addSteps(Step... steps) {
		logger.trace("Adding steps");
		for (Step step : steps) {
			logger.trace("[{} - {} ({})]", step.getOrder(), step.getDescription(), step.getClass().getSimpleName());
		}
		// Copies the array into a new list before handing it to the plan.
		plan.addSteps(Lists.newArrayList(steps));
	}

	@Override
	public void addSteps(Iterable<Step> steps) {
		logger.trace("Adding steps");
		for (Step step : steps) {
			logger.trace("[{} - {} ({})]", step.getOrder(), step.getDescription(), step.getClass().getSimpleName());
		}
		plan.addSteps(Lists.newArrayList(steps));
	}

	@Override
	public void addCheckpoint(Step step, Checkpoint checkpoint) {
		Delta delta = checkpoint.getDeltaToCheckpoint();
		Operation overrideOperation = checkpoint.getOverrideOperation();

		// A null override skips both checks. For a non-MODIFY delta the override must equal the
		// delta's own operation, so a CREATE delta with a DESTROY override fails checkArgument. A
		// MODIFY delta accepts any override except NOOP.
		if (overrideOperation != null) {
			if (delta.getOperation() != Operation.MODIFY) {
				Checks.checkArgument(delta.getOperation() == overrideOperation,
						"The delta's operation (%s) and overrideOperation (%s) should match in non-modify scenarios",
						delta.getOperation(), overrideOperation);
			} else {
				Checks.checkArgument(overrideOperation != Operation.NOOP,
						"Cannot set a NOOP override operation on a MODIFY delta (%s)", delta);
			}
		}

		// The plan's checkpoint keeps the delta, the step, the override and the intermediate name
		// from the given Checkpoint.
		plan.getCheckpoints().add(
				new StepPlan.Checkpoint(delta, step, overrideOperation, checkpoint.getIntermediateCheckpointName()));
	}

	@Override
	public void addCheckpoint(Step step, Delta delta) {
		addCheckpoint(step, new Checkpoint(delta));
	}

	@Override
	public void addCheckpoint(Step step, Delta delta, Operation overrideOperation) {
		addCheckpoint(step, new Checkpoint(delta, null, overrideOperation));
	}

	@Override
	public void addCheckpoint(Step step, Iterable<Delta> deltas) {
		for (Delta delta : deltas) {
			addCheckpoint(step, new Checkpoint(delta));
		}
	}

	@Override
	public void addStepWithCheckpoint(Step step, Checkpoint checkpoint) {
		// The step is added before the checkpoint is checked, so if addCheckpoint throws, the step
		// stays in the plan with no checkpoint.
		addStep(step);
		addCheckpoint(step, checkpoint);
	}

	@Override
	public void addStepWithCheckpoint(Step step, Delta delta) {
		addStepWithCheckpoint(step, new Checkpoint(delta));
	}

	@Override
	public void addStepWithCheckpoint(Step step, Delta delta, Operation overrideOperation) {
		addStepWithCheckpoint(step, new Checkpoint(delta, null, overrideOperation));
	}

	@Override
	public void addStepWithCheckpoint(Step step, Iterable<Delta> deltas) {
		// The step is added once, and then each delta gets its own checkpoint on that same step.
		addStep(step);
		for (Delta delta : deltas) {
			addCheckpoint(step, new Checkpoint(delta));
		}
	}

	@Override
	public Object getAttribute(String attributeName) {
		return attributes.get(attributeName);
	}

	@Override
	public void setAttribute(String attributeName, Object value) {
		attributes.put(attributeName, value);
		// Listener values are also registered on the plan. Replacing or overwriting the attribute
		// does not remove a listener that was registered earlier.
		if (value instanceof ExecutionStateListener) {
			plan.getListeners().add((ExecutionStateListener) value);
		}
	}

	@Override
	public DeployedApplication getDeployedApplication() {
		return deployedApplication;
	}

	@Override
	public DeployedApplication getPreviousDeployedApplication() {
		return previousDeployedApplication;
	}

	@Override
	public Repository getRepository() {
		return readOnlyRepository;
	}

	@Override
	public String patch(String content, ConfigurationItem ci) {
		// getBytes and the decoding below both use the platform default charset, so the string is
		// encoded and decoded the same way.
		InputStream inputStream = patch(new ByteArrayInputStream(content.getBytes()), ci);
		try {
			return IOUtils.toString(inputStream, Charset.defaultCharset());
		} catch (IOException e) {
			throw new RuntimeException("IO Error while processing patch", e);
		}
	}

	@Override
	public InputStream patch(final InputStream content, final ConfigurationItem ci) {
		@SuppressWarnings("serial")
        final Map<String, Object> transformerContext = new HashMap<String, Object>() {
			{
				put("configurationItem", ci);
				// Passes the current application, or the previous one when there is no current
				// application.
				put("deployed", Optional.ofNullable(deployedApplication).orElse(previousDeployedApplication));
			}
		};
		// Looks up the transformer by its fixed name, so it also receives the deployment context
		// map built in getArtifactTransformer.
		ArtifactTransformer transformer = getArtifactTransformer(PATCH_TRANSFORMER_NAME);
		return transformer.transform(content, transformerContext);
	}

	@Override
	public ArtifactTransformer getArtifactTransformer(String transformerName) {
		// The delegate is wrapped with a context whose one entry, DEPLOYMENT_CONTEXT_KEY, holds
		// the current and previous applications, the plan and the rollback flag. The field values
		// are read at call time, and the plan is passed by reference.
		final ArtifactTransformer delegate = artifactTransformerFactory.getArtifactTransformer(transformerName);
		@SuppressWarnings("serial")
        final Map<String, Object> defaultContext = new HashMap<String, Object>() {{
			put(DEPLOYMENT_CONTEXT_KEY, new HashMap<String, Object>() {{
			  put(DC_DEPLOYED_APPLICATION_KEY, deployedApplication);
			  put(DC_PREVIOUS_DEPLOYED_APPLICATION_KEY, previousDeployedApplication);
			  put(DC_PLAN_KEY, plan);
			  put(DC_ROLLBACK_FLAG_KEY, rollback);
			}});
		}};
		return new ContextInjectingArtifactTransformer(delegate, defaultContext);
	}

	@Override
	public boolean isRollback() {
		return rollback;
	}

	private static final Logger logger = LoggerFactory.getLogger(DefaultDeploymentPlanningContext.class);

}
