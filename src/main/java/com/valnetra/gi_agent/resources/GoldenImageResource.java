/*
 * Exposes the REST endpoints under v1/gi, each of which binds an authenticated principal, an
 * Authorization header and either a JSON body or a path parameter, then hands the work to the
 * single injected GoldenImageService and wraps the outcome in a JAX-RS Response. Every handler has
 * the same shape: inside one try block it optionally normalises or validates the request object,
 * then makes the service call. Any Exception from those steps becomes HTTP 400 with an
 * ErrorRepresentation whose message is the full stack trace text. On success the body is a GIID, a
 * GIStatus or empty. The only shared state is the final service reference, so what matters is the
 * order of steps inside each request.
 */
package com.valnetra.gi_agent.resources;

import com.valnetra.gi_agent.enums.VolumeType;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.GIID;
import com.valnetra.gi_agent.model.MssqlConfiguration;
import com.valnetra.gi_agent.model.MssqlLocalFolderPath;
import com.valnetra.gi_agent.model.MssqlRdsValidationConfiguration;
import com.valnetra.gi_agent.model.MssqlRemoteFolderPath;
import com.valnetra.gi_agent.model.MssqlRestartDbConfiguration;
import com.valnetra.gi_agent.model.MssqlStopDbConfiguration;
import com.valnetra.gi_agent.model.representation.ErrorRepresentation;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.model.representation.MountConfiguration;
import com.valnetra.gi_agent.model.representation.Status;
import com.valnetra.gi_agent.services.GoldenImageService;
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
import java.util.Base64;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All method paths are relative to v1/gi, and every handler is declared to produce
 * application/json, including the ones that return an empty 200.
 */
@Path("v1/gi")
@Api(tags = "Golden Image")
@SwaggerDefinition(tags = {@Tag(name = "Golden Image", description = "Operations about Golden Image")})
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces("application/json")
public class GoldenImageResource {
    // Only the three check endpoints write to this logger. The other handlers return their 400
    // responses without logging anything.
    private static final Logger logger = LoggerFactory.getLogger(GoldenImageResource.class);
    // This is the only collaborator. Each endpoint delegates its real work to it, and this class
    // only prepares input and maps results or exceptions to HTTP responses.
    private final GoldenImageService goldenImageService;

    // Constructor injection through javax.inject supplies the service. The resource keeps no other
    // fields.
    @Inject
    public GoldenImageResource(GoldenImageService goldenImageService) {
        this.goldenImageService = goldenImageService;
    }

    // Accepts a Configuration for the RMAN dump and returns the GIID from startGICreationOrUpdate.
    // The ApiOperation text describes the dump as asynchronous, so the caller gets an id to poll
    // with the status endpoint rather than a finished result.
    @ApiOperation(value = "Starts the RMAN database dump script asynchronously")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    @Path("dump")
    @POST
    public Response dumpDb(@Auth @ApiParam(hidden = true) Principal user,
                           @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                           @HeaderParam("Authorization")
                           @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                           @Valid Configuration configuration) {
        // This is assigned only inside the try block. The catch always returns, so id is
        // definitely assigned whenever the final return is reached.
        GIID id;

        try {
            // normaliseData returns an object whose database configuration is checked with
            // validateSidAndService and then validateOracleVariables. Because normalising runs
            // first, both validators see the normalised values. A failure in either one throws
            // before anything reaches the service.
            configuration.normaliseData().getDatabaseConfiguration()
                    .validateSidAndService().validateOracleVariables();
            // The AWS part is validated after the database checks and before the service is
            // called. A request with valid database settings but invalid AWS settings therefore
            // still gets a 400 and starts nothing.
            configuration.validateAws();
            // This is reached only if all three validations passed. The returned GIID is the
            // handle the client later passes to status/{giID}.
            id = goldenImageService.startGICreationOrUpdate(configuration);
        } catch (Exception e) {
            // Exception is caught broadly, so validation failures, runtime exceptions such as
            // NullPointerException from a missing nested object, and service errors all map to the
            // same 400. Throwables that are not Exceptions are not caught here.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            ExceptionUtils.getStackTrace(e))).build();
        }
        // On success the GIID is serialised as the JSON body of a 200 response.
        return Response.ok(id).build();
    }

