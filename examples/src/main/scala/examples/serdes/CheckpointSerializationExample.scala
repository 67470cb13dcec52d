/*
 * Serializes two CheckpointDelta values through an Akka system set up with YamlAkkaSetupProvider
 * and reads each one back. It then shows that serializing a bare Delta fails, and round-trips the
 * first value through a plain Jackson ObjectMapper given MixinForCheckpointDelta.
 */
package examples.serdes

import ai.digital.deploy.task.serdes.MixinForCheckpointDelta
import ai.digital.deploy.task.serdes.yaml.YamlAkkaSetupProvider
import akka.actor.{ActorSystem, BootstrapSetup}
import akka.serialization.SerializationExtension
import com.fasterxml.jackson.databind.ObjectMapper
import com.torrotro.deployit.deployment.planner.{CheckpointDelta, StepPlan}
import com.torrotro.deployit.plugin.api.deployment.specification.{Delta, Operation}
import com.torrotro.deployit.plugin.api.deployment.specification.Operation._
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.Deployed
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed
import com.typesafe.config.ConfigFactory

import java.nio.charset.StandardCharsets.UTF_8

/** The host's part: starts the task system with the setup the serialization part provides, and stores checkpoint deltas. */
object CheckpointSerializationExample extends App {
  def delta(op: Operation, previous: Deployed[_, _], current: Deployed[_, _]): Delta = new Delta {
    def getOperation = op
    def getPrevious = previous
    def getDeployed = current
  }
  /**
   * Prints the four fields the serialized form keeps: operation, previous id, deployed id and
   * checkpoint name.
   */
  def fields(d: CheckpointDelta) = s"${d.getOperation} previous=${d.getPreviousId} deployed=${d.getDeployedId} checkpoint=${d.getIntermediateCheckpointName}"
  val war = new BaseDeployed[AnyRef, AnyRef]("Infra/tomcat/shop.war", Type.valueOf("tomcat.War"))
  val ds = new BaseDeployed[AnyRef, AnyRef]("Infra/tomcat/shopDs", Type.valueOf("tomcat.DataSource"))
  /**
   * The first uses the two-argument checkpoint; the second gives a null operation and the name
   * datasource-stopped, for a DESTROY whose deployed is null.
   */
  val deltas = Seq(
    new CheckpointDelta(new StepPlan.Checkpoint(delta(MODIFY, war, war), null)),
    new CheckpointDelta(new StepPlan.Checkpoint(delta(DESTROY, ds, null), null, null, "datasource-stopped")))

  /**
   * Lowers Akka logging to WARNING and binds CheckpointDelta to jackson-json, on top of the loaded
   * defaults.
   */
  val config = ConfigFactory.parseString(
    """akka.loglevel = WARNING
      |akka.actor.serialization-bindings { "com.torrotro.deployit.deployment.planner.CheckpointDelta" = jackson-json }""".stripMargin
  ).withFallback(ConfigFactory.load())
  /**
   * The bootstrap setup is combined with the provider's setup, which is built from the same
   * config.
   */
  val system = ActorSystem("tasker", BootstrapSetup(config).and(YamlAkkaSetupProvider(config)))
  try {
    val serialization = SerializationExtension(system)
    for (d <- deltas) {
      val bytes = serialization.serialize(d).get
      println("Akka:   " + new String(bytes, UTF_8))
      println("  read back: " + fields(serialization.deserialize(bytes, classOf[CheckpointDelta]).get))
    }
    // serialize returns a Try, and failed.get yields the exception raised for the anonymous delta
    // class.
    println("A bare delta, which has no binding, is refused: " + serialization.serialize(delta(MODIFY, war, war)).failed.get)
  } finally system.terminate()

  /**
   * With the mixin added, a plain mapper writes and reads CheckpointDelta outside Akka.
   */
  val mapper = new ObjectMapper().addMixIn(classOf[CheckpointDelta], classOf[MixinForCheckpointDelta])
  val json = mapper.writeValueAsString(deltas.head)
  println("Jackson: " + json)
  println("  read back: " + fields(mapper.readValue(json, classOf[CheckpointDelta])))
}
