package ai.digital.deploy.gitops.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ai.digital.deploy.gitops.GitFixture;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.Rule;
import com.torrotro.deployit.plugin.api.validation.SimpleValidationContext;
import com.torrotro.deployit.plugin.api.validation.Validator;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.lang.annotation.Annotation;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class GitOpsValidationRulesTest {

    /** As the server does on saving a CI: the rule annotation names the validator class it runs. */
    @SuppressWarnings("unchecked")
    private static List<String> validate(Class<? extends Annotation> rule, ConfigurationItem ci) throws Exception {
        Validator<ConfigurationItem> validator = (Validator<ConfigurationItem>) rule.getAnnotation(Rule.class).clazz()
                .getDeclaredConstructor().newInstance();
        SimpleValidationContext context = new SimpleValidationContext();
        validator.validate(ci, context);
        return context.getErrors();
    }

    private static BaseConfigurationItem unsaved(String id, String type, String... properties) {
        BaseConfigurationItem ci = new BaseConfigurationItem(id, Type.valueOf(type));
        for (int i = 0; i < properties.length; i += 2) {
            ci.setProperty(properties[i], properties[i + 1]);
        }
        return ci;
    }

    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void sourceDirectoriesMustBeExistingFoldersDirectlyUnderTheirRoot() throws Exception {
        GitFixture.ci("Configuration/rules-team", "core.Directory");
        assertEquals(List.of(), validate(GitDirectoryValidator.class, unsaved("Configuration/rules-src/dir",
                "git.GitDirectory", "configurationSourceDir", " Configuration/rules-team ", "applicationSourceDir", "")));

        assertEquals(List.of(
                "Invalid Infrastructure Source Directory format: 'Infra/hosts'.The path must start with 'Infrastructure/' "
                        + "(e.g., 'Infrastructure/dev').",
                "Infrastructure Source Directory 'Infra/hosts' does not exist in Deploy repository. "
                        + "Choose an existing folder or create it first.",
                "Invalid Environment Source Directory: 'Environments/dev/eu'.Only root-level folders can be exported "
                        + "(e.g., 'Environments/dev').  Subfolders won't be exported.",
                "Application Source Directory 'Applications/rules-none' does not exist in Deploy repository. "
                        + "Choose an existing folder or create it first."),
                validate(GitDirectoryValidator.class, unsaved("Configuration/rules-src/dir", "git.GitDirectory",
                        "infrastructureSourceDir", "Infra/hosts", "environmentSourceDir", "Environments/dev/eu",
                        "applicationSourceDir", "Applications/rules-none")));
    }

    @Test
    void pollMustSitDirectlyUnderAGitDirectory() throws Exception {
        GitFixture.ci("Configuration/rules-git", "git.GitSource");
        GitFixture.ci("Configuration/rules-git/dir", "git.GitDirectory");
        String error = "GitPoll functionality is not supported in the specified path. Kindly create a poll under git.gitDirectory.";
        assertEquals(List.of(), validate(GitPollContainmentValidator.class,
                unsaved("Configuration/rules-git/dir/poll", "git.GitPoll")));
        assertEquals(List.of(error), validate(GitPollContainmentValidator.class,
                unsaved("Configuration/rules-git/poll", "git.GitPoll")));
        assertEquals(List.of(error), validate(GitPollContainmentValidator.class,
                unsaved("Configuration/rules-nowhere/poll", "git.GitPoll")));
    }

    @Test
    void onlyTheAdminMaySchedulePolls() throws Exception {
        ConfigurationItem poll = unsaved("Configuration/rules-git/dir/poll", "git.GitPoll");
        assertEquals(List.of("Git polling can only be scheduled by the \"admin\" user."),
                validate(GitPollPermissionValidator.class, poll));
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", null, List.of()));
        assertEquals(List.of(), validate(GitPollPermissionValidator.class, poll));
    }

    @Test
    void scheduleIsASixFieldCronWithSecondsZero() throws Exception {
        for (String fine : new String[] {null, " ", "0 */5 * * * *", " 0 0 8 * * MON-FRI "}) {
            assertEquals(List.of(), validate(GitPollScheduleValidator.class, unsaved("p", "git.GitPoll", "schedule", fine)));
        }
        assertEquals(List.of("Invalid Polling Interval format: '*/5 * * * *'. Enter a valid five-field cron expression: "
                + "minute, hour, day of month, month, and day of week."),
                validate(GitPollScheduleValidator.class, unsaved("p", "git.GitPoll", "schedule", "*/5 * * * *")));
        assertEquals(List.of("Invalid Polling Interval format: '30 * * * * *'. Seconds are not supported. "
                + "Enter a five-field cron expression."),
                validate(GitPollScheduleValidator.class, unsaved("p", "git.GitPoll", "schedule", "30 * * * * *")));
        List<String> unparsable = validate(GitPollScheduleValidator.class, unsaved("p", "git.GitPoll", "schedule", "0 61 * * * *"));
        assertEquals(1, unparsable.size());
        assertEquals(true, unparsable.get(0).startsWith("Invalid Polling Interval format: '0 61 * * * *'. "));
    }
}