    // Starts the initial load for an MssqlConfiguration. Unlike dumpDb, the service verifies the
    // Samba settings before normaliseData runs, so that check sees the values exactly as they were
    // sent.
    @ApiOperation(value = "Starts the Mssql database dump initial script")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    @Path("mssql/initialLoad")
    @POST
    public Response mssqlInitialLoad(@Auth @ApiParam(hidden = true) Principal user,
                           @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                           @HeaderParam("Authorization")
                           @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                           @Valid MssqlConfiguration configuration) {
        GIID id;

        try {
            // If the Samba verification throws, normalisation and the load are skipped and the
            // handler returns 400.
            goldenImageService.verifyMssqlSambaConfiguration(configuration);
            // The normalised configuration is then handed to mssqlInitialLoad. If the two lines
            // were swapped, the Samba check would see normalised values instead of the raw ones.
            configuration.normaliseData();
            id = goldenImageService.mssqlInitialLoad(configuration);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            ExceptionUtils.getStackTrace(e))).build();
        }
        return Response.ok(id).build();
    }



    // Runs the RDS checks using two parts of the request body, the MSSQL RDS parameters and the
    // AWS parameters. There is no result object: success is an empty 200, and any thrown check
    // failure becomes a 400 whose message holds the stack trace.
    @POST
    @Path("run/mssql/aws/rds/checks")
    @ApiOperation("Runs Mssql AWS RDS checks")
    @ApiResponses({@ApiResponse(code = 200, message = "Checks are OK"),
            @ApiResponse(code = 400, message = "Checks are failed")})
    public Response runMssqlAwsRdsChecks(@Auth @ApiParam(hidden = true) Principal user,
                                @ApiParam(value = "Authorization header with the Bearer authentication scheme.",
                                        required = true)
                                @HeaderParam("Authorization")
                                @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                @Valid MssqlRdsValidationConfiguration configuration) {
        // The authenticated principal is logged at debug level through its toString.
        logger.debug("User ''{}'' call API: GET v1/gi/run/mssql/aws/rds/checks", user);

        try {
            // The service call returns nothing here, so the only failure signal it can give is an
            // exception.
            goldenImageService.runMssqlAwsRdsChecks(configuration.getMssqlRdsParameters(), configuration.getAwsParameters());
            // ok() with no entity gives status 200 with an empty body. Clients must read the
            // status code alone to tell whether the checks passed.
            Response response = Response.ok().build();
            logger.debug("Response: {}", response);
            return response;
        } catch (Exception e) {
            // The stack trace is logged at error level before the same text goes back in the 400
            // body.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST).entity(
                    new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            ExceptionUtils.getStackTrace(e))).build();
        }
    }

    // Has the same preparation sequence as mssqlInitialLoad, with Samba verification first and
    // normalisation second. The difference is that it calls mssqlAutoSync, which returns the GIID
    // to poll.
    @ApiOperation(value = "Starts the Mssql database dump script asynchronously")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    @Path("mssql/autoSync")
    @POST
    public Response mssqlAutoSync(@Auth @ApiParam(hidden = true) Principal user,
                                     @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                                     @HeaderParam("Authorization")
                                     @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                     @Valid MssqlConfiguration configuration) {
        GIID id;

        try {
            // The Samba settings are checked on the raw configuration, as in the initial-load
            // endpoint.
            goldenImageService.verifyMssqlSambaConfiguration(configuration);
            configuration.normaliseData();
            // The returned GIID identifies the sync run for later status queries.
            id = goldenImageService.mssqlAutoSync(configuration);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            ExceptionUtils.getStackTrace(e))).build();
        }
        return Response.ok(id).build();
    }

    // Looks up a GI's status by the id taken from the path segment.
    @GET
    @Path("status/{giID}")
    @ApiOperation("Returns the status of specific GI")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    public Response getGIStatus(@Auth @ApiParam(hidden = true) Principal user,
                              @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                              @HeaderParam("Authorization")
                              @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                              @ApiParam(required = true, value = "Represents the ID of running GI's volume")
                              @PathParam("giID")
                              @DefaultValue("string") String giId) {
        GIStatus giStatus;
        try {
            // The id string is passed to the service unchanged, with no format check at this
            // layer.
            giStatus = goldenImageService.getGIStatus(giId);
            // A null result is not treated as an error. An unknown id gives 200 with a GIStatus
            // whose status is ABSENT, not 404. For example, if the service has no record for
            // "abc", the client receives status ABSENT.
            if (null == giStatus) {
                giStatus = new GIStatus().setStatus(Status.ABSENT);
            }
        } catch (Exception e) {
            // Only exceptions thrown by the service produce 400 here, because a missing GI is
            // already handled by the ABSENT branch above.
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                    ExceptionUtils.getStackTrace(e))).build();
        }

        return Response.ok(giStatus).build();
    }

    // Works the same way as getGIStatus but asks the service for the force-stop status. Its result
    // is separate from the regular status of the same id.
    @GET
    @Path("forceStopStatus/{giID}")
    @ApiOperation("Returns the force stop status of specific GI")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    public Response getForceStopGIStatus(@Auth @ApiParam(hidden = true) Principal user,
                                       @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                                       @HeaderParam("Authorization")
                                       @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                       @ApiParam(required = true, value = "Represents the ID of running GI's volume")
                                       @PathParam("giID")
                                       @DefaultValue("string") String giId) {
        GIStatus giStatus;
        try {
            giStatus = goldenImageService.getForceStopGIStatus(giId);
            // Here too, a null result turns into 200 with Status.ABSENT, so callers can poll for a
            // force stop without handling a not-found case.
            if (giStatus == null) {
                giStatus = new GIStatus().setStatus(Status.ABSENT);
            }
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                    ExceptionUtils.getStackTrace(e))).build();
        }
        return Response.ok(giStatus).build();
    }

    // Checks that a folder exists on the Windows host. The path arrives Base64-encoded inside the
    // body.
    @POST
    @Path("check/windows/folderPath")
    @ApiOperation(value = "Checks folder existence on Windows server")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    public Response checkLocalFolderPathInWindows(@Auth @ApiParam(hidden = true) Principal user,
                              @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                              @HeaderParam("Authorization")
                              @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                              @Valid MssqlLocalFolderPath mssqlLocalFolderPath) {
        // Debug log naming the principal, matching the other check endpoints.
        logger.debug("User ''{}'' call API: GET v1/gi/check/windows/folderPath", user);

        try {
            // getDecoder is the basic Base64 decoder, so malformed input throws
            // IllegalArgumentException and a null field throws NullPointerException, and both end
            // as 400. The decoded bytes become a String using the platform default charset, which
            // decides how non-ASCII path characters are read. A missing folder is reported by the
            // service throwing, not by a return value.
            goldenImageService.checkLocalFolderExistenceInWindows(new String(Base64.getDecoder().decode(mssqlLocalFolderPath.getLocalFolderPathBase64())));
            // Success carries no body. The 200 status itself means the folder was found.
            Response response = Response.ok().build();
            logger.debug("Response: {}", response);
            return response;
        } catch (Exception e) {
            // The error is logged in full before the identical stack trace is returned to the
            // client.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST).entity(
                    new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            ExceptionUtils.getStackTrace(e))).build();
        }
    }

    // Checks that the agent can reach a remote Windows folder using the supplied username and
    // password.
    @POST
    @Path("check/windows/remotePath")
    @ApiOperation(value = "Checks the access remote folder on Windows server")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    public Response checkRemoteFolderPathInWindows(@Auth @ApiParam(hidden = true) Principal user,
                                              @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                                              @HeaderParam("Authorization")
                                              @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                              @Valid MssqlRemoteFolderPath mssqlRemoteFolderPath) {
        // The same debug logging as the other check endpoints, naming only the principal.
        logger.debug("User ''{}'' call API: GET v1/gi/check/windows/remotePath", user);

        // The username is passed exactly as received, and only the path and password go through
        // decoding. Both decodes happen while the argument list is built, so a bad Base64 value
        // fails before the service is called.
        try {
            // Path and password arrive Base64-encoded
            goldenImageService.checkConnectionToRemoteFolderInWindows(
                    new String(Base64.getDecoder().decode(mssqlRemoteFolderPath.getRemoteFolderPathBase64())), 
                    mssqlRemoteFolderPath.getUsername(),
                    new String(Base64.getDecoder().decode(mssqlRemoteFolderPath.getPasswordBase64())));
            // An empty 200 means the connection check passed.
            Response response = Response.ok().build();
            logger.debug("Response: {}", response);
            return response;
        } catch (Exception e) {
            // Any decode or connection failure is logged and returned as 400 with the stack trace.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST).entity(
                    new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            ExceptionUtils.getStackTrace(e))).build();
        }
    }

    // Stops a GI without forcing. Only the PostgreSQL native-backup and MySQL RDS paths are
    // reachable from this endpoint.
    @POST
    @Path("stop")
    @ApiOperation("Stops the specific GI")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    public Response stopDbCreation(@Auth @ApiParam(hidden = true) Principal user,
                                   @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                                   @HeaderParam("Authorization")
                                   @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                   @Valid Configuration configuration) {
        // This holds whichever branch's result comes back, before the null check below replaces a
        // missing value.
        GIStatus giStatus;

        try {
            // The presence of pgNativeBackupParameters is the only thing that decides the path.
            // Any other configuration, including one without MySQL RDS parameters, is sent to
            // stopMysqlRdsGi.
            if (configuration.getPgNativeBackupParameters() != null) {
                // The second argument is false here and true in forceStopDbCreation, which is the
                // only difference between the two calls to stopPgNativeGi.
                giStatus = goldenImageService.stopPgNativeGi(configuration, false);
            } else {
                giStatus = goldenImageService.stopMysqlRdsGi(configuration, false);
            }
            // When a stop call returns null, the response is a 200 carrying Status.ABSENT rather
            // than an error.
            if (null == giStatus) {
                giStatus = new GIStatus().setStatus(Status.ABSENT);
            }
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                    ExceptionUtils.getStackTrace(e))).build();
        }
        return Response.ok(giStatus).build();
    }

    // Force-stops whichever kind of GI the configuration describes. AWS settings are validated
    // first, and then the first non-null parameter block picks the service call.
    @POST
    @Path("forceStop")
    @ApiOperation("Forces stop for the specific Rman dump creation")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    public Response forceStopDbCreation(@Auth @ApiParam(hidden = true) Principal user,
                                      @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                                      @HeaderParam("Authorization")
                                      @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                      @Valid Configuration configuration) {
        GIStatus giStatus;
        try {
            // A configuration with invalid AWS settings is rejected before any stop is tried.
            configuration.validateAws();
            // The branches are checked in a fixed order: XtraBackup, then MySQL RDS, then
            // PostgreSQL native, then RMAN. If a request sets both XtraBackup and PostgreSQL
            // parameters, only forceStopMysqlXtrabackupProcess runs.
            if (configuration.getMysqlXtraBackupParameters() != null) {
                giStatus = goldenImageService.forceStopMysqlXtrabackupProcess(configuration);
            } else if (configuration.getMysqlRdsParameters() != null) {
                // Passing true selects the forced variant of the MySQL RDS stop that the plain
                // stop endpoint calls with false.
                giStatus = goldenImageService.stopMysqlRdsGi(configuration, true);
            } else if (configuration.getPgNativeBackupParameters() != null) {
                giStatus = goldenImageService.stopPgNativeGi(configuration, true);
            } else {
                // Any configuration with none of the three parameter blocks is treated as an RMAN
                // dump, so this is the fallback.
                giStatus = goldenImageService.forceStopRmanDump(configuration);
            }
            // As in the plain stop endpoint, a null result becomes a 200 with status ABSENT.
            if (null == giStatus) {
                giStatus = new GIStatus().setStatus(Status.ABSENT);
            }
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                    ExceptionUtils.getStackTrace(e))).build();
        }
        return Response.ok(giStatus).build();
    }

    // Mounts the shared GI folder described by the MountConfiguration and returns the GIStatus
    // that the service produces.
    @POST
    @Path("mount")
    @ApiOperation("Mounts the shared GI\u2019s folder")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
                    @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
                    @ApiResponse(code = 401, message = "Request could not be authenticated")})
    public Response mountGIFolder(@Auth @ApiParam(hidden = true) Principal user,
                                    @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                                    @HeaderParam("Authorization")
                                    @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                    @Valid MountConfiguration mountConfiguration) {
        GIStatus mountStatus;
        try {
            // There is no null-to-ABSENT substitution here. If the service returns null,
            // Response.ok(null) sends a 200 with no entity.
            mountStatus = goldenImageService.mountGIFolder(mountConfiguration);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                    ExceptionUtils.getStackTrace(e))).build();
        }
        return Response.ok(mountStatus).build();
    }

    // Asks the service whether a GI folder is mounted, using the same MountConfiguration body as
    // mount and unmount. Even though it only reads state, it is a POST so that it can take a
    // request body.
    @POST
    @Path("isGiMounted")
    @ApiOperation("Checks GI's mount status")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    public Response isGiMountedCheck(@Auth @ApiParam(hidden = true) Principal user,
                                  @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                                  @HeaderParam("Authorization")
                                  @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                  @Valid MountConfiguration mountConfiguration) {
        GIStatus mountStatus;
        try {
            // The GIStatus from the service is returned as is, so the mounted or not-mounted
            // answer is inside that object, not in the HTTP code.
            mountStatus = goldenImageService.isGiMountedCheck(mountConfiguration);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                    ExceptionUtils.getStackTrace(e))).build();
        }
        return Response.ok(mountStatus).build();
    }

    // Unmounts the shared folder through unmountVolumeFolder and returns the resulting GIStatus.
    @POST
    @Path("unmount")
    @ApiOperation("Unmounts the shared GI\u2019s folder")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    public Response unmountGIFolder(@Auth @ApiParam(hidden = true) Principal user,
                                  @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                                  @HeaderParam("Authorization")
                                  @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                  @Valid MountConfiguration mountConfiguration) {
        GIStatus unmountStatus;
        try {
            // As with mount, a null status would become a bodiless 200.
            unmountStatus = goldenImageService.unmountVolumeFolder(mountConfiguration);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                    ExceptionUtils.getStackTrace(e))).build();
        }
        return Response.ok(unmountStatus).build();
    }

    // Stops the MSSQL database described by the body. The service call returns nothing, so success
    // is an empty 200.
    @POST
    @Path("mssql/stop")
    @ApiOperation("Stops Mssql database")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    public Response stopMsSql(@Auth @ApiParam(hidden = true) Principal user,
                              @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                              @HeaderParam("Authorization")
                              @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                              @Valid MssqlStopDbConfiguration mssqlStopDbConfiguration) {
        try {
            // A failure can only come back as an exception, which turns into 400.
            goldenImageService.stopMsSql(mssqlStopDbConfiguration);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                    ExceptionUtils.getStackTrace(e))).build();
        }
        return Response.ok().build();
    }



    // Restarts the MSSQL database. The request type is the same one used by mssql/start.
    @POST
    @Path("mssql/restart")
    @ApiOperation("Re-start Mssql database")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    public Response restartMsSql(@Auth @ApiParam(hidden = true) Principal user,
                              @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                              @HeaderParam("Authorization")
                              @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                              @Valid MssqlRestartDbConfiguration mssqlRestartDbConfiguration) {
        try {
            // This is void like stopMsSql, so the client gets only the status code.
            goldenImageService.restartMsSql(mssqlRestartDbConfiguration);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                    ExceptionUtils.getStackTrace(e))).build();
        }
        return Response.ok().build();
    }



    // Brings the database online after a snapshot rollback. It takes the same
    // MssqlRestartDbConfiguration as the restart endpoint but calls startMsSqlDatabase instead.
    @POST
    @Path("mssql/start")
    @ApiOperation("Brings MSSQL Live GI database online after snapshot rollback")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
                    @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
                    @ApiResponse(code = 401, message = "Request could not be authenticated")})
    public Response startMsSqlDatabase(@Auth @ApiParam(hidden = true) Principal user,
                                       @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                                       @HeaderParam("Authorization")
                                       @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                       @Valid MssqlRestartDbConfiguration mssqlRestartDbConfiguration) {
        try {
            // Exceptions from bringing the database online become 400, and otherwise an empty 200
            // follows.
            goldenImageService.startMsSqlDatabase(mssqlRestartDbConfiguration);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                    ExceptionUtils.getStackTrace(e))).build();
        }
        return Response.ok().build();
    }

    // Stops the Oracle RDS GI. The status that ends up on the configuration after the call is
    // returned as the body.
    @POST
    @Path("oracle/rds/stop")
    @ApiOperation("Stops the Oracle RDS GI database and unmounts ZFS and S3FS disks")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    public Response stopRdsOracleGi(@Auth @ApiParam(hidden = true) Principal user,
                             @ApiParam(value = "Authorization header with the Bearer authentication scheme.",
                                     required = true)
                             @HeaderParam("Authorization")
                             @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                             @Valid Configuration configuration) {
        try {
            // AWS settings are validated before the status is reset or the service is touched.
            configuration.validateAws();
            // A fresh GIStatus replaces whatever status the request body carried. The response
            // therefore reports what is set on the configuration from this point on, never a
            // status sent by the client.
            configuration.setGiStatus(new GIStatus());
            // The result of the service is not captured. The body comes from the configuration
            // object, which the service receives and may update.
            goldenImageService.stopRdsOracleGi(configuration);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                    ExceptionUtils.getStackTrace(e))).build();
        }
        // The status is read only on success. After a failure the client gets the error body and
        // this GIStatus is discarded.
        return Response.ok(configuration.getGiStatus()).build();
    }

    // Starts the initial load or incremental refresh for MySQL. The volume type together with its
    // matching parameter block selects either XtraBackup or RDS/Aurora.
    @ApiOperation("Starts the MySql Initial Load or Incremental Refresh using XtraBackup")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    @Path("mysql/refresh")
    @POST
    public Response mysqlGiInitialLoad(@Auth @ApiParam(hidden = true) Principal user,
                                   @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                                   @HeaderParam("Authorization")
                                   @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                   @Valid Configuration configuration) {
        GIID id;

        try {
            // Normalisation runs before the volume type is read, so the comparisons below see
            // normalised values.
            configuration.normaliseData();
            // The volume type is compared as a String with the enum constant's name, and the
            // parameter block must also be present. For example, volumeType MYSQL_GI_XTRA_BACKUP
            // with null XtraBackup parameters falls through to the error branch. getVolumeType()
            // is dereferenced directly, so a null type throws NullPointerException, which also
            // ends as 400.
            if (configuration.getVolumeType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.name()) &&
                    configuration.getMysqlXtraBackupParameters() != null) {
                id = goldenImageService.startMySqlXtraBackupGiCreationOrUpdate(configuration);
            } else if (configuration.getVolumeType().equals(VolumeType.RDS_MYSQL_GI.name()) &&
                    configuration.getMysqlRdsParameters() != null){
                id = goldenImageService.startMySqlRdsAuroraGiCreationOrUpdate(configuration);
            } else {
                // Any other combination becomes an AgentException naming the received volume type.
                // The catch below returns that as a 400.
                throw new AgentException("Unsupported volume type: " + configuration.getVolumeType());
            }
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            ExceptionUtils.getStackTrace(e))).build();
        }
        return Response.ok(id).build();
    }


    // Starts a PostgreSQL native backup or incremental refresh. The only accepted case is volume
    // type PG_GI_NATIVE_BACKUP with its parameters present.
    @ApiOperation("Starts the PostgreSQL Native Backup or Incremental Refresh")
    @ApiResponses({@ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")})
    @Path("postgres/refresh")
    @POST
    public Response postgresNativeBackupOrIncrementalRefresh(@Auth @ApiParam(hidden = true) Principal user,
                                       @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                                       @HeaderParam("Authorization")
                                       @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                       @Valid Configuration configuration) {
        GIID id;

        try {
            // Normalising happens first, so the volume type check runs against the normalised
            // configuration.
            configuration.normaliseData();
            // Both conditions must hold. A correct type with null PostgreSQL parameters is
            // rejected the same way as a wrong type.
            if (configuration.getVolumeType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name()) &&
                    configuration.getPgNativeBackupParameters() != null) {
                id = goldenImageService.startPostgresNativeBackupCreationOrUpdate(configuration);
            } else {
                // The AgentException carries the received type in its message and is returned to
                // the client as a 400 stack trace.
                throw new AgentException("Unsupported volume type: " + configuration.getVolumeType());
            }
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            ExceptionUtils.getStackTrace(e))).build();
        }
        // On success the GIID of the started backup or refresh is returned for later status
        // polling.
        return Response.ok(id).build();
    }
}
