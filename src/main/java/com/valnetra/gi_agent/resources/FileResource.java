/*
 * Streams a zip archive of logs back to the caller at v1/files/zipLogs. The single GET endpoint
 * parses the date query parameter and passes the resulting LocalDate to FileService. It returns
 * the InputStream the service produces, which JAX-RS writes out as the octet-stream response body.
 * Every failure, from a malformed date to an error inside the service, is logged with its stack
 * trace and turned into a 400.
 */
package com.valnetra.gi_agent.resources;

import com.valnetra.gi_agent.services.FileService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/files")
@Api(tags = "File")
@SwaggerDefinition(tags = {
        @Tag(name = "File", description = "File download operations")
})
@Produces(MediaType.APPLICATION_OCTET_STREAM)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileResource {

    private static final Logger logger = LoggerFactory.getLogger(FileResource.class);

    private final FileService fileService;

    @Inject
    public FileResource(FileService fileService) {
        this.fileService = fileService;
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    @GET
    @Path("/zipLogs")
    @ApiOperation("Returns zip file with logs")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = InputStream.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")})
    public InputStream zipLogs(@ApiParam(value = "Authorization header with the Bearer authentication scheme.",
                                                   required = true) @HeaderParam(HttpHeaders.AUTHORIZATION)
                                         @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                               @QueryParam("date") String dateString) {
        try {
            // The pattern needs a four-digit year, a two-digit month and a two-digit day joined by
            // hyphens. A single-digit month or day, or slashes instead of hyphens, fails to parse.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            // An absent date parameter arrives as null, and LocalDate.parse rejects null text. A
            // request without the parameter therefore ends in the 400 branch just like a malformed
            // one.
            LocalDate fromDate = LocalDate.parse(dateString, formatter);
            // JAX-RS reads this stream when it writes the response body after the method returns.
            return fileService.zipLogs(fromDate);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // The method's return type is InputStream and cannot carry an error entity. Throwing
            // BadRequestException lets JAX-RS produce the 400, with the original exception kept as
            // the cause.
            throw new BadRequestException(e.getMessage(), e);
        }
    }
}
