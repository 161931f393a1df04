/*
 * Static helper, not instantiable, that runs Dropwizard's bean validator on an object and throws
 * when any constraint fails.
 */
package com.valnetra.gi_agent.validaton;

import com.valnetra.gi_agent.exceptions.AgentException;

import io.dropwizard.jersey.validation.Validators;

import java.util.stream.Collectors;

public final class ValidationUtils {

    private ValidationUtils() {
    }

    /**
     * Bean-validates the object; each violation becomes a "path: message" line of the
     * AgentException.
     */
    public static void validate(Object object) throws AgentException {
        // A fresh validator is built on each call; for example, a zero port gives "port: should be
        // positive".
        final String violations = Validators.newValidator().validate(object).stream()
                .map(violation -> violation.getPropertyPath() + ": " + violation.getMessage())
                .collect(Collectors.joining("\n"));
        // An empty joined string means there were no violations, so the method returns normally.
        if (!violations.isEmpty()) {
            throw new AgentException(violations);
        }
    }
}
