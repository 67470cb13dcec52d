/*
 * Checks that AsCodeResponseLogger.logChanges turns the JSON content of an XLDAsCodeResult into
 * indented log lines. Created CIs come first, then one line per entry of each error category, and
 * the plain-string generic error comes last.
 */
package ai.digital.deploy.gitops.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrotro.deployit.engine.api.dto.XLDAsCodeResult;
import com.torrotro.deployit.plugin.api.flow.SimpleExecutionContext;

import java.util.List;

import org.junit.jupiter.api.Test;

class AsCodeResponseLoggerTest {

    @Test
    void logsEveryErrorOfAnErrorsBlockHoldingArraysOfObjects() {
        // The errors object mixes arrays of objects (validation, permission) with a plain string
        // (generic). The optional propertyName is shown in brackets only when present, as for
        // Infrastructure/a but not Infrastructure/b.
        String content = "{\"kind\":\"Infrastructure\",\"created\":[\"Infrastructure/ok\"],\"errors\":{\"validation\":["
                + "{\"ciId\":\"Infrastructure/a\",\"propertyName\":\"port\",\"message\":\"bad\"},"
                + "{\"ciId\":\"Infrastructure/b\",\"message\":\"worse\"}],"
                + "\"permission\":[{\"ciId\":\"Infrastructure/c\",\"permission\":\"repo#edit\"}],\"generic\":\"failed\"}}";
        SimpleExecutionContext ctx = new SimpleExecutionContext();
        AsCodeResponseLogger.logChanges(new XLDAsCodeResult(false, content, null, null, null), ctx);
        assertEquals(List.of("    Created Infrastructure Infrastructure/ok",
                "    Validation Error: Infrastructure/a [port] - bad", "    Validation Error: Infrastructure/b - worse",
                "    Permission Error: Infrastructure/c - Missing permission: repo#edit", "    Error: failed"), ctx.getLog());
    }
}
