/*
 * Exposes database discovery over REST under v1/db/discovery. A GET reports Oracle instances, a
 * POST runs an MSSQL discovery described by the JSON body, and a DELETE asks the MSSQL service to
 * cancel the run identified by a client-generated request id in the path. Each endpoint takes an
 * @Auth principal, so Dropwizard authenticates the caller before the method body runs; the body
 * then delegates to OracleDiscoveryService or MssqlDiscoveryService. Results go back as JSON sets,
 * and any exception from a service becomes a 400 carrying an ErrorRepresentation.
 */
package com.valnetra.gi_agent.resources;

import com.valnetra.gi_agent.model.MssqlDiscoveryRequest;
import com.valnetra.gi_agent.model.db.discovery.MssqlDiscovery;
import com.valnetra.gi_agent.model.db.discovery.OracleDiscovery;
import com.valnetra.gi_agent.model.representation.ErrorRepresentation;
import com.valnetra.gi_agent.services.MssqlDiscoveryService;
import com.valnetra.gi_agent.services.OracleDiscoveryService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.security.Principal;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/db/discovery")
@Api(tags = "Db discovery")
@SwaggerDefinition(tags = {@Tag(name = "Db discovery", description = "Discovery of launched db properties")})
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces(MediaType.APPLICATION_JSON)
public class DbDiscoveryResource {

    private static final Logger logger = LoggerFactory.getLogger(DbDiscoveryResource.class);

    private final OracleDiscoveryService oracleDiscoveryService;
    private final MssqlDiscoveryService mssqlDiscoveryService;

    @Inject
    public DbDiscoveryResource(OracleDiscoveryService oracleDiscoveryService,
                               MssqlDiscoveryService mssqlDiscoveryService) {
        this.oracleDiscoveryService = oracleDiscoveryService;
        this.mssqlDiscoveryService = mssqlDiscoveryService;
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    @GET
    @Path("oracle")
    @ApiOperation("Provides properties of launched oracle instances")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response discoverOracle(@Auth @ApiParam(hidden = true) Principal user,
                                   @ApiParam(value = "Authorization header with the Bearer authentication scheme.",
                                           required = true) @HeaderParam(HttpHeaders.AUTHORIZATION)
                                   @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token) {
        logger.debug("Call API: GET /v1/db/discovery/oracle");
        try {
            // The request thread waits here until discoverOracleDb returns. An empty set is still
            // a success and is sent as 200 with an empty JSON array.
            Set<OracleDiscovery> result = oracleDiscoveryService.discoverOracleDb();
            logger.debug("Oracle discovery: {}", result);
            return Response.ok(result).build();
        } catch (Exception e) {
            // Unlike the two MSSQL endpoints, this branch puts the full stack trace from
            // ExceptionUtils into the error body rather than just the message. The 400 payload
            // therefore holds the whole exception chain, including causes.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            ExceptionUtils.getStackTrace(e))).build();
        }
    }

    @POST
    @Path("mssql")
    @ApiOperation("Provides properties of mssql databases")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response discoverMssql(@Auth @ApiParam(hidden = true) Principal user,
                                  @ApiParam(value = "Authorization header with the Bearer authentication scheme.",
                                          required = true)
                                  @HeaderParam(HttpHeaders.AUTHORIZATION)
                                  @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                  @NotNull @Valid MssqlDiscoveryRequest request) {
        logger.debug("Call API: POST /v1/db/discovery/mssql request {}", request);
        try {
            // The framework checks @NotNull and @Valid on the body before this method is entered.
            // A missing or constraint-violating request is rejected there and never reaches the
            // service.
            Set<MssqlDiscovery> result = mssqlDiscoveryService.discoverMssqlDb(request);
            logger.debug("Mssql discovery: {}", result);
            return Response.ok(result).build();
        } catch (Exception e) {
            // Only e.getMessage() is sent back, so an exception created without a message produces
            // a 400 whose message field is null.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            e.getMessage())).build();
        }
    }

    @DELETE
    @Path("mssql/{clientRequestId}")
    @ApiOperation("Cancel running of mssql discovery process")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response stopMssqlDiscovery(@Auth @ApiParam(hidden = true) Principal user,
                                       @ApiParam(value = "Authorization header with the Bearer authentication scheme.",
                                               required = true)
                                       @HeaderParam(HttpHeaders.AUTHORIZATION)
                                       @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                       @ApiParam(value = "Represents the unique identifier of client " +
                                               "request. It's being generated on UI side", required = true)
                                       @NotBlank @PathParam("clientRequestId") String clientRequestId) {
        // @NotBlank on the path parameter rejects an empty or whitespace-only id before this line
        // runs.
        logger.debug("Call API: DELETE /v1/db/discovery/mssql/{}", clientRequestId);
        try {
            // Cancellation is left entirely to the service. This endpoint answers 200 with an
            // empty body whenever the call returns normally, and 400 with the exception message
            // whenever it throws.
            mssqlDiscoveryService.cancelMssqlDiscoveryExecution(clientRequestId);
            logger.debug("The execution of Mssql discovery by clientRequestId {} has been stopped", clientRequestId);
            return Response.ok().build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            e.getMessage())).build();
        }
    }
}
