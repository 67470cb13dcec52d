package ai.digital.deploy.gitops.util;

import java.io.File;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.URIish;

/**
 * Utility class to extract SCM information from Git repositories.
 * <p>
 * Features:
 * <ul>
 *   <li>Automatic Git repository detection</li>
 *   <li>Latest commit information retrieval</li>
 *   <li>File-specific commit information extraction</li>
 *   <li>Remote repository URL detection</li>
 * </ul>
 */
public class SCMInfoExtractor {

    /**
     * Reported as the SCM kind on every SCMInfo, including the minimal form built without a
     * repository.
     */
    private static final String SCM_KIND_GIT = "git";

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_INSTANT;

    /**
     * Extracts SCM information from a directory containing a Git repository.
     *
     * @param repoDir     Root directory of the Git repository (containing .git)
     * @param filePath    Relative path of the file within the repository
     * @param fileName    Name of the file
     * @return SCMInfo object containing all SCM metadata, or null if not a Git repo
     */
    public static SCMInfo extractSCMInfo(File repoDir, String filePath, String fileName) {
        // Null or missing directories yield null rather than an exception, so callers can treat
        // SCM data as optional.
        if (repoDir == null || !repoDir.exists()) {
            return null;
        }

        // Check if .git directory exists
        File gitDir = new File(repoDir, ".git");
        // Only a ".git" entry directly under repoDir counts; a subdirectory of a repository
        // returns null here.
        if (!gitDir.exists()) {
            // Not a Git repository
            return null;
        }

        try (Git git = Git.open(repoDir)) {
            Repository repository = git.getRepository();

            // Get the latest commit that modified this file
            RevCommit targetCommit = null;

            // Null or empty filePath skips the per-file lookup and falls through to HEAD.
            if (filePath != null && !filePath.isEmpty()) {
                // Try to get commit that last modified the specific file
                LogCommand logCommand = git.log()
                        .setMaxCount(1)
                        .addPath(filePath);

                // With setMaxCount(1) the iterator yields at most the newest commit touching
                // filePath; none if the path was never committed.
                Iterable<RevCommit> commits = logCommand.call();
                Iterator<RevCommit> iterator = commits.iterator();
                if (iterator.hasNext()) {
                    targetCommit = iterator.next();
                }
            }

            // If no file-specific commit found, use HEAD
            if (targetCommit == null) {
                // A null result means HEAD resolves to nothing, as in a repository with no
                // commits, so there is nothing to report.
                ObjectId headId = repository.resolve("HEAD");
                if (headId == null) {
                    // Empty repository
                    return null;
                }

                // RevWalk is closed here, but the parsed commit stays readable for the header
                // fields used below.
                try (RevWalk revWalk = new RevWalk(repository)) {
                    targetCommit = revWalk.parseCommit(headId);
                }
            }

            // Extract commit information
            String commitHash = targetCommit.getName();
            // Author identity, not committer, supplies both the name and the date.
            PersonIdent authorIdent = targetCommit.getAuthorIdent();
            String author = formatAuthor(authorIdent);
            String date = formatDate(authorIdent);
            String message = targetCommit.getShortMessage();

            // Get remote URL
            String remoteUrl = getRemoteUrl(git);

            // Any failure above, including an unreadable repository, goes to the catch and returns
            // null instead of partial data.
            return new SCMInfo(SCM_KIND_GIT, commitHash, author, date, message, remoteUrl, fileName);

        } catch (Exception e) {
            // SCM info is optional
            return null;
        }
    }

    /**
     * Formats the author information from PersonIdent.
     *
     * @param author PersonIdent object
     * @return formatted author string (e.g., "John Doe <john@example.com>")
     */
    private static String formatAuthor(PersonIdent author) {
        if (author == null) {
            return "unknown";
        }

        String name = author.getName();
        String email = author.getEmailAddress();

        // Without an email only the bare name is returned, with no angle brackets.
        if (email != null && !email.isEmpty()) {
            return name + " <" + email + ">";
        }

        return name;
    }

    /**
     * Formats the date from PersonIdent to ISO format.
     *
     * @param author PersonIdent object
     * @return formatted date string (ISO 8601 format)
     */
    private static String formatDate(PersonIdent author) {
        if (author == null) {
            return "";
        }

        // ISO_INSTANT always renders in UTC, e.g. "2024-01-02T03:04:05Z", whatever the author's
        // offset.
        Instant instant = author.getWhen().toInstant();
        return DATE_FORMATTER.format(instant);
    }

    /**
     * Gets the URL of the 'origin' remote from the Git repository configuration.
     *
     * @param git Git instance
     * @return remote URL, or empty string if no origin remote found
     */
    private static String getRemoteUrl(Git git) {
        try {
            List<RemoteConfig> remotes = git.remoteList().call();

            for (RemoteConfig remote : remotes) {
                // Only a remote named "origin" is used; other remotes are ignored even when origin
                // is absent.
                if ("origin".equals(remote.getName()) && !remote.getURIs().isEmpty()) {
                    return remote.getURIs().get(0).toString();
                }
            }

        } catch (Exception e) {
            // Remote detection is optional
        }

        // Empty string, never null, so the SCMInfo field always holds a string.
        return "";
    }

    /**
     * Creates a minimal SCMInfo object with only remote URL information.
     *
     * @param remoteUrl Remote repository URL
     * @param fileName Name of the file
     * @return SCMInfo object with minimal information
     */
    public static SCMInfo createMinimalSCMInfo(String remoteUrl, String fileName) {
        // Empty strings stand for unknown commit fields; a null remoteUrl is also turned into an
        // empty string.
        return new SCMInfo(
                SCM_KIND_GIT,
                "",  // commit hash
                "",  // author
                "",  // date
                "",  // message
                remoteUrl != null ? remoteUrl : "",
                fileName
        );
    }
}
