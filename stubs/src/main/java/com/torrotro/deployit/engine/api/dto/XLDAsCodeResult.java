/*
 * Holds five final values of an as-code call, all set by the constructor.
 */
package com.torrotro.deployit.engine.api.dto;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public class XLDAsCodeResult {
    private final boolean success;
    private final String content;
    private final String message;
    private final String error;
    private final String secretsContent;

    public XLDAsCodeResult(boolean success, String content, String message, String error, String secretsContent) {
        this.success = success;
        this.content = content;
        this.message = message;
        this.error = error;
        this.secretsContent = secretsContent;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getContent() {
        return content;
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }

    public String getSecretsContent() {
        return secretsContent;
    }
}
