package ai.digital.deploy.gitops.util;

import com.torrotro.deployit.engine.api.dto.XLDAsCodeResult;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for parsing and logging AsCode API responses.
 * Extracts created and updated entity IDs and logs them concisely.
 * 
 * Expected JSON format:
 * {
 *   "created": ["Applications/foo"],
 *   "updated": ["Environments/Dev"],
 *   "deleted": []
 * }
 */
public class AsCodeResponseLogger {
    
    // Pattern to extract arrays from JSON response
    private static final Pattern CREATED_PATTERN = 
        Pattern.compile("\"created\"\\s*:\\s*\\[([^\\]]*)]");
    /**
     * Each array pattern stops at the first ']' and takes only the first occurrence of the key
     * anywhere in the content, including inside nested objects.
     */
    private static final Pattern UPDATED_PATTERN = 
        Pattern.compile("\"updated\"\\s*:\\s*\\[([^\\]]*)]");
    private static final Pattern DELETED_PATTERN = 
        Pattern.compile("\"deleted\"\\s*:\\s*\\[([^\\]]*)]");
    
    // Pattern to extract individual IDs from array content
    private static final Pattern ID_PATTERN = 
        Pattern.compile("\"([^\"]+)\"");
    
    // Pattern to extract task ID from response
    private static final Pattern TASK_BLOCK_PATTERN =
        Pattern.compile("\"task\"\\s*:\\s*\\{([^}]*)\\}");
    /**
     * The task block pattern stops at the first '}', so an "id" inside a nested object within
     * "task" is cut off and not matched.
     */
    private static final Pattern TASK_ID_PATTERN =
        Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
    
    // Pattern to extract kind from response top level
    private static final Pattern KIND_PATTERN = 
        Pattern.compile("\"kind\"\\s*:\\s*\"([^\"]+)\"");
    
