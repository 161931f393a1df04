/*
 * Exchanges a username and password for a JWT token through a single POST endpoint. The expected
 * credentials are read from the application configuration when the resource is built, and each
 * request is compared against them. On a match, AuthenticationService signs a token for the
 * configured username. A mismatch yields a 403 JSON error, and any exception thrown while checking
 * or signing yields a 500.
 */
package com.valnetra.gi_agent.resources;

import com.valnetra.gi_agent.GeneratorAppConfiguration;
import com.valnetra.gi_agent.model.representation.ErrorRepresentation;
import com.valnetra.gi_agent.model.representation.LoginRequest;
import com.valnetra.gi_agent.model.representation.LoginResponse;
import com.valnetra.gi_agent.services.AuthenticationService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.text.MessageFormat;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
@Api(tags = "Authentication")
@SwaggerDefinition(tags = {@Tag(name = "Authentication", description = "Authentication operations")})
public class AuthenticationResource {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticationResource.class);

    private final AuthenticationService authenticationService;
    // Captured in the constructor, so every request is compared against the configuration values
    // present when this resource was created.
    private final String username;
    private final String password;

    @Inject
    public AuthenticationResource(AuthenticationService authenticationService, GeneratorAppConfiguration configuration) {
        this.authenticationService = authenticationService;
        this.username = configuration.getAuthenticationConfiguration().getUsername();
        this.password = configuration.getAuthenticationConfiguration().getPassword();
    }

    @POST
    @ApiOperation(value = "Creates JWT token if passed credentials are valid", notes = "username/password shouldn't be empty")
    @Path("createToken")
    public Response createToken(@Valid LoginRequest loginRequest) {
        try {
            // The username match ignores case, but the password must match exactly. If a null
            // username, or a null password after a matching username, reaches this line, the call
            // throws and the catch below answers 500 instead of 403.
            if (loginRequest.getUsername().equalsIgnoreCase(username) && loginRequest.getPassword().equals(password)) {
                // The token is issued for the configured username, not the submitted one: a
                // request sending "ADMIN" against a configured "admin" gets a token for "admin".
                return Response.ok(new LoginResponse(authenticationService.createJwtToken(username))).build();
            } else {
                // Doubled quotes are MessageFormat's escape for one literal quote, so a user named
                // bob gives: Login failed for a user 'bob'.
                String loginFailedMessage = MessageFormat.format("Login failed for a user ''{0}''", loginRequest.getUsername());
                return Response.status(Response.Status.FORBIDDEN).entity(new ErrorRepresentation(Response.Status.FORBIDDEN.getStatusCode(), loginFailedMessage)).build();
            }
        } catch (Exception e) {
            logger.error("Error during login", e);
            // The exception message is appended to the fixed text, so the 500 body shows the cause
            // to the caller.
            return Response.serverError().entity(new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Error during login. " + e.getMessage())).build();
        }
    }

}
