package com.torrotro.deployit.plugin.api.validation;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the server's validation context, which is not rebuilt: collects the formatted errors. */
public class SimpleValidationContext implements ValidationContext {
    private final List<String> errors = new ArrayList<>();

    @Override
    public void error(String format, Object... args) {
        errors.add(String.format(format, args));
    }

    public List<String> getErrors() {
        return errors;
    }
}
