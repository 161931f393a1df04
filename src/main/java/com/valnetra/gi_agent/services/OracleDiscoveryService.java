/*
 * Finds running Oracle database instances on a Unix-like host by running shell pipelines and
 * parsing their text output. discoverOracleDb takes each pmon process ID and reads ORACLE_HOME and
 * ORACLE_SID from that process's environment. It then finds the listener process whose command
 * line contains the home, and picks a port from the listener's TCP endpoints. Every helper throws
 * AgentException when processService reports error lines in the command output. Candidates that
 * fail a check are logged and skipped, so the result holds only complete entries.
 */
package com.valnetra.gi_agent.services;

import static com.valnetra.gi_agent.utils.CommandLineExecutor.executeCommandLine;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNumeric;

import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.db.discovery.OracleDiscovery;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleDiscoveryService {
    private static final Logger logger = LoggerFactory.getLogger(OracleDiscoveryService.class);

    /**
     * Each line of output from this command is a process ID; the other command templates take an
     * ID, path or home through String.format.
     */
    private static final String ORA_PMON_PROCESS_IDS_COMMAND = "ps -ef | grep pmon | grep -v grep | awk '{print $2}'";
    private static final String ORACLE_HOME_COMMAND = "strings /proc/%s/environ | egrep 'ORACLE_HOME'";
    private static final String ORACLE_SID_COMMAND = "strings /proc/%s/environ | egrep 'ORACLE_SID'";
    private static final String LISTENER_PROCESS_ID_COMMAND = "ps -ef |grep tns | grep -v grep | grep %s | awk '{print $2}'";
    private static final String LISTENER_ENDPOINT_ID_COMMAND = "netstat -ltnp | grep %s | grep -v \"127.0.0.1\" | grep -v grep | awk '{print $4}'";
    private static final String ORACLE_OWNER_COMMAND = "ls -ltrd %s |  awk '{print $3}'";
    /**
     * SIDs must be 1 to 8 ASCII letters or digits; anything else, including leftover text from the
     * environ grep, is rejected.
     */
    private static final Pattern ORACLE_SID_PATTERN = Pattern.compile("^[A-Za-z0-9]{1,8}$");

    /**
     * Ports listed here are never chosen as the database port, even when the listener is bound to
     * them.
     */
    private final Set<String> notDbPorts = Sets.newHashSet("5500");
    private final ProcessService processService;

    @Inject
    public OracleDiscoveryService(ProcessService processService) {
        this.processService = processService;

        logger.debug("{} created", getClass().getSimpleName());
    }

    public Set<OracleDiscovery> discoverOracleDb() {
        Set<OracleDiscovery> instances = new HashSet<>();

        // Blank entries can appear here (for example, when the command prints nothing), so the
        // loop checks each one before using it.
        String[] pmonProcessIds = getPmonProcessIds();
        for (String pmonProcessId : pmonProcessIds) {
            if (isNotBlank(pmonProcessId)) {
                String oracleHome = getOracleHome(pmonProcessId);
                if (!isOracleHomeValid(oracleHome)) {
                    logger.warn("Invalid Oracle home {}", oracleHome);
                    continue;
                }

                String oracleSid = getOracleSid(pmonProcessId);
                if (!isOracleSidValid(oracleSid)) {
                    logger.warn("Invalid Oracle SID {}", oracleSid);
                    continue;
                }

                // The listener is matched by its command line containing the Oracle home path, so
                // the home must be checked before this step.
                String listenerProcessId = getListenerProcessId(oracleHome);
                if (isBlank(listenerProcessId)) {
                    logger.warn("Listener process ID is blank for oracle home {}", oracleHome);
                    continue;
                }

                String[] availableEndpoints = getAvailableListenerEndpoints(listenerProcessId);

                String oracleOwner = getOracleHomeOwner(oracleHome);
                String dbPort = getDbPort(availableEndpoints);

                // When getDbPort finds no usable endpoint it returns null, and isNumeric(null) is
                // false, so such an instance is skipped as well.
                if (!isNumeric(dbPort)) {
                    logger.warn("Defined port {} is not numeric", dbPort);
                    continue;
                }

                instances.add(new OracleDiscovery(oracleHome, oracleSid, oracleOwner, isBlank(dbPort) ? null : Integer.valueOf(dbPort)));
            } else {
                logger.warn("Detected empty pmon process id");
            }
        }

        logger.debug("Found launched oracle instances {}", instances);

        return instances;
    }

    private String[] getPmonProcessIds() {
        String pmonsOutput = executeCommandLine(ORA_PMON_PROCESS_IDS_COMMAND);
        if (!processService.getPowerShellErrorLines(pmonsOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get pmon process ids drive list:\r\n{0}", pmonsOutput));
        }

        // Splitting on optional CR plus LF accepts both Unix and Windows line endings.
        String[] pmonProcessIds = pmonsOutput.split("\\r?\\n");
        logger.debug("Pmon processIds {}", Arrays.stream(pmonProcessIds).toArray());

        return pmonProcessIds;
    }

    private String getOracleHome(String pmonProcessId) {
        String oracleHomeOutput = executeCommandLine(String.format(ORACLE_HOME_COMMAND, pmonProcessId));
        if (!processService.getPowerShellErrorLines(oracleHomeOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get oracle home:\r\n{0}", oracleHomeOutput));
        }

        // Keeps the text after the first '=', so "ORACLE_HOME=/u01/app/oracle" gives
        // "/u01/app/oracle". With no '=', indexOf returns -1 and the whole output is kept.
        String oracleHome = oracleHomeOutput.substring(oracleHomeOutput.indexOf("=") + 1);
        logger.debug("For PmonProcessId {} got oracle home {}", pmonProcessId, oracleHome);

        return oracleHome.trim();
    }

    private String getOracleSid(String pmonProcessId) {
        String oracleSidOutput = executeCommandLine(String.format(ORACLE_SID_COMMAND, pmonProcessId));
        if (!processService.getPowerShellErrorLines(oracleSidOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get oracle sid:\r\n{0}", oracleSidOutput));
        }

        String oracleSid = oracleSidOutput.substring(oracleSidOutput.indexOf("=") + 1);
        logger.debug("For PmonProcessId {} got oracle sid {}", pmonProcessId, oracleSid);

        return oracleSid.trim();
    }

    private String getListenerProcessId(String oracleHome) {
        // The home is shell-quoted because it comes from process output and is placed inside a
        // grep pattern in the command.
        String listenerProcessIdOutput = executeCommandLine(String.format(LISTENER_PROCESS_ID_COMMAND, shellQuote(oracleHome)));
        if (!processService.getPowerShellErrorLines(listenerProcessIdOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get listener process Id:\r\n{0}", listenerProcessIdOutput));
        }

        logger.debug("For oracle home {} got listener process id {}", oracleHome, listenerProcessIdOutput);
        return listenerProcessIdOutput.trim();
    }

    private String[] getAvailableListenerEndpoints(String listenerProcessId) {
        String endpointsOutput = executeCommandLine(String.format(LISTENER_ENDPOINT_ID_COMMAND, listenerProcessId));
        if (!processService.getPowerShellErrorLines(endpointsOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get available listener endpoints:\r\n{0}", endpointsOutput));
        }

        String[] availableEndpoints = endpointsOutput.split("\\r?\\n");
        logger.debug("For listener process Id {} got listener endpoints {}", listenerProcessId, availableEndpoints);

        return availableEndpoints;
    }

    private String getOracleHomeOwner(String oracleHome) {
        String ownerOutput = executeCommandLine(String.format(ORACLE_OWNER_COMMAND, shellQuote(oracleHome)));
        if (!processService.getPowerShellErrorLines(ownerOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get oracle home owner:\r\n{0}", ownerOutput));
        }

        logger.debug("For oracleHome {} got oracle home owner {}", oracleHome, ownerOutput);
        return ownerOutput.trim();
    }

    private boolean isOracleHomeValid(String oracleHome) {
        // A home that splits into more than one whitespace-separated token is rejected. For
        // example, two ORACLE_HOME lines from egrep leave "/a\nORACLE_HOME=/b" after the cut at
        // the first '='.
        return isNotBlank(oracleHome) && oracleHome.trim().split("\\s+").length == 1;
    }

    private boolean isOracleSidValid(String oracleSid) {
        if (isBlank(oracleSid)) {
            return false;
        }

        Matcher matcher = ORACLE_SID_PATTERN.matcher(oracleSid);
        return matcher.matches();
    }

    private String getDbPort(String[] availableEndpoints) {
        return Arrays.stream(availableEndpoints)
                .filter(StringUtils::isNotBlank)
                .map(s -> s.substring(s.lastIndexOf(":") + 1))
                .filter(p -> !notDbPorts.contains(p))
                .findAny()
                .orElse(null);
    }

    // Wraps the value in single quotes so the shell treats it as one literal word
    private static String shellQuote(String value) {
        // Each embedded quote closes the quoted string, adds an escaped quote and reopens it, so
        // /o'h becomes '/o'\''h'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
