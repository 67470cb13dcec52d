package ai.digital.deploy.gitops.util;

import com.torrotro.deployit.engine.api.dto.XLDAsCodeResult;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;

/**
 * Utility class for generating YAML exports from configuration items (CIs).
 */
public final class AsCodeGenerator {
    
    private AsCodeGenerator() {
        // Utility class
    }

    /**
     * Generate YAML directly through the supplied generate function.
     * 
     * @param generator Function that performs the YAML generation
     * @param path The CI path to export
     * @param includeSecrets Whether to include secrets
     * @param ctx Execution context for logging
     * @return The export result
     */
    public static XLDAsCodeResult generateDirect(
            GenerateFunction generator,
            String path,
            boolean includeSecrets,
            ExecutionContext ctx) {
        
        // Only the log line reflects includeSecrets. The generator also receives it directly.
        String secretSuffix = includeSecrets ? " with secrets" : "";
        ctx.logOutput("Generating YAML for path: " + path + secretSuffix);
        // Every flag except includeSecrets is fixed to false on this path.
        return generator.generate(path, false, false, false, includeSecrets, false);
    }
    
    /**
     * Functional interface for the direct generate function.
     */
    @FunctionalInterface
    public interface GenerateFunction {
        /**
         * The flags are positional, and includeSecrets is the fourth argument. Reordering call
         * arguments would silently change which option is set.
         */
        XLDAsCodeResult generate(String path, boolean flag1, boolean flag2, 
                                boolean flag3, boolean includeSecrets, 
                                boolean flag5);
    }
    
}
