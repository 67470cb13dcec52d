package ai.digital.deploy.gitops;

import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Parameters;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Tests whose server home (user.dir, where work/git_repos lives) is a temporary folder. */
public abstract class ServerHomeTest {

    @TempDir
    protected Path tmp;
    private String userDir;

    @BeforeEach
    void workInTemporaryServerHome() {
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", tmp.resolve("server").toString());
    }

    @AfterEach
    void restoreServerHome() {
        System.setProperty("user.dir", userDir);
    }

    /** As the server does: the CI's type definition names the control task's delegate, which gives the steps. */
    protected static List<Step> controlTask(String name, ConfigurationItem ci, Parameters runOpts) {
        return ci.getType().getDescriptor().getControlTask(name).invoke(ci, runOpts);
    }

    /** As the task engine does: the steps run in one context until one fails. */
    protected static SimpleExecutionContext run(List<Step> steps) throws Exception {
        SimpleExecutionContext ctx = new SimpleExecutionContext();
        for (Step step : steps) {
            if (step.execute(ctx) != StepExitCode.SUCCESS) {
                ctx.setAttribute("failed", step.getDescription());
                break;
            }
        }
        return ctx;
    }
}
