/*
 * Tests the save-time validation rules of git.GitDirectory and git.GitPoll CIs. Each type
 * descriptor's validators are run as the server runs them, and the error messages are collected.
 * The BeforeAll creates a GitSource with a GitDirectory beneath it, so that POLL has a valid
 * parent. The current user comes from the Spring security context, and AfterEach clears it so that
 * a login in one test does not reach the next. The tests cover the format and existence of source
 * directories, where a poll may sit, admin-only scheduling, and the cron schedule format.
 */
package ai.digital.deploy.gitops.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ai.digital.deploy.gitops.GitFixture;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.SimpleValidationContext;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class GitOpsValidationRulesTest {

    /**
     * A poll placed directly under the git.GitDirectory created in gitDirectory(), which is the
     * only placement the placement test accepts.
     */
    private static final String POLL = "Configuration/rules-git/dir/poll";

    /** As the server does on saving a CI: the rules that the CI's type carries run their validators. */
    private static List<String> validate(String id, String type, String... properties) {
        BaseConfigurationItem ci = new BaseConfigurationItem(id, Type.valueOf(type));
        for (int i = 0; i < properties.length; i += 2) {
            ci.setProperty(properties[i], properties[i + 1]);
        }
        SimpleValidationContext context = new SimpleValidationContext();
        ci.getType().getDescriptor().validate(ci, context);
        return context.getErrors();
    }

    @BeforeAll
    static void gitDirectory() {
        GitFixture.ci("Configuration/rules-git", "git.GitSource");
        GitFixture.ci("Configuration/rules-git/dir", "git.GitDirectory");
    }

    private static void login(String user) {
        // Null credentials and no authorities; only the user name matters to the rules checked
        // here.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, List.of()));
    }

    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void sourceDirectoriesMustBeExistingFoldersDirectlyUnderTheirRoot() throws Exception {
        // No errors: whitespace around the configuration directory is accepted, and an empty
        // application directory counts as not set.
        GitFixture.ci("Configuration/rules-team", "core.Directory");
        assertEquals(List.of(), validate("Configuration/rules-src/dir", "git.GitDirectory",
                "configurationSourceDir", " Configuration/rules-team ", "applicationSourceDir", ""));

        // 'Infra/hosts' fails two checks, the prefix and existence, so one bad value gives two
        // errors. A subfolder fails only the root-level rule. A well-formed but absent folder
        // fails only the existence check.
        assertEquals(List.of(
                "Invalid Infrastructure Source Directory format: 'Infra/hosts'.The path must start with 'Infrastructure/' "
                        + "(e.g., 'Infrastructure/dev').",
                "Infrastructure Source Directory 'Infra/hosts' does not exist in Deploy repository. "
                        + "Choose an existing folder or create it first.",
                "Invalid Environment Source Directory: 'Environments/dev/eu'.Only root-level folders can be exported "
                        + "(e.g., 'Environments/dev').  Subfolders won't be exported.",
                "Application Source Directory 'Applications/rules-none' does not exist in Deploy repository. "
                        + "Choose an existing folder or create it first."),
                validate("Configuration/rules-src/dir", "git.GitDirectory",
                        "infrastructureSourceDir", "Infra/hosts", "environmentSourceDir", "Environments/dev/eu",
                        "applicationSourceDir", "Applications/rules-none"));
    }

    @Test
    void pollMustSitDirectlyUnderAGitDirectory() throws Exception {
        login("admin");
        String error = "GitPoll functionality is not supported in the specified path. Kindly create a poll under git.gitDirectory.";
        // Accepted only directly under the GitDirectory. A poll directly under the GitSource, or
        // under a path that does not exist, gets the same message.
        assertEquals(List.of(), validate(POLL, "git.GitPoll"));
        assertEquals(List.of(error), validate("Configuration/rules-git/poll", "git.GitPoll"));
        assertEquals(List.of(error), validate("Configuration/rules-nowhere/poll", "git.GitPoll"));
    }

    @Test
    void onlyTheAdminMaySchedulePolls() throws Exception {
        // No login at all: the context has no authentication, so the admin-only rule reports an
        // error.
        assertEquals(List.of("Git polling can only be scheduled by the \"admin\" user."), validate(POLL, "git.GitPoll"));
        login("admin");
        assertEquals(List.of(), validate(POLL, "git.GitPoll"));
    }

    @Test
    void scheduleIsASixFieldCronWithSecondsZero() throws Exception {
        login("admin");
        // A null or blank schedule counts as not set and passes. Surrounding whitespace does not
        // change the field count, and six fields with seconds 0 pass.
        for (String fine : new String[] {null, " ", "0 */5 * * * *", " 0 0 8 * * MON-FRI "}) {
            assertEquals(List.of(), validate(POLL, "git.GitPoll", "schedule", fine));
        }
        // A five-field expression is rejected, and six fields with a non-zero seconds value get
        // their own message.
        assertEquals(List.of("Invalid Polling Interval format: '*/5 * * * *'. Enter a valid five-field cron expression: "
                + "minute, hour, day of month, month, and day of week."),
                validate(POLL, "git.GitPoll", "schedule", "*/5 * * * *"));
        assertEquals(List.of("Invalid Polling Interval format: '30 * * * * *'. Seconds are not supported. "
                + "Enter a five-field cron expression."),
                validate(POLL, "git.GitPoll", "schedule", "30 * * * * *"));
        // Passes the field-count and seconds checks, but minute 61 cannot be parsed. Only the
        // message prefix is asserted, since the parser's text follows it.
        List<String> unparsable = validate(POLL, "git.GitPoll", "schedule", "0 61 * * * *");
        assertEquals(1, unparsable.size());
        assertEquals(true, unparsable.get(0).startsWith("Invalid Polling Interval format: '0 61 * * * *'. "));
    }
}
