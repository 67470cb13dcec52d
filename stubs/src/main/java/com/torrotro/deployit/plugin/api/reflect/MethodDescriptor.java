package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Parameters;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the deployment server's control-task descriptor, which is not rebuilt: a control task of a
 * type definition, the delegate that it runs and the defaults of its run options.
 */
public class MethodDescriptor {
    private final String name;
    private final String delegate;
    private final Map<String, Object> defaults;

    MethodDescriptor(String name, String delegate, Map<String, Object> defaults) {
        this.name = name;
        this.delegate = delegate;
        this.defaults = defaults;
    }

    public String getName() {
        return name;
    }

    /** Runs the delegate on the CI with the given run options, absent ones at their default, and returns its steps. */
    @SuppressWarnings("unchecked")
    public List<Step> invoke(ConfigurationItem ci, Parameters runOpts) {
        Parameters options = runOpts != null ? runOpts : new Parameters();
        defaults.forEach((option, value) -> {
            if (options.getProperty(option) == null) {
                options.setProperty(option, value);
            }
        });
        Method method = DescriptorRegistry.getDelegate(delegate);
        if (method == null) {
            throw new IllegalStateException("No delegate " + delegate + " for control task " + name);
        }
        try {
            return (List<Step>) method.invoke(null, ci, name, Map.of(), options);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
