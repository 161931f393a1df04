/*
 * Exposes the agent's database operations as authenticated JSON endpoints under v1/db. Each
 * handler is a thin adapter: it takes the request body, hands it to DatabaseService or
 * ProcessService, and wraps the result in a small response object or returns it as is. The
 * handlers share no state beyond the two injected services, so each request stands alone. Failures
 * come back in three styles: most handlers catch every exception and return 400 with the full
 * stack trace, a few return only the exception message, and the backup and live-database handlers
 * build the 400 body from a GIStatus's details.
 */
package com.valnetra.gi_agent.resources;

import com.valnetra.gi_agent.acc_dbutils.DataSourceRecord;
import com.valnetra.gi_agent.model.DatabaseConfiguration;
import com.valnetra.gi_agent.model.MysqlRdsIntermediateParameters;
import com.valnetra.gi_agent.model.MysqlXtraBackupParameters;
import com.valnetra.gi_agent.model.OraclePdbRequest;
import com.valnetra.gi_agent.model.ValidationDatabaseRequest;
import com.valnetra.gi_agent.model.db.DbDefinition;
import com.valnetra.gi_agent.model.representation.ActivateLiveDBRequest;
import com.valnetra.gi_agent.model.representation.BlockChangeTrackingResponse;
import com.valnetra.gi_agent.model.representation.CheckDBConnectivityRequest;
import com.valnetra.gi_agent.model.representation.DbBackupRequest;
import com.valnetra.gi_agent.model.representation.DbEditionResponse;
import com.valnetra.gi_agent.model.representation.DbSizeResponse;
import com.valnetra.gi_agent.model.representation.DbTimestampResponse;
import com.valnetra.gi_agent.model.representation.DbVersionRequest;
import com.valnetra.gi_agent.model.representation.DbVersionResponse;
import com.valnetra.gi_agent.model.representation.ErrorRepresentation;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.model.representation.MssqlBackupFolderDatabaseListRequest;
import com.valnetra.gi_agent.model.representation.MysqlRdsConnectivityParameters;
import com.valnetra.gi_agent.model.representation.OraclePdb;
import com.valnetra.gi_agent.model.representation.SourceDatabase;
import com.valnetra.gi_agent.model.representation.Status;
import com.valnetra.gi_agent.model.representation.TestDbConnectionResponse;
import com.valnetra.gi_agent.services.DatabaseService;
import com.valnetra.gi_agent.services.ProcessService;
import com.valnetra.gi_agent.utils.Utils;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/db")
@Api(tags = "Databases")
@SwaggerDefinition(
        tags = {
                @Tag(name = "Databases", description = "Operations about Databases")
        }
)
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces("application/json")
public class DatabaseResource {

    private static final Logger logger =
            LoggerFactory.getLogger(DatabaseResource.class);

    // Used for host-process work: discovering database processes, activating a live database,
    // reading the edition and running the script-based MSSQL connectivity check.
    private final ProcessService processService;
    // Used for everything that talks to a database through connection details: size, metadata,
    // timestamps, versions, backup mode, RMAN validation, PDB names and live stop/start.
    private final DatabaseService databaseService;

    // Both services are supplied by the dependency-injection container; the resource never builds
    // them itself, so tests can pass substitutes through this constructor.
    @Inject
    public DatabaseResource(ProcessService processService, DatabaseService databaseService) {
        this.processService = processService;
        this.databaseService = databaseService;
    }

    @GET
    @ApiOperation(value = "Returns list of installed Databases", notes = "Returns a list of all Database processes were found on host")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("dbList")
    public Response getAllDatabaseProcesses(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token) {
        // Only handler besides mssql/instances with no try block, so an exception from process
        // discovery leaves the method and is handled by the framework's exception mapping, not
        // turned into the 400 ErrorRepresentation used elsewhere.
        return Response.ok().entity(processService.getAllDatabaseProcesses()).build();
    }


