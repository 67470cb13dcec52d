package ai.digital.deploy.sql.model;

/** Request body that adds user credentials (XldUserCredentialsService). */
public class AddUserCredentials {
}
