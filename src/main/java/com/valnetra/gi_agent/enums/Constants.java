package com.valnetra.gi_agent.enums;

import com.valnetra.gi_agent.model.MssqlConfiguration;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class Constants {

    /**
     * The dotted numeric version in a line such as "8.0.36-log" or "10.11.6-MariaDB-0+deb12u1";
     * group 1 holds the numbers only.
     */
    public static final Pattern ABSTRACT_VERSION_WITH_SUFFIX_PATTERN = Pattern.compile("(\\d+\\.\\d+\\.\\d+)(\\S*)");

    private static final String DEFAULT_MSSQL_INSTANCE = "MSSQLSERVER";
    private static final String LOCAL_HOST = "localhost";

    private Constants() {
    }

    /**
     * The SQL Server "host\instance" name of a local instance; the default instance (blank or
     * MSSQLSERVER) is the host alone.
     */
    public static String getFullInstanceName(String instanceName) {
        if (StringUtils.isBlank(instanceName) || DEFAULT_MSSQL_INSTANCE.equalsIgnoreCase(instanceName)) {
            return LOCAL_HOST;
        }
        return LOCAL_HOST + "\\" + instanceName;
    }

    public static String getFullInstanceName(MssqlConfiguration configuration) {
        return getFullInstanceName(configuration.getMountConfiguration().getInstanceName());
    }
}
