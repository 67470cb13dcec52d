/*
 * Mix-in that makes Jackson write a string property "__dt" before all other fields.
 */
package ai.digital.deploy.task.serdes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonAppend;

@JsonAppend(
        prepend = true,
        props = @JsonAppend.Prop(
                name = "__dt",
                type = String.class,
                value = CheckpointDeltaVirtualBeanPropertyWriter.class
        )
)
@JsonIgnoreProperties(value = "__dt", allowGetters = true)
public abstract class MixinForCheckpointDelta {
}
