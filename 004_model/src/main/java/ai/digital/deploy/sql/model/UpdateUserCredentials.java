package ai.digital.deploy.sql.model;

/** Request body that updates user credentials (XldUserCredentialsService). */
public class UpdateUserCredentials {
}
