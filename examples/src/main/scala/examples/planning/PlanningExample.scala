/*
 * Builds a planning context over an empty StepPlan, then adds plain steps, steps with checkpoints
 * and a DeploymentStep annotated with StepMetadata. It then checkpoints already added steps,
 * stores a listener as an attribute and patches a template from a dictionary before printing the
 * plan. The second checkpoint call is expected to be refused with IncorrectArgumentException, and
 * its message is printed.
 */
package examples.planning

import com.torrotro.deployit.deployment.planner.{DefaultDeploymentPlanningContext, StepPlan}
import com.torrotro.deployit.deployment.service.ArtifactTransformerFactory
import com.torrotro.deployit.checks.Checks
import com.torrotro.deployit.engine.spi.execution.{ExecutionStateListener, StepExecutionStateEvent, TaskExecutionStateEvent}
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep
import com.torrotro.deployit.plugin.api.deployment.specification.{Delta, Operation}
import com.torrotro.deployit.plugin.api.deployment.specification.Operation._
import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, Step, StepExitCode}
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.rules.StepMetadata
import com.torrotro.deployit.plugin.api.udm.{Deployed, DeployedApplication}
import com.torrotro.deployit.plugin.api.udm.base.{BaseConfigurationItem, BaseDeployed}

import java.io.StringWriter
import java.util.Collections

/** The host's part: a rule adds steps and checkpoints to the planning context, then the plan is printed. */
object PlanningExample extends App {
  /**
   * A minimal step with a fixed order and description that always succeeds.
   */
  class ScriptStep(order: Int, description: String) extends Step {
    def getOrder = order
    def getDescription = description
    def execute(ctx: ExecutionContext) = StepExitCode.SUCCESS
  }
  /**
   * A DeploymentStep carrying StepMetadata named copy-file, added below through addSteps rather
   * than addStep.
   */
  @StepMetadata(name = "copy-file")
  class LegacyCopyStep(order: Int, description: String) extends DeploymentStep {
    def getOrder = order
    def getDescription = description
    def execute(ctx: ExecutionContext) = StepExitCode.SUCCESS
  }
  def delta(op: Operation, previous: Deployed[_, _], current: Deployed[_, _]): Delta = new Delta {
    def getOperation = op
    def getPrevious = previous
    def getDeployed = current
  }

  val war = new BaseDeployed[AnyRef, AnyRef]("Infra/tomcat/shop.war", Type.valueOf("tomcat.War"))
  val datasource = new BaseDeployed[AnyRef, AnyRef]("Infra/tomcat/shopDs", Type.valueOf("tomcat.DataSource"))
  val shop = new DeployedApplication("Environments/prod/shop")
  val plan = new StepPlan("Update shop on prod", Collections.emptyList())
  val context = new DefaultDeploymentPlanningContext(shop, shop, null, new ArtifactTransformerFactory, plan, false)

  /**
   * start and deploy are kept in variables so the later checkpoint calls refer to the same
   * instances that were added.
   */
  val start = new ScriptStep(90, "Start tomcat")
  val deploy = new ScriptStep(60, "Deploy shop.war")
  context.addStep(new ScriptStep(10, "Stop tomcat"))
  context.addStepWithCheckpoint(deploy, delta(MODIFY, war, war))
  // This step shares order 60 with "Deploy shop.war", and each gets its own checkpoint delta.
  context.addStepWithCheckpoint(new ScriptStep(60, "Create shopDs"), delta(CREATE, null, datasource))
  context.addSteps(new LegacyCopyStep(50, "Copy shop.properties"))
  context.addStep(start)
  // Adds a checkpoint to a step that is already added, passing DESTROY as the checkpoint's own
  // operation instead of the delta's MODIFY.
  context.addCheckpoint(start, delta(MODIFY, war, war), DESTROY)
  // Checkpoints deploy, which already has one, against the datasource delta with MODIFY; the catch
  // prints the refusal.
  try context.addCheckpoint(deploy, delta(CREATE, null, datasource), MODIFY)
  catch { case e: Checks.IncorrectArgumentException => println("Refused checkpoint: " + e.getMessage) }

  // A listener that does nothing, stored as an attribute; its toString makes it recognizable in
  // the plan's listener list printed next.
  context.setAttribute("cleanup", new ExecutionStateListener {
    def stepStateChanged(event: StepExecutionStateEvent): Unit = ()
    def taskStateChanged(event: TaskExecutionStateEvent): Unit = ()
    override def toString = "cleanup listener"
  })
  println("Listeners on the plan: " + plan.getListeners)

  val dictionary = new BaseConfigurationItem("Environments/prod/shopDict", Type.valueOf("udm.Dictionary"))
  // The entries hold db.url and pool but not timeout, so the output shows how an unmatched
  // placeholder is treated.
  dictionary.setProperty("entries", java.util.Map.of("db.url", "jdbc:postgresql://db:5432/shop", "pool", "20"))
  println("Patched: " + context.patch("url={{db.url}} pool={{pool}} timeout={{timeout}}", dictionary))

  // Prints what writePlan returns for a fresh StringWriter, after all the steps and checkpoints
  // above are added.
  println(plan.writePlan(new StringWriter))
}
