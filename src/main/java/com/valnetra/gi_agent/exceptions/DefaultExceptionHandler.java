package com.valnetra.gi_agent.exceptions;

import io.dropwizard.jersey.errors.ErrorMessage;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

final class DefaultExceptionHandler {

    private DefaultExceptionHandler() {

    }

    /**
     * Always answers 500 with a JSON body that holds the log ID and the message; the stack trace
     * stays in the server log.
     */
    static Response toResponse(Throwable exception, long id) {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode())
                .type(MediaType.APPLICATION_JSON_TYPE).entity(
                        new ErrorMessage(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), formatErrorMessage(id, exception))).build();
    }

    /**
     * A null exception message is printed as "null". The ID has the same 16-digit hex form as the
     * log line.
     */
    private static String formatErrorMessage(long id, Throwable e) {
        return String.format("Error during performing request: %s. It has been logged (ID %016x).", e.getMessage(), id);
    }
}
