package com.torrotro.deployit.taskexecution.security;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public final class GitOpsAuthenticationContext {
    private static final ThreadLocal<Boolean> ACTIVE = new ThreadLocal<>();

    private GitOpsAuthenticationContext() {
    }

    public static void enterGitOpsContext() {
        ACTIVE.set(Boolean.TRUE);
    }

    public static void exitGitOpsContext() {
        ACTIVE.remove();
    }
}