    @POST
    @ApiOperation(value = "Provides database size", notes = "Returns a db size in bytes of Database by provided connection info")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("dbSize")
    public Response getDbSize(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid SourceDatabase sourceDatabase) {
        try {
            // The service result goes straight into DbSizeResponse; any failure, including bad
            // connection details, is reported as 400 rather than 5xx.
            return Response.ok().entity(new DbSizeResponse(databaseService.getDbSize(sourceDatabase))).build();
        } catch (Exception e) {
            // The error body carries the complete stack trace text from
            // ExceptionUtils.getStackTrace, not just the message, so callers see the whole cause
            // chain.
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
        }
    }

    @POST
    @ApiOperation(value = "Provides database metadata", notes = "Returns a db metadata by provided connection info")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("dbMetadata")
    public Response getDbMetadata(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid DataSourceRecord dataSourceRecord) {
        try {
            // Unlike dbSize, the list of DbDefinition is returned unwrapped and serializes as a
            // JSON array.
            List<DbDefinition> dbMetadata = databaseService.getDbMetadata(dataSourceRecord);
            return Response.ok().entity(dbMetadata).build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
        }
    }

    @POST
    @ApiOperation(value = "Returns database timestamp")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("dbTimestamp")
    public Response getDbTimestamp(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid SourceDatabase sourceDatabase) {
        try {
            // The timestamp is sent as its toString form, so its format depends on the type the
            // service returns; a null result throws NullPointerException here and becomes a 400.
            return Response.ok().entity(new DbTimestampResponse(databaseService.getDbTimestamp(sourceDatabase).toString())).build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
        }
    }

