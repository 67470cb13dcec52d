package ai.digital.deploy.gitops.service;

import ai.digital.deploy.gitops.DefaultGitOpsService;
import ai.digital.deploy.gitops.util.JGitSafeInitializer;

import com.torrotro.deployit.engine.api.ServiceHolder;
import com.torrotro.deployit.engine.api.XLDAsCodeService;
import com.torrotro.deployit.engine.api.dto.XLDAsCodeResult;

/**
 * Gives the steps the as-code service the host registers and the GitOps service adapter, which does
 * the Git work itself and hands apply and generate to that service.
 */
public final class GitOpsServiceHolder {

    static {
        JGitSafeInitializer.ensureInitialized();
    }

    private static final GitOpsServiceAdapter ADAPTER = new GitOpsServiceAdapter();

    private GitOpsServiceHolder() {
    }

    /**
     * The XLDAsCodeService the host registers, or null when none runs in this process.
     */
    public static XLDAsCodeService getService() {
        return ServiceHolder.getXLDAsCodeService();
    }

    public static GitOpsServiceAdapter getGitOpsService() {
        return ADAPTER;
    }

    /**
     * The JGit operations of {@link DefaultGitOpsService}, plus apply and generate through the
     * registered service, used by the steps when they do not call that service themselves.
     */
    public static class GitOpsServiceAdapter extends DefaultGitOpsService {

        public XLDAsCodeResult apply(String yaml) {
            return requireService().apply(yaml);
        }

        public XLDAsCodeResult generate(String path, boolean flag1, boolean flag2, boolean flag3,
                boolean includeSecrets, boolean flag5) {
            return requireService().generate(path, flag1, flag2, flag3, includeSecrets, flag5);
        }

        private XLDAsCodeService requireService() {
            XLDAsCodeService service = getService();
            if (service == null) {
                throw new IllegalStateException("No XLDAsCodeService is registered with the server");
            }
            return service;
        }
    }
}
