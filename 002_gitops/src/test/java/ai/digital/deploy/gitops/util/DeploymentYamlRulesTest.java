/*
 * Tests DeploymentYamlPolicyApplier and DeploymentYamlValidator. Both compare a Deployment
 * document's spec with the two values a Git Poll enforces: allowConcurrentDeployments and
 * onSuccessPolicy. The applier's output is passed to the validator to show that the forced
 * document then yields no errors and no warnings.
 */
package ai.digital.deploy.gitops.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

class DeploymentYamlRulesTest {

    @Test
    void policyApplierForcesThePollsValuesAndLeavesAMatchingDocumentAsWritten() throws Exception {
        String matching = "kind: Deployment # poll file\nspec:\n  package: app/1\n"
                + "  allowConcurrentDeployments: false\n  onSuccessPolicy: ARCHIVE\n";
        // assertSame rather than assertEquals: when the document already matches, the same String
        // instance comes back, so its comment and layout stay as written.
        assertSame(matching, DeploymentYamlPolicyApplier.apply(matching, false, "ARCHIVE"));

        String forced = DeploymentYamlPolicyApplier.apply(
                "kind: Deployment\nspec:\n  package: app/1\n  allowConcurrentDeployments: \"false\"\n", false, "NOOP");
        // The quoted "false" and the missing onSuccessPolicy are both brought to the poll's
        // values, so the validator finds nothing to report.
        assertEquals(List.of(), DeploymentYamlValidator.inspect(forced, false, "NOOP").getErrors());
        assertEquals(List.of(), DeploymentYamlValidator.inspect(forced, false, "NOOP").getWarnings());
    }

    @Test
    void validatorTellsErrorsFromWarnings() throws Exception {
        // A lower-case policy is an error, because the match against NOOP and ARCHIVE is
        // case-sensitive. A differing concurrency flag is only a warning, because the poll's value
        // is used instead.
        DeploymentYamlValidator.InspectionResult lowerCase = DeploymentYamlValidator.inspect(
                "kind: Deployment\nspec:\n  onSuccessPolicy: noop\n  allowConcurrentDeployments: true\n", false, "ARCHIVE");
        assertEquals(List.of("'onSuccessPolicy' must be one of [NOOP, ARCHIVE], but was: noop"), lowerCase.getErrors());
        assertEquals(List.of("'allowConcurrentDeployments' is set to true in the deployment file, but the Git Poll "
                + "configuration enforces false. The deployment file value is ignored."), lowerCase.getWarnings());

        // A spec that is a scalar such as app/1 rather than a mapping counts as having no spec
        // section.
        assertEquals(List.of("Deployment document has no 'spec' section."),
                DeploymentYamlValidator.inspect("kind: Deployment\nspec: app/1\n", false, "ARCHIVE").getErrors());
    }
}
