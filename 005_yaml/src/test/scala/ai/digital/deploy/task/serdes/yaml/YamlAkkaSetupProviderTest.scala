/*
 * Starts an actor system with the setup from YamlAkkaSetupProvider and checks that a
 * CheckpointDelta round-trips through Akka serialization. The JSON is expected to name the class
 * in a __dt field and to hold ids rather than whole deployeds.
 */
package ai.digital.deploy.task.serdes.yaml

import akka.actor.{ActorSystem, BootstrapSetup}
import akka.serialization.SerializationExtension
import com.torrotro.deployit.deployment.planner.{CheckpointDelta, StepPlan}
import com.torrotro.deployit.plugin.api.deployment.specification.{Delta, Operation}
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import java.nio.charset.StandardCharsets.UTF_8

class YamlAkkaSetupProviderTest {

  @Test
  def checkpointDeltaSerializesWithItsTypeMarkerThroughAkka(): Unit = {
    // The binding routes CheckpointDelta to the jackson-json serializer, and it is layered over
    // the loaded defaults.
    val config = ConfigFactory.parseString(
      """akka.actor.serialization-bindings { "com.torrotro.deployit.deployment.planner.CheckpointDelta" = jackson-json }"""
    ).withFallback(ConfigFactory.load())
    // The bootstrap setup and the provider's setup are built from the same config, so the binding
    // and the provider agree.
    val system = ActorSystem("serdes", BootstrapSetup(config).and(YamlAkkaSetupProvider(config)))
    try {
      val web = new BaseDeployed[AnyRef, AnyRef]("Infra/web", Type.valueOf("www.Server"))
      val delta = new Delta {
        def getOperation = Operation.MODIFY
        def getPrevious = web
        def getDeployed = web
      }
      // The checkpoint's own operation, DESTROY, and its name "stopped" are expected in the JSON,
      // not the delta's MODIFY.
      val checkpointDelta = new CheckpointDelta(new StepPlan.Checkpoint(delta, null, Operation.DESTROY, "stopped"))
      val serialization = SerializationExtension(system)

      val json = new String(serialization.serialize(checkpointDelta).get, UTF_8)
      assertEquals("""{"__dt":"com.torrotro.deployit.deployment.planner.CheckpointDelta","operation":"DESTROY","previousId":"Infra/web","deployedId":"Infra/web","intermediateCheckpointName":"stopped"}""", json)
      val back = serialization.deserialize(json.getBytes(UTF_8), classOf[CheckpointDelta]).get
      // Reading back must restore all four stored fields, including both ids taken from the same
      // deployed.
      assertEquals(Seq(Operation.DESTROY, "Infra/web", "Infra/web", "stopped"), Seq(back.getOperation, back.getPreviousId, back.getDeployedId, back.getIntermediateCheckpointName))
    } finally system.terminate()
  }
}
