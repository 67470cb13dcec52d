package ai.digital.deploy.task.serdes.yaml;

import com.fasterxml.jackson.databind.annotation.JsonAppend;

// Prepends a "__dt" type marker property when serializing CheckpointDelta.
@JsonAppend(
    prepend = true,
    props = {
        @JsonAppend.Prop(name = "__dt", type = String.class, value = CheckpointDeltaVirtualBeanPropertyWriter.class),
    })
public abstract class MixinForCheckpointDelta {

}
