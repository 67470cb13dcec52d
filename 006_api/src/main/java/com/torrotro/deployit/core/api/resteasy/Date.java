package com.torrotro.deployit.core.api.resteasy;

import java.time.Instant;

/**
 * A date query parameter: JAX-RS builds it from the query string through the String constructor,
 * which takes an ISO-8601 instant such as 2024-05-01T10:00:00Z and refuses anything else.
 */
public class Date extends java.util.Date {

    public Date(String value) {
        super(Instant.parse(value).toEpochMilli());
    }
}
