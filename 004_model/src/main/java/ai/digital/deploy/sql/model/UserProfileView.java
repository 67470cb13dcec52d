package ai.digital.deploy.sql.model;

/** A user profile as answered (XldUserProfileService). */
public class UserProfileView {
}
