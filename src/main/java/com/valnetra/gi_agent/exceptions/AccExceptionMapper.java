/*
 * JAX-RS provider that turns any uncaught Throwable into a response. It first logs the error under
 * a random ID. WebApplicationException goes to its own handler, and every other error goes to a
 * 500 handler that echoes the ID.
 */
package com.valnetra.gi_agent.exceptions;

import java.util.concurrent.ThreadLocalRandom;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class AccExceptionMapper implements ExceptionMapper<Throwable> {

    private static final Logger logger = LoggerFactory.getLogger(AccExceptionMapper.class);

    @Override
    public Response toResponse(Throwable exception) {
        // Logging comes before dispatch, so WebApplicationException is logged with an ID too,
        // though its response does not carry it.
        long id = logException(exception);
        if (exception instanceof WebApplicationException) {
            return WebApplicationExceptionHandler.toResponse((WebApplicationException) exception);
        } else {
            return DefaultExceptionHandler.toResponse(exception, id);
        }
    }

    private long logException(Throwable e) {
        // A random 64-bit value, printed as 16 hex digits, for example -1 as ffffffffffffffff. It
        // is not guaranteed unique.
        long id = ThreadLocalRandom.current().nextLong();
        logger.error(String.format("Error handling a request: %016x", id), e);
        return id;
    }

}
