package ai.digital.deploy.task.serdes.yaml;

import akka.serialization.jackson.JacksonObjectMapperFactory;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.deployit.deployment.planner.CheckpointDelta;

/**
 * Gives each of Akka's Jackson object mappers the mixins of the deployment's own types, so a serialized
 * CheckpointDelta carries its "__dt" type marker.
 */
public class DeployJacksonObjectMapperFactory extends JacksonObjectMapperFactory {

    @Override
    public ObjectMapper newObjectMapper(String bindingName, JsonFactory jsonFactory) {
        return super.newObjectMapper(bindingName, jsonFactory).addMixIn(CheckpointDelta.class, MixinForCheckpointDelta.class);
    }
}
