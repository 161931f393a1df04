package com.valnetra.gi_agent.exceptions;

import io.dropwizard.jersey.errors.ErrorMessage;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

final class WebApplicationExceptionHandler {

    private WebApplicationExceptionHandler() {

    }

    /**
     * Keeps the exception's own status and headers (404, 405, 415, ...) with a JSON body of that
     * status and the message.
     */
    static Response toResponse(WebApplicationException exception) {
        final int status = exception.getResponse().getStatus();
        return Response.fromResponse(exception.getResponse()).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new ErrorMessage(status, exception.getMessage())).build();
    }
}
