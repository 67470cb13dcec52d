package ai.digital.deploy.sql.model;

/** Request body that creates or updates a user profile (XldUserProfileService). */
public class AddUserProfile {
}
