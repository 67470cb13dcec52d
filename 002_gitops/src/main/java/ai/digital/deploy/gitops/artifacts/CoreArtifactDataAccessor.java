package ai.digital.deploy.gitops.artifacts;

import ai.digital.deploy.sql.gitops.GitOpsArtifactRepository;
import ai.digital.deploy.sql.gitops.GitOpsArtifactRepositoryHolder;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Access point for the Deploy core's file-bytes store, addressable via its
 * {@code artifactRepository} Spring bean.
 *
 * <p>Uses the holder's GitOps repository when available and falls back to a reflective
 * Spring bean lookup.
 */
public final class CoreArtifactDataAccessor {

    private CoreArtifactDataAccessor() {}

    /**
     * Checks whether a sha256 is present in core storage, using the plugin's own repository
     * when available, with the Spring bean as a fallback.
     */
    public static boolean isPresent(String sha256, ExecutionContext ctx) {
        // A null or empty checksum never reaches either store; it is reported as absent.
        if (sha256 == null || sha256.isEmpty()) return false;

        try {
            // The plugin repository is tried first; a null holder value or a thrown exception both
            // drop through to the reflective bean lookup below.
            GitOpsArtifactRepository artifactRepo = GitOpsArtifactRepositoryHolder.getRepository();
            if (artifactRepo != null) {
                return artifactRepo.existsByStorageChecksum(sha256);
            }
        } catch (Exception e) {
            // A null context silences logging, so every log call here is guarded.
            if (ctx != null) {
                ctx.logOutput("JDBC isPresent check failed for sha256=" + sha256
                        + "; trying Spring bean fallback: " + describe(e));
            }
        }

        try {
            Object repo = lookupArtifactRepositoryBean();
            if (repo == null) return false;
            // Looked up by exact signature, so a bean without existsByChecksum(String) throws
            // NoSuchMethodException and ends in the catch below, returning false.
            Method existsByChecksum = repo.getClass().getMethod("existsByChecksum", String.class);
            Object result = existsByChecksum.invoke(repo, sha256);
            // Any non-Boolean or null result counts as absent.
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception e) {
            if (ctx != null) {
                ctx.logError("Probe for sha256=" + sha256 + " in core artifact store failed: " + describe(e));
            }
            return false;
        }
    }

    /**
     * Asks the core {@code artifactRepository} to release the blob for {@code sha256} when it is
     * no longer referenced. Returns {@code false} when the bean or its
     * {@code deleteUnreferencedByChecksum(String)} method is unavailable, or when the call fails.
     */
    public static boolean deleteUnreferencedByChecksum(String sha256, ExecutionContext ctx) {
        if (sha256 == null || sha256.isEmpty()) return false;
        try {
            Object repo = lookupArtifactRepositoryBean();
            if (repo == null) return false;

            // Scanning getMethods() instead of calling getMethod lets a bean lacking the method be
            // reported with its own message rather than as an exception.
            Method gc = null;
            for (Method m : repo.getClass().getMethods()) {
                if ("deleteUnreferencedByChecksum".equals(m.getName())
                        && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == String.class) {
                    gc = m;
                    break;
                }
            }
            if (gc == null) {
                if (ctx != null) {
                    ctx.logError("Core artifactRepository does not expose "
                            + "deleteUnreferencedByChecksum(String); bytes for sha256=" + sha256
                            + " will not be released.");
                }
                return false;
            }

            Object result = gc.invoke(repo, sha256);
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception e) {
            if (ctx != null) {
                ctx.logError("deleteUnreferencedByChecksum failed for sha256=" + sha256
                        + ": " + describe(e));
            }
            return false;
        }
    }

    /**
     * Everything is resolved by name at runtime, so this class carries no compile-time dependency
     * on the platform holder or on Spring; a missing class surfaces as ClassNotFoundException to
     * the caller's catch.
     */
    private static Object lookupArtifactRepositoryBean() throws Exception {
        Class<?> springContextHolder = Class.forName(
                "com.torrotro.xlplatform.spring.SpringContextHolder");
        Method getAppContext = springContextHolder.getMethod("getApplicationContext");
        Object appContext = getAppContext.invoke(null);
        // Returns null before any context exists, which callers treat as "store unavailable".
        if (appContext == null) return null;
        Class<?> appContextClass = Class.forName("org.springframework.context.ApplicationContext");
        Method getBean = appContextClass.getMethod("getBean", String.class);
        return getBean.invoke(appContext, "artifactRepository");
    }

    /**
     * Unwraps the {@code InvocationTargetException} chain reflection produces so the
     * reported message points at the original cause instead of the generic
     * {@code java.lang.reflect.InvocationTargetException (no message)}.
     */
    private static String describe(Throwable t) {
        Throwable root = t;
        // Only InvocationTargetException layers are peeled off; other wrapper exceptions are
        // reported as they stand.
        while (root instanceof InvocationTargetException && root.getCause() != null) {
            root = root.getCause();
        }
        String msg = root.getMessage();
        return root.getClass().getName() + (msg != null ? ": " + msg : " (no message)");
    }

    /**
     * Looks up the core's storage checksum (sha256) for an artifact CI path.
     * Returns {@code null} when none is found.
     */
    public static String getStorageChecksumByCiPath(String ciPath, ExecutionContext ctx) {
        if (ciPath == null || ciPath.isEmpty()) return null;

        try {
            GitOpsArtifactRepository artifactRepo = GitOpsArtifactRepositoryHolder.getRepository();
            if (artifactRepo != null) {
                String checksum = artifactRepo.getStorageChecksumByCiPath(ciPath);
                // A null checksum from the plugin repository is not final: the Spring bean is
                // still asked.
                if (checksum != null) {
                    return checksum;
                }
            }
        } catch (Exception e) {
            if (ctx != null) {
                ctx.logOutput("JDBC getStorageChecksumByCiPath failed for ciPath=" + ciPath
                        + "; trying Spring bean fallback: " + describe(e));
            }
        }

        try {
            Object repo = lookupArtifactRepositoryBean();
            if (repo == null) return null;
            Method getChecksum = null;
            for (Method m : repo.getClass().getMethods()) {
                if ("getStorageChecksumByCiPath".equals(m.getName())
                        && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == String.class) {
                    getChecksum = m;
                    break;
                }
            }
            // A bean without this method yields null, the same as "no checksum found".
            if (getChecksum == null) return null;
            Object result = getChecksum.invoke(repo, ciPath);
            // Non-String results are turned into text with toString().
            return result == null ? null : result.toString();
        } catch (Exception e) {
            if (ctx != null) {
                ctx.logError("Failed to look up storage checksum for ciPath=" + ciPath + ": " + describe(e));
            }
            return null;
        }
    }
}
