package ai.digital.deploy.sql.model;

/** User credentials as answered (XldUserCredentialsService). */
public class UserCredentialsView {
}
