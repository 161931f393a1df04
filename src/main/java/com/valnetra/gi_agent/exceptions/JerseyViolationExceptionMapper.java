/*
 * Turns a Dropwizard validation failure into a 400 response. The body message has one line per
 * constraint violation, written as "path: message". The method and argument prefix is stripped
 * from each path.
 */
package com.valnetra.gi_agent.exceptions;

import io.dropwizard.jersey.errors.ErrorMessage;
import io.dropwizard.jersey.validation.JerseyViolationException;

import java.util.stream.Collectors;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.commons.lang3.StringUtils;

public class JerseyViolationExceptionMapper implements ExceptionMapper<JerseyViolationException> {

    /**
     * Lazily matches everything up to the first "argN." segment; for example "create.arg0.giid"
     * becomes "giid".
     */
    private static final String INDEXED_ARG_REGEX = "^(.*?)arg\\d+\\.";

    @Override
    public Response toResponse(JerseyViolationException exception) {
        String message = exception.getConstraintViolations().stream()
                .map(constraintViolation -> {
                    String fullPropertyPath = constraintViolation.getPropertyPath().toString();
                    // replaceFirst strips only the first match; a path with no argN segment is
                    // left unchanged.
                    String propertyPath = fullPropertyPath.replaceFirst(INDEXED_ARG_REGEX, "");
                    // With a blank path the first joined part is empty, so the line becomes a
                    // space followed by the message.
                    return String.join(" ", StringUtils.isBlank(propertyPath) ? "" : propertyPath + ":", constraintViolation.getMessage());
                }).collect(Collectors.joining("\n"));
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(new ErrorMessage(Response.Status.BAD_REQUEST.getStatusCode(), message)).build();
    }
}
