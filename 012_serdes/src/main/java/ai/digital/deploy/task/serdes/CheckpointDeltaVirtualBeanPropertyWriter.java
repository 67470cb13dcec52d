/*
 * Writes a virtual JSON property whose value is always the fully qualified name of
 * CheckpointDelta, whatever the bean holds. Jackson creates it with the no-argument constructor,
 * then calls withConfig to get the writer actually used.
 */
package ai.digital.deploy.task.serdes;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.ser.VirtualBeanPropertyWriter;
import com.fasterxml.jackson.databind.util.Annotations;
import com.torrotro.deployit.deployment.planner.CheckpointDelta;

public class CheckpointDeltaVirtualBeanPropertyWriter extends VirtualBeanPropertyWriter {

    public CheckpointDeltaVirtualBeanPropertyWriter() {
        super();
    }

    public CheckpointDeltaVirtualBeanPropertyWriter(BeanPropertyDefinition propDef, Annotations contextAnnotations,
                                                  JavaType declaredType) {
        super(propDef, contextAnnotations, declaredType);
    }

    /**
     * The bean, generator and provider are ignored, so every serialized object gets the same
     * string.
     */
    @Override
    protected Object value(Object bean, JsonGenerator gen, SerializerProvider prov) throws Exception {
        return CheckpointDelta.class.getName();
    }

    /**
     * Builds the working writer from the property definition and declared type that Jackson
     * supplies, plus the declaring class's annotations.
     */
    @Override
    public VirtualBeanPropertyWriter withConfig(MapperConfig<?> config, AnnotatedClass declaringClass,
                                                BeanPropertyDefinition propDef, JavaType type) {
        return new CheckpointDeltaVirtualBeanPropertyWriter(propDef, declaringClass.getAnnotations(), type);
    }

}
