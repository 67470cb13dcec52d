/*
 * Writes a Jackson virtual property whose value is always the CheckpointDelta class name, so
 * serialized deltas carry a type marker. The mixin in this package prepends that property under
 * "__dt". Jackson first builds an unconfigured instance, then calls withConfig to get a writer
 * bound to the property definition.
 */
package ai.digital.deploy.task.serdes.yaml;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.ser.VirtualBeanPropertyWriter;
import com.fasterxml.jackson.databind.util.Annotations;
import com.torrotro.deployit.deployment.planner.CheckpointDelta;

public class CheckpointDeltaVirtualBeanPropertyWriter extends VirtualBeanPropertyWriter {

    public CheckpointDeltaVirtualBeanPropertyWriter() {
    }

    public CheckpointDeltaVirtualBeanPropertyWriter(BeanPropertyDefinition propDef,
            Annotations contextAnnotations, JavaType declaredType) {
        super(propDef, contextAnnotations, declaredType);
    }

    // The virtual property always carries the CheckpointDelta class name as its type marker.
    @Override
    protected Object value(Object bean, JsonGenerator gen, SerializerProvider prov) throws Exception {
        return CheckpointDelta.class.getName();
    }

    @Override
    public VirtualBeanPropertyWriter withConfig(com.fasterxml.jackson.databind.cfg.MapperConfig<?> config, AnnotatedClass declaringClass, BeanPropertyDefinition propDef, JavaType type) {
        // Returns a new writer rather than changing this one, and passes the declaring class's
        // annotations as the context annotations.
        return new CheckpointDeltaVirtualBeanPropertyWriter(propDef, declaringClass.getAnnotations(), type);
    }
}
