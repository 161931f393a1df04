/*
 * Serves two authenticated endpoints about the host under v1/system, both delegating to
 * SystemService. A GET returns a Hardware snapshot: OS version, CPU description and usage, and
 * memory, disk and swap capacity and use in bytes. A POST passes an OsPaths body to the service
 * for verification. Each method takes an @Auth principal, so Dropwizard authenticates the caller
 * before the body runs. Both methods follow the same error contract: any exception becomes a 400
 * whose ErrorRepresentation carries only the exception message.
 */
package com.valnetra.gi_agent.resources;

import com.valnetra.gi_agent.model.OsPaths;
import com.valnetra.gi_agent.model.representation.ErrorRepresentation;
import com.valnetra.gi_agent.model.system.Hardware;
import com.valnetra.gi_agent.services.SystemService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.security.Principal;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/system")
@Api(tags = "System")
@SwaggerDefinition(tags = {
        @Tag(name = "System", description = "Operations about current system including OS, Hardware, etc.")
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces(MediaType.APPLICATION_JSON)
public class SystemResource {

    private static final Logger logger = LoggerFactory.getLogger(SystemResource.class);

    private final SystemService systemService;

    @Inject
    public SystemResource(SystemService systemService) {
        this.systemService = systemService;
    }

    @GET
    @Path("hardware/info")
    @ApiOperation("Provides information about hardware")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getHardwareInfo(@Auth @ApiParam(hidden = true) Principal user,
                                    @ApiParam(value = "Authorization header with the Bearer authentication scheme.",
                                            required = true) @HeaderParam(HttpHeaders.AUTHORIZATION)
                                    @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token) {
        logger.info("Call API: GET /v1/system/hardware/info");
        try {
            // Jackson serializes the Hardware through its Lombok-generated getters, so each field
            // becomes a JSON property. Memory, disk and swap values are raw byte counts.
            Hardware info = systemService.takeHardwareInfo();
            logger.debug("Hardware info: {}", info);
            return Response.ok(info).build();
        } catch (Exception e) {
            // A failure in takeHardwareInfo is answered as 400 with the exception message alone.
            // Nothing from the stack trace is included in the body.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            e.getMessage())).build();
        }
    }

    @ApiOperation("Verifies local paths existence on particular operation system")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    @POST
    @Path("verify/directory/paths")
    public Response verifyDirectoryPaths(@Auth @ApiParam(hidden = true) Principal user,
                                         @ApiParam(value = "Authorization header with the Bearer authentication scheme.",
                                               required = true)
                                         @HeaderParam(HttpHeaders.AUTHORIZATION)
                                         @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                         @Valid OsPaths osPaths) {
        logger.debug("User ''{}'' call API: GET v1/system/verify/directory/paths", user);
        try {
            // The service reports problems only by throwing. A normal return yields 200 with an
            // empty body; a thrown exception yields the 400 below with its message. @Valid on the
            // body means constraint violations are rejected by the framework before this method
            // runs.
            systemService.verifyDirectoryPaths(osPaths);
            Response response = Response.ok().build();
            logger.debug("Response: {}", response);
            return response;
        } catch (Exception e) {
            // Unlike the hardware endpoint, this branch logs the full stack trace before
            // answering, while the response still carries only the message.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            e.getMessage())).build();
        }
    }
}
