/*
 * Supplies an Akka actor system setup so Akka's Jackson serialization builds its object mappers
 * through DeployJacksonObjectMapperFactory.
 */
package ai.digital.deploy.task.serdes.yaml

import akka.actor.setup.Setup
import akka.serialization.jackson.JacksonObjectMapperProviderSetup
import com.typesafe.config.Config
import com.torrotro.deployit.tasksystem.AkkaSetupProvider

object YamlAkkaSetupProvider extends AkkaSetupProvider {
  /**
   * The system config is not read; each call builds a new factory.
   */
  override def apply(systemConfig: Config): Setup = {
    JacksonObjectMapperProviderSetup(new DeployJacksonObjectMapperFactory()) //invokes our custom Factory
  }
}
