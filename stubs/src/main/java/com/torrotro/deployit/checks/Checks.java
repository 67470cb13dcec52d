package com.torrotro.deployit.checks;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public final class Checks {
    private Checks() {
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new IncorrectArgumentException(message);
        }
        return value;
    }

    public static void checkArgument(boolean condition, String message, Object... args) {
        if (!condition) {
            throw new IncorrectArgumentException(String.format(message, args));
        }
    }

    public static class IncorrectArgumentException extends RuntimeException {
        public IncorrectArgumentException(String message) {
            super(message);
        }
    }
}
