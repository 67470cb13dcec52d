/*
 * Immutable, serializable holder of the SCM details of one file. Every value is kept as the string
 * it was given, with no parsing of the date or validation of the commit.
 */
package ai.digital.deploy.gitops.util;

import java.io.Serializable;

/**
 * SCM traceability data of one file: the commit that last touched it and the remote it came from.
 */
public class SCMInfo implements Serializable {

    /**
     * Fixed serialization version. Changing the fields without changing it affects reading of
     * instances serialized before.
     */
    private static final long serialVersionUID = 1L;

    private final String kind;
    private final String commit;
    private final String author;
    private final String date;
    private final String message;
    private final String remote;
    private final String fileName;

    public SCMInfo(String kind, String commit, String author, String date, String message, String remote,
            String fileName) {
        this.kind = kind;
        this.commit = commit;
        this.author = author;
        this.date = date;
        this.message = message;
        this.remote = remote;
        this.fileName = fileName;
    }

    public String getKind() { return kind; }
    public String getCommit() { return commit; }
    public String getAuthor() { return author; }
    public String getDate() { return date; }
    public String getMessage() { return message; }
    public String getRemote() { return remote; }
    public String getFileName() { return fileName; }

    /**
     * An empty commit string counts as absent, the same as null.
     */
    public boolean hasCommit() {
        return commit != null && !commit.isEmpty();
    }

    /**
     * The fields are final, so a rename yields a new instance that shares every other value with
     * this one.
     */
    public SCMInfo withFileName(String newFileName) {
        return new SCMInfo(kind, commit, author, date, message, remote, newFileName);
    }
}
