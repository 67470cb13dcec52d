/*
 * Rejects the configuration item with one error unless PermissionHelper reports the current user
 * as an admin; the item's own properties are not inspected.
 */
package ai.digital.deploy.gitops.validation;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.Rule;
import com.torrotro.deployit.plugin.api.validation.ValidationContext;
import com.torrotro.deployit.plugin.api.validation.Validator;
import com.torrotro.deployit.security.permission.PermissionHelper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Rule(type = "git-poll-permission-validator", clazz = GitPollPermissionValidator.GitPollPermissionValidatorImpl.class)
@Target(ElementType.TYPE)
public @interface GitPollPermissionValidator {
    class GitPollPermissionValidatorImpl implements Validator<ConfigurationItem> {

        @Override
        public void validate(ConfigurationItem ci, ValidationContext context) {
            // The outcome depends only on who is calling, so the same item can pass for one user
            // and fail for another.
            if (!PermissionHelper.isCurrentUserAdmin()) {
                context.error("Git polling can only be scheduled by the \"admin\" user.");
            }
        }
    }
}
