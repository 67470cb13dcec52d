/*
 * Requires a configuration item to sit directly under a git.GitDirectory item. validate derives
 * the parent id from the item's own id and reads the parent from the repository. It reports one
 * error if the parent is missing, unreadable or of another type.
 */
package ai.digital.deploy.gitops.validation;

import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.Rule;
import com.torrotro.deployit.plugin.api.validation.ValidationContext;
import com.torrotro.deployit.plugin.api.validation.Validator;

@Rule(type = "git-poll-containment-validator", clazz = GitPollContainmentValidator.GitPollContainmentValidatorImpl.class)
public @interface GitPollContainmentValidator {
    class GitPollContainmentValidatorImpl implements Validator<ConfigurationItem> {
        private static final String GIT_DIRECTORY_TYPE = "git.GitDirectory";

        @Override
        public void validate(ConfigurationItem ci, ValidationContext context) {
            String id = ci.getId();
            int lastSlash = id == null ? -1 : id.lastIndexOf('/');
            // Only a slash after the first character yields a parent: 'Configuration/repo/poll'
            // gives 'Configuration/repo', while a null id, an id with no slash or one whose only
            // slash is at index 0 gives null and leads straight to the error.
            String parentId = (lastSlash > 0) ? id.substring(0, lastSlash) : null;

            ConfigurationItem parent = null;
            if (parentId != null) {
                try {
                    parent = ServiceHolder.getRepositoryService().read(parentId);
                } catch (Exception ignored) {
                    parent = null;
                }
            }

            if (parent == null || !GIT_DIRECTORY_TYPE.equals(parent.getType().toString())) {
                context.error("GitPoll functionality is not supported in the specified path. Kindly create a poll under git.gitDirectory.");
            }
        }
    }
}
