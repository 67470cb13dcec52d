/*
 * Validates up to four source-directory properties of a configuration item, each tied to a fixed
 * repository root: configuration to Configuration, infrastructure to Infrastructure, environment
 * to Environments and application to Applications. validate reads the properties and passes each
 * non-blank, trimmed value to validateSourceDirectory. That method reports problems on the shared
 * ValidationContext rather than throwing. Each value is checked in order for the root prefix, for
 * being exactly one level deep, and for existing in the Deploy repository; only the depth check
 * stops the later checks.
 */
package ai.digital.deploy.gitops.validation;

import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.Rule;
import com.torrotro.deployit.plugin.api.validation.ValidationContext;
import com.torrotro.deployit.plugin.api.validation.Validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Rule(type = "git-directory-validator", clazz = GitDirectoryValidator.GitDirectoryValidatorImpl.class)
@Target(ElementType.TYPE)
public @interface GitDirectoryValidator {
    class GitDirectoryValidatorImpl implements Validator<ConfigurationItem> {
        @Override
        public void validate(ConfigurationItem ci, ValidationContext context) {
            String configurationSourceDir = ci.getProperty("configurationSourceDir");
            String infrastructureSourceDir = ci.getProperty("infrastructureSourceDir");
            String environmentSourceDir = ci.getProperty("environmentSourceDir");
            String applicationSourceDir = ci.getProperty("applicationSourceDir");

            // Null or whitespace-only values are skipped, so each directory is optional; a value
            // such as '  Configuration/dev ' is validated as 'Configuration/dev'.
            if (configurationSourceDir != null && !configurationSourceDir.trim().isEmpty()) {
                validateSourceDirectory(configurationSourceDir.trim(), "Configuration",
                        "Configuration Source Directory", context);
            }
            if (infrastructureSourceDir != null && !infrastructureSourceDir.trim().isEmpty()) {
                validateSourceDirectory(infrastructureSourceDir.trim(), "Infrastructure",
                        "Infrastructure Source Directory", context);
            }
            if (environmentSourceDir != null && !environmentSourceDir.trim().isEmpty()) {
                validateSourceDirectory(environmentSourceDir.trim(), "Environments", "Environment Source Directory",
                        context);
            }
            if (applicationSourceDir != null && !applicationSourceDir.trim().isEmpty()) {
                validateSourceDirectory(applicationSourceDir.trim(), "Applications", "Application Source Directory",
                        context);
            }
        }

        private void validateSourceDirectory(String sourceDir, String rootPrefix, String fieldName,
                ValidationContext context) {
            // A failed prefix check does not return, so a value like 'Foo/dev' gets this error and
            // still goes on to the depth and existence checks.
            if (!sourceDir.startsWith(rootPrefix + "/")) {
                context.error(
                        "Invalid %s format: '%s'." +
                        "The path must start with '%s/' (e.g., '%s/dev').",
                        fieldName, sourceDir, rootPrefix, rootPrefix);
            }
            // Counting slashes limits the path to the root plus one folder: 'Environments/dev' has
            // one slash and passes, while 'Environments/dev/eu' has two and returns before any
            // repository lookup.
            long slashCount = sourceDir.chars().filter(ch -> ch == '/').count();
            if (slashCount != 1L) {
                context.error(
                        "Invalid %s: '%s'." +
                        "Only root-level folders can be exported (e.g., '%s/dev').  Subfolders won't be exported.",
                        fieldName, sourceDir, rootPrefix);
                return;
            }
            // Any failure from the repository service becomes a validation error carrying the
            // exception message instead of propagating.
            try {
                boolean exists = ServiceHolder.getRepositoryService().exists(sourceDir);
                if (!exists) {
                    context.error(
                            "%s '%s' does not exist in Deploy repository. Choose an existing folder or create it first.",
                            fieldName, sourceDir);
                }
            } catch (Exception e) {
                context.error(
                        "Unable to verify if %s '%s' exists: %s",
                        fieldName, sourceDir, e.getMessage());
            }
        }
    }
}
