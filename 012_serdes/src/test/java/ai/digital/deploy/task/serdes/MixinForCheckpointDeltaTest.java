/*
 * Round-trips a CheckpointDelta through a Jackson ObjectMapper with MixinForCheckpointDelta added
 * as its mixin. The JSON must begin with a "__dt" entry holding the class name, and reading it
 * back must restore the operation, both ids and the intermediate checkpoint name.
 */
package ai.digital.deploy.task.serdes;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.deployit.deployment.planner.CheckpointDelta;
import com.torrotro.deployit.deployment.planner.StepPlan;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MixinForCheckpointDeltaTest {

    @Test
    void mixinPrependsTheTypeMarker() throws Exception {
        Deployed<?, ?> web = new BaseDeployed<>("Infra/web", Type.valueOf("www.Server"));
        // A CREATE with no previous deployed, so previousId comes out null and deployedId is web's
        // id.
        Delta create = new Delta() {
            public Operation getOperation() { return Operation.CREATE; }
            public Deployed<?, ?> getPrevious() { return null; }
            public Deployed<?, ?> getDeployed() { return web; }
        };
        ObjectMapper mapper = new ObjectMapper().addMixIn(CheckpointDelta.class, MixinForCheckpointDelta.class);

        // The checkpoint's second argument is null, which gives the null
        // intermediateCheckpointName.
        String json = mapper.writeValueAsString(new CheckpointDelta(new StepPlan.Checkpoint(create, null)));
        // The test compares the whole string, so the order of the fields is pinned as well.
        assertEquals("{\"__dt\":\"com.torrotro.deployit.deployment.planner.CheckpointDelta\",\"operation\":\"CREATE\",\"previousId\":null,\"deployedId\":\"Infra/web\",\"intermediateCheckpointName\":null}", json);
        CheckpointDelta back = mapper.readValue(json, CheckpointDelta.class);
        // Arrays.asList is used because List.of rejects the null elements expected here.
        assertEquals(Arrays.asList(Operation.CREATE, null, "Infra/web", null),
                Arrays.asList(back.getOperation(), back.getPreviousId(), back.getDeployedId(), back.getIntermediateCheckpointName()));
    }
}
