/*
 * Checks the optional schedule property of a configuration item as a Spring cron expression whose
 * seconds field is fixed at zero. A blank schedule passes. Otherwise the trimmed value must split
 * into six whitespace-separated fields, start with '0', and parse with CronExpression. The first
 * failing step reports its error and ends validation.
 */
package ai.digital.deploy.gitops.validation;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.Rule;
import com.torrotro.deployit.plugin.api.validation.ValidationContext;
import com.torrotro.deployit.plugin.api.validation.Validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.scheduling.support.CronExpression;

@Rule(clazz = GitPollScheduleValidator.GitPollScheduleValidatorImpl.class, type = "git-poll-schedule-validator")
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface GitPollScheduleValidator {
    class GitPollScheduleValidatorImpl implements Validator<ConfigurationItem> {
        @Override
        public void validate(ConfigurationItem ci, ValidationContext context) {
            String schedule = ci.getProperty("schedule");
            if (schedule == null || schedule.trim().isEmpty())
                return;
            String value = schedule.trim();
            // Spring cron expressions carry a leading seconds field, which must be fixed to "0"
            String[] fields = value.split("\\s+");
            if (fields.length != 6) {
                context.error(
                        "Invalid Polling Interval format: '%s'. " +
                                "Enter a valid five-field cron expression: minute, hour, day of month, month, and day of week.",
                        value);
                return;
            }
            if (!"0".equals(fields[0])) {
                context.error("Invalid Polling Interval format: '%s'. Seconds are not supported. Enter a five-field cron expression.",
                                value);
                return;
            }
            try {
                // Parsing catches bad field values that the count and seconds checks cannot, such
                // as '0 61 * * * *'; the parser's message is appended to the error.
                CronExpression.parse(value);
            } catch (IllegalArgumentException e) {
                context.error(
                        "Invalid Polling Interval format: '%s'. %s", value, e.getMessage());
            }
        }
    }
}
