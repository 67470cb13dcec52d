package ai.digital.deploy.sql.model;

/** Answer of the login metadata route (AuthenticationService). */
public class LoginMetadata {
}
