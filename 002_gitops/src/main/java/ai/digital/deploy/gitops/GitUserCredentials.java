package ai.digital.deploy.gitops;

/**
 * Username and password for a Git remote.
 */
public class GitUserCredentials {

    private final String username;
    private final String password;

    public GitUserCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Both values must be non-blank for the remote to be asked with them.
     */
    public boolean hasCredentials() {
        return username != null && !username.trim().isEmpty() && password != null && !password.trim().isEmpty();
    }
}
