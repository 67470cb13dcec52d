package ai.digital.deploy.task.serdes.yaml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonAppend;

// Prepends a "__dt" type marker property when serializing CheckpointDelta.
@JsonAppend(
    prepend = true,
    props = {
        @JsonAppend.Prop(name = "__dt", type = String.class, value = CheckpointDeltaVirtualBeanPropertyWriter.class),
    })
@JsonIgnoreProperties(value = "__dt", allowGetters = true)
public abstract class MixinForCheckpointDelta {

}
