/*
 * Creates a few folders, a GitSource and a GitDirectory in the repository, then builds unsaved
 * GitDirectory and GitPoll CIs and runs their type descriptor's validation into a fresh context,
 * printing every error. The cases cover GitDirectory source folders, a GitPoll's placement and the
 * current user, and a series of schedules.
 */
package examples.gitops;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.SimpleValidationContext;

import java.util.List;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Runs the GitOps validation rules as the server does when a GitDirectory or GitPoll is saved: the rules
 * that the CI's type definition carries.
 */
public final class ValidationRules {

    public static void main(String[] args) throws Exception {
        // These saved CIs are what the rules may look up. The CIs passed to validate are built by
        // ci and never saved.
        GitRepos.createCi("Configuration/team", "core.Directory");
        GitRepos.createCi("Applications/shop", "core.Directory");
        GitRepos.createCi("Configuration/git", "git.GitSource");
        GitRepos.createCi("Configuration/git/deploy", "git.GitDirectory");

        // Both folders named here were created above.
        validate(ci("Configuration/git/deploy", "git.GitDirectory",
                "configurationSourceDir", "Configuration/team", "applicationSourceDir", "Applications/shop"));
        // Mistakes the rule checks: a wrong root, a subfolder, a folder not in the repository.
        validate(ci("Configuration/git/deploy", "git.GitDirectory",
                "infrastructureSourceDir", "Infra/hosts", "environmentSourceDir", "Environments/dev/eu",
                "applicationSourceDir", "Applications/billing"));

        // Admin is set before the GitPoll checks, because two of them compare placements under the
        // same user.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", null, List.of()));
        validate(ci("Configuration/git/deploy/poll", "git.GitPoll"));
        // Same type as the poll before it, but placed directly under the GitSource instead of
        // under the GitDirectory.
        validate(ci("Configuration/git/poll", "git.GitPoll"));
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("deployer", null, List.of()));
        // The same placement as the first poll check, now as deployer. Admin is restored before
        // the schedule checks.
        validate(ci("Configuration/git/deploy/poll", "git.GitPoll"));
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", null, List.of()));

        // The schedules include an empty string, six-field expressions and one five-field
        // expression.
        for (String schedule : new String[] {"", "0 */15 * * * *", "0 0 6 * * MON-FRI", "*/15 * * * *", "30 0 * * * *",
                "0 0 25 * * *"}) {
            validate(ci("Configuration/git/deploy/poll", "git.GitPoll", "schedule", schedule));
        }
    }

    /**
     * Properties come in name-value pairs. The CI is returned without being saved.
     */
    private static ConfigurationItem ci(String id, String type, String... properties) {
        BaseConfigurationItem ci = new BaseConfigurationItem(id, Type.valueOf(type));
        for (int i = 0; i < properties.length; i += 2) {
            ci.setProperty(properties[i], properties[i + 1]);
        }
        return ci;
    }

    /** The rules of the CI's type run their validators; their errors go to the context and block the save. */
    private static void validate(ConfigurationItem ci) {
        SimpleValidationContext context = new SimpleValidationContext();
        ci.getType().getDescriptor().validate(ci, context);
        // The schedule is shown only when the property is set; an empty one prints as ''.
        String shown = ci.getProperty("schedule") != null ? " schedule '" + ci.getProperty("schedule") + "'" : "";
        System.out.println("== " + ci.getType() + " " + ci.getId() + shown + ": "
                + (context.getErrors().isEmpty() ? "valid" : ""));
        context.getErrors().forEach(error -> System.out.println("   " + error));
    }
}
