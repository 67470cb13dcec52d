package ai.digital.deploy.gitops.step;

/**
 * Centralized constants for GitOps execution context attributes.
 * 
 * This class provides constants for all attribute keys used
 * throughout the GitOps workflow, eliminating duplication and ensuring
 * consistency across step classes.
 */
public final class GitOpsExecutionAttributes {
    
    /** Local repository directory path (cloned repository location) */
    public static final String LOCAL_REPO_DIR = "gitOps.localRepoDir";
    
    /** Target directory within the repository for YAML files */
    public static final String TARGET_DIRECTORY = "gitOps.targetDirectory";
    
    /** Collection of YAML files to process */
    public static final String YAML_FILES = "gitOps.yamlFiles";

    /** Cached SCM data extracted from git metadata */
    public static final String SCM_TRACEABILITY_DATA = "gitOps.scmTraceabilityData";
    
    /** Git remote URL for traceability */
    public static final String GIT_REMOTE_URL = "gitOps.gitRemoteUrl";

    /** Import result for Config kind (if processed) */
    public static final String IMPORT_RESULT_CONFIG = "gitOps.importResult.Config";

    /** Import result for Infra kind (if processed) */
    public static final String IMPORT_RESULT_INFRA = "gitOps.importResult.Infra";

    /** Import result for Env kind (if processed) */
    public static final String IMPORT_RESULT_ENV = "gitOps.importResult.Env";

    /** Import result for App kind (if processed) */
    public static final String IMPORT_RESULT_APP = "gitOps.importResult.App";

    /** Deployment.yaml path (if present) */
    public static final String DEPLOYMENT_YAML_PATH = "gitOps.deploymentYamlPath";

    /** Pre-pull commit used to evaluate deployment trigger */
    public static final String DEPLOYMENT_FILE_PRE_PULL_COMMIT = "gitOps.deploymentFilePrePullCommit";

    /** Post-pull commit used to evaluate deployment trigger */
    public static final String DEPLOYMENT_FILE_POST_PULL_COMMIT = "gitOps.deploymentFilePostPullCommit";

    /** Deployment specs information from deployment.yaml */
    public static final String DEPLOYMENT_SPECS_INFO = "gitOps.deploymentSpecsInfo";

    /** Reason for skipping deployment creation (if applicable) */
    public static final String DEPLOYMENT_SKIP_REASON = "gitOps.deploymentSkipReason";

    /** Created deployment task id (if any) */
    public static final String DEPLOYMENT_TASK_ID = "gitOps.deploymentTaskId";

    /** List of all created deployment task IDs (for multi-document deployment.yaml) */
    public static final String DEPLOYMENT_TASK_IDS = "gitOps.deploymentTaskIds";

    private GitOpsExecutionAttributes() {
        // Prevent instantiation
    }
}
