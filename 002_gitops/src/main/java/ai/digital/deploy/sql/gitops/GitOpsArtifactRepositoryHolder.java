package ai.digital.deploy.sql.gitops;

import com.torrotro.xlplatform.spring.SpringContextHolder;

/**
 * Gives the artifact repository once the server's Spring context is up.
 */
public final class GitOpsArtifactRepositoryHolder {

    private GitOpsArtifactRepositoryHolder() {
    }

    /** The repository, or null while the Spring context is not ready. */
    public static GitOpsArtifactRepository getRepository() {
        return SpringContextHolder.getApplicationContext() != null ? GitOpsArtifactRepositoryImpl.getInstance() : null;
    }
}