    @POST
    @ApiOperation(value = "Returns block Change Tracking state of database", notes = "Returns a database size in bytes by provided connection info")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("blockChangeTracking/state")
    public Response getBlockChangeTrackingState(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid SourceDatabase sourceDatabase) {
        try {
            return Response.ok().entity(new BlockChangeTrackingResponse(databaseService.getBlockChangeTrackingState(sourceDatabase))).build();
        } catch (Exception e) {
            // This handler reports only e.getMessage(), which Java leaves null for exceptions
            // created without a message, so the error text can be empty.
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }

    @POST
    @ApiOperation(value = "Checks the connectivity with specific database")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("testDbConnection")
    public Response testConnection(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid DatabaseConfiguration databaseConfiguration) {
        try {
            // Validation of the SID/service fields runs first, so a malformed configuration fails
            // with 400 before any connection is attempted.
            databaseConfiguration.validateSidAndService();
            // The connection test and the version query are two separate service calls; the
            // version is read only if testConnection returned without throwing.
            databaseService.testConnection(databaseConfiguration);
            // A successful test answers with the version string from queryOracleVersion wrapped in
            // TestDbConnectionResponse, not with a bare OK.
            return Response.ok()
                    .entity(new TestDbConnectionResponse(databaseService.queryOracleVersion(databaseConfiguration))).build();

        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
        }
    }

    @POST
    @ApiOperation(value = "Checks the database connectivity for Postgres, Oracle, MsSQL vendors")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("pingDb")
    public Response pingDb(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid DatabaseConfiguration databaseConfiguration) {
        try {
            // Ping parameters are checked on their own terms, not with validateSidAndService, so a
            // configuration accepted here may still be rejected by testDbConnection.
            databaseConfiguration.validatePingParameters();
            // Whatever isDbAlive returns becomes the body unwrapped. Only an exception produces
            // 400, so callers must read the body to learn the ping result.
            return Response.ok(databaseService.isDbAlive(databaseConfiguration)).build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
        }
    }

    @POST
    @ApiOperation(value = "Runs \"alter database begin backup\" (as sysdba) ")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("beginBackup")
    public Response beginBackup(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid DbBackupRequest dbBackupRequest) {
        // A fresh status marked IN_PROGRESS with the current time is created for this request and
        // handed to the service, which can update it while it works.
        GIStatus status = new GIStatus().setStatus(Status.IN_PROGRESS).setCreation(new Date());

        try {
            // The service's return value is ignored; success is judged only by whether it throws.
            databaseService.beginBackup(dbBackupRequest, status);
        } catch (Exception e) {
            // On failure the exception itself is dropped. The 400 text is whatever details the
            // status holds after updateDetails is applied with the request, so the service must
            // record its error in the status for callers to see it.
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), status.updateDetails(dbBackupRequest).getDetails())).build();
        }
        // updateDetails returns the status object, so the same GIStatus, enriched from the
        // request, becomes the 200 body.
        return Response.ok(status.updateDetails(dbBackupRequest)).build();
    }

    @POST
    @ApiOperation(value = "Runs \"alter database end backup\" (as sysdba)")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("endBackup")
    public Response endBackup(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid DbBackupRequest dbBackupRequest) {
        // Mirrors beginBackup exactly: a new IN_PROGRESS status is filled in by the service, and
        // the error or success body comes from that status rather than from the exception.
        GIStatus status = new GIStatus().setStatus(Status.IN_PROGRESS).setCreation(new Date());

        try {
            databaseService.endBackup(dbBackupRequest, status);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), status.updateDetails(dbBackupRequest).getDetails())).build();
        }
        return Response.ok(status.updateDetails(dbBackupRequest)).build();


    }

    @POST
    @ApiOperation(value = "Returns database version")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("version")
    public Response getDbHomeVersion(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid DbVersionRequest dbVersionRequest) {
        try {
            // The version string from the service is wrapped in DbVersionResponse;
            // Response.ok(entity) is the same as ok().entity(entity).
            return Response.ok(new DbVersionResponse(databaseService.getDbVersion(dbVersionRequest)))
                    .build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
        }
    }

    @POST
    @ApiOperation(value = "Activates Live database")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("activateLiveDB")
    public Response activateLiveDb(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid ActivateLiveDBRequest activateLiveDBRequest) {
        try {
            // Starts empty and is passed to activateLiveDB, which appends its log lines to it in
            // place; those lines end up in the response.
            List<String> logs = new ArrayList<>();
            // Activation must finish before the version query, because the version is read from
            // the database this call brought up. If activation throws, no version is read and the
            // collected logs are discarded with the 400.
            processService.activateLiveDB(activateLiveDBRequest, logs);
            // The request converts itself into a DbVersionRequest, so the version is queried with
            // the same connection details used for activation.
            String dbVersion = databaseService.getDbVersion(activateLiveDBRequest.toDbVersionRequest());
            // Each log line is run through Utils.replaceSensitiveData together with the request
            // before it leaves the agent, producing a new list. A failure in the version query
            // also skips this step and the logs are lost.
            logs = logs.stream().map(e -> Utils.replaceSensitiveData(e, activateLiveDBRequest)).collect(Collectors.toList());
            return Response.ok(new DbVersionResponse(dbVersion, logs)).build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
        }
    }

    @POST
    @ApiOperation(value = "Checks database connectivity by provided properties")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("checkDBConnectivity")
    public Response checkDBConnectivity(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid CheckDBConnectivityRequest checkDBConnectivityRequest) {
        try {
            // The branches are tried in a fixed order and only the first match runs. XtraBackup
            // parameters win over RDS intermediate parameters, and the two MSSQL branches are
            // reached only when both MySQL parameter sets are null.
            if (checkDBConnectivityRequest.getMysqlXtraBackupParameters() != null) {
                // The returned version is discarded; the call serves purely as a connectivity
                // probe that throws on failure.
                databaseService.getMysqlXtraBackupDbVersion(checkDBConnectivityRequest.getMysqlXtraBackupParameters());
            } else if (checkDBConnectivityRequest.getMysqlRdsIntermediateParameters() != null) {
                // RDS intermediate parameters are copied field by field into a new
                // MysqlXtraBackupParameters so the same version probe can be reused. Note the
                // renames: dbPassword goes into password and shellBinariesPath into
                // pxbBinariesPath.
                MysqlRdsIntermediateParameters mysqlRdsIntermediateParameters = checkDBConnectivityRequest.getMysqlRdsIntermediateParameters();
                MysqlXtraBackupParameters mysqlXtraBackupParameters = new MysqlXtraBackupParameters();
                mysqlXtraBackupParameters.setDbUser(mysqlRdsIntermediateParameters.getDbUser());
                mysqlXtraBackupParameters.setOsUser(mysqlRdsIntermediateParameters.getOsUser());
                mysqlXtraBackupParameters.setPassword(mysqlRdsIntermediateParameters.getDbPassword());
                mysqlXtraBackupParameters.setHost(mysqlRdsIntermediateParameters.getHost());
                mysqlXtraBackupParameters.setPort(mysqlRdsIntermediateParameters.getPort());
                mysqlXtraBackupParameters.setMysqlBinariesPath(mysqlRdsIntermediateParameters.getMysqlBinariesPath());
                mysqlXtraBackupParameters.setPxbBinariesPath(mysqlRdsIntermediateParameters.getShellBinariesPath());
                databaseService.getMysqlXtraBackupDbVersion(mysqlXtraBackupParameters);
            } else if (checkDBConnectivityRequest.getMssqlAzureParameters() == null) {
                processService.checkMsDbConnectivityUsingScript(checkDBConnectivityRequest.getMsSqlVariables().getDbName(), checkDBConnectivityRequest.getMsSqlVariables().getInstanceName(), null);
            } else {
                // When Azure parameters are present, connectivity is probed by reading the version
                // through sqlcmd for the named instance, again ignoring the result.
                databaseService.getMsDbVersionUsingSqlcmd(checkDBConnectivityRequest.getMsSqlVariables().getInstanceName(), checkDBConnectivityRequest.getMssqlAzureParameters());
            }
            // Success carries no body; a 200 means only that the chosen probe returned without
            // throwing.
            return Response.ok().build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
        }
    }

    @POST
    @ApiOperation(value = "Checks database connectivity to RDS Mysql by provided properties")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("checkRdsMysqlDBConnectivity")
    public Response checkRdsMysqlDBConnectivity(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid MysqlRdsConnectivityParameters connectivityParameters) {
        try {

            // A dedicated RDS MySQL check; unlike the RDS branch of checkDBConnectivity, the
            // parameters are passed through without conversion.
            databaseService.checkRdsMysqlDbConnection(connectivityParameters);
            return Response.ok().build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
        }
    }

    @POST
    @ApiOperation(value = "Returns database edition")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("dbEdition")
    public Response getDbEdition(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid DatabaseConfiguration databaseConfiguration) {
        try {
            // The edition is read through ProcessService using the database-variables form of the
            // configuration, not through a JDBC-style service call.
            String edition = processService.getDbEdition(databaseConfiguration.toDatabaseVariables());
            return Response.ok().entity(new DbEditionResponse(edition)).build();
        } catch (Exception e) {
            // As with blockChangeTracking, only the exception message is returned, which may be
            // null.
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }

    @GET
    @ApiOperation(value = "Returns list of Mssql database instances", notes = "Returns a list of all Mssql database instances")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("mssql/instances")
    public Response getAllMsSqlInstances(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token) {
        try {
            // No try block, unlike the other handlers: an exception from listing instances escapes
            // the method instead of becoming the 400 ErrorRepresentation.
            return Response.ok().entity(databaseService.getMsSqlInstances()).build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
        }
    }

    @POST
    @ApiOperation(value = "Returns list of Mssql databases from backup folder")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("mssql/backup_folder_list")
    public Response mssqlBackupFolderDatabaseList(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid MssqlBackupFolderDatabaseListRequest request) {
        try {
            // The service result is returned as the entity without a wrapper, so its JSON shape is
            // whatever that result serializes to.
            return Response.ok().entity(databaseService.mssqlBackupFolderDatabaseList(request)).build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
        }
    }

    @POST
    @ApiOperation(value = "Runs RMAN validation for database", notes = "Returns OK if the validation's past well")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("rmanValidation")
    public Response rmanValidation(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid ValidationDatabaseRequest request) throws RuntimeException {
        try {
            // The service returns a version string after validation, and it is reported in the
            // same DbVersionResponse shape as the version endpoint.
            String version = databaseService.rmanValidation(request);
            return Response.ok(new DbVersionResponse(version)).build();
        } catch (Exception e) {
            // Every exception is caught here, so the declared RuntimeException never actually
            // leaves the method; the client gets 400 with just the message.
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }

    @POST
    @ApiOperation(value = "Retrieves Oracle pluggable database names", notes = "Returns OK if the validation's past well")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("oracle/pdb/names")
    public Response oraclePdbNames(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid OraclePdbRequest request) throws RuntimeException {
        try {
            // A Set is returned as the body and serializes as a JSON array. Element order follows
            // the set's iteration order, and duplicates have already been collapsed by OraclePdb
            // equality.
            Set<OraclePdb> response = databaseService.getOraclePdbNames(request);
            return Response.ok(response).build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }

    @POST
    @ApiOperation(value = "Shuts down Oracle Live GI database before snapshot rollback")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("oracle/live/shutdown")
    public Response shutdownOracleLiveGi(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull DbBackupRequest dbBackupRequest) {
        // The service reports failure through the returned status, not by throwing. There is no
        // try block, so any exception it does throw escapes to the framework's exception handling.
        GIStatus status = databaseService.shutdownOracleLiveGi(dbBackupRequest);
        // Only Status.ERROR maps to 400; any other status value, including IN_PROGRESS, is
        // returned as 200.
        if (status.getStatus() == Status.ERROR)
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), status.updateDetails(dbBackupRequest).getDetails())).build();
        // Both branches call updateDetails with the request before the status is serialized, so
        // error and success bodies carry the same enrichment.
        return Response.ok(status.updateDetails(dbBackupRequest)).build();
    }

    @POST
    @ApiOperation(value = "Starts Oracle Live GI database after snapshot rollback (with automatic recovery)")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("oracle/live/startup")
    public Response startupOracleLiveGi(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull DbBackupRequest dbBackupRequest) {
        // Same contract as the shutdown handler: the status decides the HTTP code, ERROR gives 400
        // with the status details, and anything else gives 200 with the whole status.
        GIStatus status = databaseService.startupOracleLiveGi(dbBackupRequest);
        if (status.getStatus() == Status.ERROR)
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), status.updateDetails(dbBackupRequest).getDetails())).build();
        return Response.ok(status.updateDetails(dbBackupRequest)).build();
    }

    @POST
    @ApiOperation(value = "Stops PostgreSQL Live GI database before snapshot rollback, returns data directory")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("postgres/live/stop")
    public Response stopPostgresLiveGi(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull DbBackupRequest dbBackupRequest) {
        // Same status-driven handling as the Oracle live endpoints; any data directory the service
        // reports reaches the caller only through the returned status.
        GIStatus status = databaseService.stopPostgresLiveGi(dbBackupRequest);
        if (status.getStatus() == Status.ERROR)
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), status.updateDetails(dbBackupRequest).getDetails())).build();
        return Response.ok(status.updateDetails(dbBackupRequest)).build();
    }

    @POST
    @ApiOperation(value = "Starts PostgreSQL Live GI database after snapshot rollback")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Path("postgres/live/start")
    public Response startPostgresLiveGi(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull DbBackupRequest dbBackupRequest) {
        // Uses the same status-to-response mapping as the stop handler, so ERROR alone produces
        // 400 and exceptions are not caught here.
        GIStatus status = databaseService.startPostgresLiveGi(dbBackupRequest);
        if (status.getStatus() == Status.ERROR)
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), status.updateDetails(dbBackupRequest).getDetails())).build();
        return Response.ok(status.updateDetails(dbBackupRequest)).build();
    }
}