    // Patterns for parsing AsCode validation errors
    private static final Pattern ERRORS_BLOCK_PATTERN = 
        Pattern.compile("\"errors\"\\s*:\\s*\\{([^{}]+(?:\\{[^}]*\\}[^{}]*)*)\\}");
    private static final Pattern VALIDATION_ARRAY_PATTERN = 
        Pattern.compile("\"validation\"\\s*:\\s*\\[([^\\]]*(?:\\{[^}]*\\}[^\\]]*)*)\\]");
    private static final Pattern PERMISSION_ARRAY_PATTERN = 
        Pattern.compile("\"permission\"\\s*:\\s*\\[([^\\]]*(?:\\{[^}]*\\}[^\\]]*)*)\\]");
    private static final Pattern DOCUMENT_PATTERN = 
        Pattern.compile("\"document\"\\s*:\\s*\\{([^}]*)\\}");
    private static final Pattern GENERIC_PATTERN = 
        Pattern.compile("\"generic\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern CI_ID_PATTERN = 
        Pattern.compile("\"ciId\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern PROPERTY_NAME_PATTERN = 
        Pattern.compile("\"propertyName\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern MESSAGE_PATTERN = 
        Pattern.compile("\"message\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern PERMISSION_PATTERN = 
        Pattern.compile("\"permission\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern FIELD_PATTERN = 
        Pattern.compile("\"field\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern PROBLEM_PATTERN = 
        Pattern.compile("\"problem\"\\s*:\\s*\"([^\"]+)\"");
    
    /**
     * Logs changes from an AsCode import/apply response in a concise format.
     * Extracts created and updated entity IDs and logs them one per line.
     * 
     * @param result The AsCode result containing the response
     * @param ctx Execution context for logging
     */
    public static void logChanges(XLDAsCodeResult result, ExecutionContext ctx) {
        if (result == null || result.getContent() == null) {
            return;
        }
        
        String content = result.getContent();
        // Anything that does not begin with '{' is treated as non-JSON and produces no output.
        // Leading whitespace counts as non-JSON too.
        if (!content.startsWith("{")) {
            return;
        }
        
        try {
            // The first "kind" string anywhere in the content is used for all lines. When there is
            // none, the label falls back to "CI".
            String kind = extractKind(content);

            // Log created entities
            List<String> created = extractIds(content, CREATED_PATTERN);
            for (String id : created) {
                ctx.logOutput("    Created " + kind + " " + id);
            }

            // Log updated entities
            List<String> updated = extractIds(content, UPDATED_PATTERN);
            for (String id : updated) {
                ctx.logOutput("    Updated " + kind + " " + id);
            }

            // Log deleted entities
            List<String> deleted = extractIds(content, DELETED_PATTERN);
            for (String id : deleted) {
                ctx.logOutput("    Deleted " + kind + " " + id);
            }
            
            // Log errors if any
            logErrors(content, ctx);
            
        } catch (Exception e) {
            // If parsing fails, log nothing
        }
    }
    
    /**
     * Logs error details from an AsCode response.
     * Parses the "errors" block in the JSON response and logs validation, permission,
     * document and generic errors.
     * 
     * @param content The JSON response content
     * @param ctx Execution context for logging
     */
    private static void logErrors(String content, ExecutionContext ctx) {
        Matcher errorsMatcher = ERRORS_BLOCK_PATTERN.matcher(content);
        if (!errorsMatcher.find()) {
            return; // No errors block found
        }
        
        // Group 0 keeps the "errors" key and braces, so the inner array patterns can still match
        // at the block's edges.
        String errorsBlock = errorsMatcher.group(0); // Full errors block
        
        // Parse validation errors
        Matcher validationMatcher = VALIDATION_ARRAY_PATTERN.matcher(errorsBlock);
        if (validationMatcher.find()) {
            String validationArray = validationMatcher.group(1);
            // Split by objects (assuming each validation error is an object)
            String[] validationErrors = validationArray.split("\\}\\s*,\\s*\\{");
            for (String error : validationErrors) {
                String ciId = extractField(error, CI_ID_PATTERN);
                String propertyName = extractField(error, PROPERTY_NAME_PATTERN);
                String message = extractField(error, MESSAGE_PATTERN);
                // Pieces that have neither a CI id nor a message are dropped, which also covers
                // the empty string produced by an empty array.
                if (ciId != null || message != null) {
                    ctx.logOutput("    Validation Error: " + 
                        (ciId != null ? ciId : "") +
                        (propertyName != null ? " [" + propertyName + "]" : "") +
                        (message != null ? " - " + message : ""));
                }
            }
        }
        
        // Parse permission errors
        Matcher permissionMatcher = PERMISSION_ARRAY_PATTERN.matcher(errorsBlock);
        if (permissionMatcher.find()) {
            String permissionArray = permissionMatcher.group(1);
            // Inside the array, "permission" is matched as a string value. This keeps it distinct
            // from the "permission" array key in the outer pattern.
            String[] permissionErrors = permissionArray.split("\\}\\s*,\\s*\\{");
            for (String error : permissionErrors) {
                String ciId = extractField(error, CI_ID_PATTERN);
                String permission = extractField(error, PERMISSION_PATTERN);
                if (ciId != null || permission != null) {
                    ctx.logOutput("    Permission Error: " + 
                        (ciId != null ? ciId : "") +
                        (permission != null ? " - Missing permission: " + permission : ""));
                }
            }
        }
        
        // Parse document errors
        Matcher documentMatcher = DOCUMENT_PATTERN.matcher(errorsBlock);
        if (documentMatcher.find()) {
            String documentError = documentMatcher.group(1);
            String field = extractField(documentError, FIELD_PATTERN);
            String problem = extractField(documentError, PROBLEM_PATTERN);
            if (field != null || problem != null) {
                ctx.logOutput("    Document Error: " + 
                    (field != null ? "Field '" + field + "'" : "") +
                    (problem != null ? " - " + problem : ""));
            }
        }
        
        // Parse generic error
        Matcher genericMatcher = GENERIC_PATTERN.matcher(errorsBlock);
        if (genericMatcher.find()) {
            String genericError = genericMatcher.group(1);
            // Cannot be empty, because the pattern requires at least one character. The check is
            // kept only as a guard.
            if (genericError != null && !genericError.isEmpty()) {
                ctx.logOutput("    Error: " + genericError);
            }
        }
    }
    
    /**
     * Extracts a field value from a JSON fragment using the given pattern.
     * 
     * @param json The JSON fragment
     * @param pattern The pattern to match
     * @return The extracted field value, or null if not found
     */
    private static String extractField(String json, Pattern pattern) {
        Matcher matcher = pattern.matcher(json);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }
    
    /**
     * Extracts the kind from the JSON response.
     * 
     * @param content The JSON response
     * @return The kind value or "CI" as fallback
     */
    private static String extractKind(String content) {
        Matcher matcher = KIND_PATTERN.matcher(content);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "CI";
    }
    
    /**
     * Extracts all created entity IDs from the response content.
     * 
     * @param content The JSON response content
     * @return List of created entity IDs
     */
    public static List<String> extractCreatedIds(String content) {
        return extractIds(content, CREATED_PATTERN);
    }
    
    /**
     * Extracts all updated entity IDs from the response content.
     * 
     * @param content The JSON response content
     * @return List of updated entity IDs
     */
    public static List<String> extractUpdatedIds(String content) {
        return extractIds(content, UPDATED_PATTERN);
    }
    
    /**
     * Extracts the task ID from the AsCode response.
     * 
     * @param content The JSON response content
     * @return The task ID, or null if not found
     */
    public static String extractTaskId(String content) {
        // Same non-JSON guard as logChanges, with null added. Either case returns null.
        if (content == null || !content.startsWith("{")) {
            return null;
        }
        
        Matcher taskMatcher = TASK_BLOCK_PATTERN.matcher(content);
        if (taskMatcher.find()) {
            String taskBlock = taskMatcher.group(1);
            Matcher idMatcher = TASK_ID_PATTERN.matcher(taskBlock);
            if (idMatcher.find()) {
                return idMatcher.group(1);
            }
        }
        return null;
    }
    
    /**
     * Extracts IDs from a JSON array using the given pattern.
     */
    private static List<String> extractIds(String content, Pattern arrayPattern) {
        List<String> ids = new ArrayList<>();
        
        Matcher arrayMatcher = arrayPattern.matcher(content);
        if (arrayMatcher.find()) {
            String arrayContent = arrayMatcher.group(1);
            // A blank array yields an empty list, never null, so callers can test isEmpty
            // directly.
            if (arrayContent != null && !arrayContent.trim().isEmpty()) {
                Matcher idMatcher = ID_PATTERN.matcher(arrayContent);
                while (idMatcher.find()) {
                    ids.add(idMatcher.group(1));
                }
            }
        }
        
        return ids;
    }
    
    /**
     * Checks if the response indicates any changes were made.
     * 
     * @param result The AsCode result
     * @return true if there were created, updated or deleted entities
     */
    public static boolean hasChanges(XLDAsCodeResult result) {
        if (result == null || result.getContent() == null) {
            return false;
        }
        
        String content = result.getContent();
        // Unlike extractAppliedDirectory, this rejects content that does not start with '{'.
        if (!content.startsWith("{")) {
            return false;
        }
        
        List<String> created = extractIds(content, CREATED_PATTERN);
        List<String> updated = extractIds(content, UPDATED_PATTERN);
        List<String> deleted = extractIds(content, DELETED_PATTERN);
        
        return !created.isEmpty() || !updated.isEmpty() || !deleted.isEmpty();
    }
    
    /**
     * Checks if the response contains an errors block.
     * 
     * @param result The AsCode result
     * @return true if there were errors
     */
    public static boolean hasErrors(XLDAsCodeResult result) {
        if (result == null || result.getContent() == null) {
            return false;
        }
        
        String content = result.getContent();
        if (!content.startsWith("{")) {
            return false;
        }
        
        // True only if the errors block has a non-empty body. For example, "errors": {} does not
        // match, because the pattern needs at least one character.
        return ERRORS_BLOCK_PATTERN.matcher(content).find();
    }
    
    /**
     * Extracts the applied directory ID from the response content.
     * Gets the first created or updated entity ID.
     * 
     * @param result The AsCode result
     * @return The applied directory ID, or null if not found
     */
    public static String extractAppliedDirectory(XLDAsCodeResult result) {
        if (result == null || result.getContent() == null) {
            return null;
        }
        
        String content = result.getContent();
        // Created IDs take precedence. Updated IDs are consulted only when nothing was created,
        // and the first ID in document order is returned.
        List<String> ids = extractIds(content, CREATED_PATTERN);
        if (ids.isEmpty()) {
            ids = extractIds(content, UPDATED_PATTERN);
        }
        
        return ids.isEmpty() ? null : ids.get(0);
    }
}
