/*
 * Resolves the GitSource above a GitDirectory, decrypts its stored password when one is set, and
 * asks the GitOps service adapter to test the remote URL and branch with those credentials. Every
 * exception, including a missing parent GitSource or a failed connection, is caught, logged as an
 * error line and turned into a FAIL exit code.
 */
package ai.digital.deploy.gitops.step;

import ai.digital.deploy.gitops.GitOpsDelegate;
import ai.digital.deploy.gitops.GitUserCredentials;
import ai.digital.deploy.gitops.service.GitOpsServiceHolder;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;

/**
 * Checks that the remote of a GitDirectory's GitSource answers and holds the directory's branch.
 */
public class CheckGitConnectionStep implements Step {

    private final ConfigurationItem gitDirectory;

    public CheckGitConnectionStep(ConfigurationItem gitDirectory) {
        this.gitDirectory = gitDirectory;
    }

    @Override
    public String getDescription() {
        return "Check Git connection";
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // Declared outside the try so the error message can name the URL when resolution got that
        // far, and fall back to the GitDirectory's ID when it did not.
        String url = null;
        try {
            ConfigurationItem gitSource = GitOpsDelegate.resolveGitSource(gitDirectory);
            url = gitSource.getProperty("url");
            String branch = gitDirectory.getProperty("branch");
            String password = gitSource.getProperty("password");
            // Only a non-empty password goes through decryption; null or empty is handed to
            // GitUserCredentials unchanged.
            if (password != null && !password.isEmpty()) {
                password = PasswordEncrypter.getInstance().ensureDecrypted(password);
            }
            ctx.logOutput("Checking connection to " + url + (branch != null ? " (branch " + branch + ")" : ""));
            GitOpsServiceHolder.getGitOpsService().testConnection(url, branch,
                    new GitUserCredentials(gitSource.getProperty("username"), password));
            ctx.logOutput("Connection to " + url + " succeeded");
            return StepExitCode.SUCCESS;
        } catch (Exception e) {
            ctx.logError("Connection check failed for " + (url != null ? url : gitDirectory.getId()) + ": "
                    + e.getMessage());
            return StepExitCode.FAIL;
        }
    }
}
