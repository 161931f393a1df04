/*
 * Reports version information under the general path. One endpoint returns a map of artifact
 * version, build number and API version; another returns the operating system's name, version and
 * architecture. The version map is built once in the constructor from build properties and
 * configuration, and the same immutable instance is returned on every call, with no authentication
 * required. The OS endpoint takes an @Auth principal, so only authenticated callers reach it.
 */
package com.valnetra.gi_agent.resources;

import com.valnetra.gi_agent.GeneratorAppConfiguration;
import com.valnetra.gi_agent.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.ImmutableMap;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("general")
@Produces(MediaType.APPLICATION_JSON)
@Api(tags = "Version")
@SwaggerDefinition(tags = {
        @Tag(name = "Version", description = "Returns version information.")
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionResource {
    private final static Logger logger = LoggerFactory.getLogger(VersionResource.class);

    private static final String BUILD_VERSION = "buildNumber";
    private static final String API_VERSION = "apiVersion";
    private static final String ARTIFACT_VERSION = "artifactVersion";
    // Built once in the constructor as an ImmutableMap, so callers receiving it from
    // getServiceVersion cannot change what later callers see.
    private final Map<String, String> versionInfo;

    @Inject
    public VersionResource(GeneratorAppConfiguration configuration) {
        String artifactVersion = null;
        String buildNumber = null;
        // Both properties are read inside one try. An IOException while reading the first leaves
        // both null, and both then fall back below.
        try {
            artifactVersion = Utils.getBuildProperty("artifact.version");
            buildNumber = Utils.getBuildProperty("buildNumber");
        } catch (IOException e) {
            logger.error("Error during building app version", e);
        }
        // These fallbacks matter because ImmutableMap.of throws on null values, so a missing build
        // property would otherwise make construction fail. The apiVersion taken from configuration
        // gets no such fallback and must be non-null.
        if (artifactVersion == null) artifactVersion = "UNDEFINED";
        if (buildNumber == null) buildNumber = "UNDEFINED";

        // The resulting JSON keys are artifactVersion, buildNumber and apiVersion. BUILD_VERSION
        // holds "buildNumber", the same string used as the property name read above.
        versionInfo = ImmutableMap.of(ARTIFACT_VERSION, artifactVersion,BUILD_VERSION, buildNumber,
                API_VERSION, configuration.getAppConfiguration().getApiVersion());
    }

    @GET
    @Path("version")
    @ApiOperation("Returns the current version of agent")
    public Map<String, String> getServiceVersion() {
        // There is no @Auth parameter here, so this endpoint answers without a token.
        return versionInfo;
    }

    @GET
    @Path("os")
    @ApiOperation("Returns the current version of Operation System")
    public Map<String, String> getOSVersion(@Auth @ApiParam(hidden = true) Principal user,
                                            @ApiParam(value = "Authorization header with the Bearer authentication scheme.",
                                                            required = true) @HeaderParam(HttpHeaders.AUTHORIZATION)
                                                    @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token) {
        logger.debug("getOSVersion {}", "test log");

        // SystemUtils takes these values from the JVM's os.name, os.version and os.arch system
        // properties. They reflect the JVM's view of the host rather than a fresh query of the OS
        // on each call.
        return ImmutableMap.of(
                "OS_NAME", SystemUtils.OS_NAME,
                "OS_VERSION", SystemUtils.OS_VERSION,
                "OS_ARCH", SystemUtils.OS_ARCH
        );
    }
}
