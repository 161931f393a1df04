/*
 * Runs shell commands and external programs through ProcessBuilder and returns their combined
 * stdout and stderr as one string. The many overloads lead into the private executeBashCommand or
 * execCommandLine, which use /bin/bash -c on Unix-like systems, powershell.exe -Command on
 * Windows, and throw AgentException on any other OS. Both end in the public
 * executeCommand(ProcessBuilder, ...), which reads the output and checks the exit code. Logging
 * goes either to a plain list of strings, as timestamped blocks before and after the run, or to a
 * GIStatus, which can also receive each output line and a parsed percent.
 */
package com.valnetra.gi_agent.utils;

import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.BaseConfiguration;
import com.valnetra.gi_agent.model.representation.GIStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLineExecutor {
    private static final Logger logger = LoggerFactory.getLogger(CommandLineExecutor.class);
    public static String executeBashCommandWithMockedLogs(String command) throws IOException, InterruptedException {
        // A fresh LinkedList is created here, so the command and output entries are recorded into
        // a list that no caller holds.
        return executeBashCommandWithMockedLogs(command, false);
    }
    public static String executeBashCommandWithMockedLogs(String command, boolean ignoreExitCode) throws IOException, InterruptedException {
        return executeBashCommand(command, ignoreExitCode, new LinkedList<>());
    }

    public static String executeBashCommand(String command, List<String> logs) throws IOException, InterruptedException {
        return executeBashCommand(command, false, logs);
    }

    public static String executeBashCommand(String command, GIStatus status) throws IOException, InterruptedException {
        return executeBashCommand(command, false, status);
    }

    public static String executeBashCommand(String command, BaseConfiguration baseConfiguration) throws IOException, InterruptedException {
        return executeBashCommand(command, false, baseConfiguration);
    }

    public static String executeBashCommand(String command, boolean ignoreExitCode, BaseConfiguration baseConfiguration) throws IOException, InterruptedException {
        return executeBashCommand(command, ignoreExitCode, baseConfiguration.getGiStatus());
    }

    public static String executeBashCommand(String command, boolean ignoreExitCode, GIStatus status) throws IOException, InterruptedException {
        // A null status becomes a null logs list, which turns off both log entries further down
        // instead of failing.
        return executeBashCommand(command, ignoreExitCode, status != null ? status.getLogs() : null);
    }

    /**
     * Also puts the given variables into the command's environment, such as a password that must
     * stay off the command line.
     */
    public static String executeBashCommand(String command, boolean ignoreExitCode, GIStatus status, Map<String, String> environment) throws IOException, InterruptedException {
        return executeBashCommand(command, ignoreExitCode, status != null ? status.getLogs() : null, environment);
    }

    public static String executeBashCommand(String command, boolean ignoreExitCode, List<String> logs) throws IOException, InterruptedException {
        // An empty map leaves the child with this process's environment unchanged.
        return executeBashCommand(command, ignoreExitCode, logs, Collections.emptyMap());
    }

    private static String executeBashCommand(String command, boolean ignoreExitCode, List<String> logs, Map<String, String> environment) throws IOException, InterruptedException {
        if (logs != null)
            logs.add(Utils.currentTimestampBlock("Execute the command: " + command));

        // The pair's key is the output buffer and its value is the builder. Both are filled in
        // below and passed on to executeCommand together.
        Pair<StringBuilder, ProcessBuilder> executionParams = obtainOutputAndProcessBuilder();
        if (SystemUtils.IS_OS_UNIX) {
            executionParams.getValue().command("/bin/bash", "-c", command);
        } else if (SystemUtils.IS_OS_WINDOWS) {
            executionParams.getValue().command("powershell.exe", "-Command", command);
        } else {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
        // ProcessBuilder starts with a copy of the current environment, so putAll adds the given
        // variables and overrides any that share a name.
        executionParams.getValue().environment().putAll(environment);

        // A null status turns off per-line logging and percent parsing here. The full output is
        // logged once afterwards into logs instead.
        String result = executeCommand(executionParams.getValue(), executionParams.getKey(), ignoreExitCode, null);

        if (logs != null)
            logs.add(Utils.currentTimestampBlock("Command output:\n" + result));

        return result;
    }

    /**
     * The argument list runs directly with no shell, so there is no quoting or expansion of the
     * arguments.
     */
    public static String executeCommand(List<String> command, boolean ignoreExitCode) throws Exception {
        Pair<StringBuilder, ProcessBuilder> executionParams = obtainOutputAndProcessBuilder();
        executionParams.getValue().command(command);

        return executeCommand(executionParams.getValue(), executionParams.getKey(), ignoreExitCode, null);
    }

    private static Pair<StringBuilder, ProcessBuilder> obtainOutputAndProcessBuilder() {
        StringBuilder output = new StringBuilder();

        ProcessBuilder builder = new ProcessBuilder();
        // Stderr is merged into stdout, so one reader drains both streams and errors appear in the
        // returned output in order.
        builder.redirectErrorStream(true);

        return Pair.of(output, builder);
    }

    public static String executeCommandLine(String command) throws AgentException {
        return executeCommandLine(command, false, null);
    }

    public static String executeCommandLine(String command, GIStatus status) throws AgentException {
        return executeCommandLine(command, false, status);
    }

    /**
     * Any failure from starting the process, reading its output or the exit-code check is rethrown
     * as AgentException with the command text. Status is passed down, so each output line also
     * goes into status.
     */
    private static String execCommandLine(String command, boolean ignoreExitCode, GIStatus status) {
        StringBuilder output = new StringBuilder();

        ProcessBuilder builder = new ProcessBuilder();
        builder.redirectErrorStream(true);
        if (SystemUtils.IS_OS_UNIX) {
            builder.command("/bin/bash", "-c", command);
        } else if (SystemUtils.IS_OS_WINDOWS) {
            builder.command("powershell.exe", "-Command", command);
        } else {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
        String result = "";
        try {
            result = executeCommand(builder, output, ignoreExitCode, status);
        } catch (Exception e) {
            throw new AgentException(command + " error in run command in agent side: " + e.getMessage());
        }
        return result;
    }

    /**
     * Each output line is added to status logs by executeCommand, and then the whole output is
     * added again as a single message.
     */
    public static String executeCommandLine(String command, boolean ignoreExitCode, GIStatus status) throws AgentException {
        if (status != null)
            status.addLogMessage("Execute the command: " + command);

        String result = execCommandLine(command, ignoreExitCode, status);

        if (status != null)
            status.addLogMessage("Command output:\n" + result);

        return result;
    }

    /**
     * Only the command is logged up front. The output reaches status line by line, with no summary
     * entry at the end.
     */
    public static String executeCommandLineWithEachLineLogging(String command, boolean ignoreExitCode, GIStatus status) throws AgentException {
        if (status == null)
            throw new IllegalArgumentException("GIStatus cannot be empty");
        status.addLogMessage("Execute the command: " + command);
        return execCommandLine(command, ignoreExitCode, status);
    }


    public static String executeCommand(ProcessBuilder builder, StringBuilder output,
                                        boolean ignoreExitCode,
                                        GIStatus status) throws IOException, InterruptedException {
        // This is set again so that callers passing their own builder also get merged streams.
        builder.redirectErrorStream(true);
        Process result = builder.start();
        BufferedReader stdInput = new BufferedReader(new
                InputStreamReader(result.getInputStream()));
        String line;
        String lineFeed = "";
        // Lines are joined with "\n" only between them, so there is no trailing newline: "a" then
        // "b" gives "a\nb", and no output gives "".
        while ((line = stdInput.readLine()) != null) {
            if (Objects.nonNull(status) && line.contains("percent")) {
                try {
                    // The percent is taken from the text between the first space and "percent".
                    // For example, "Progress 42 percent" gives " 42 " and then 42. A line with no
                    // earlier space, or with text that is not an integer, throws; that error is
                    // logged and the line is still recorded.
                    String percent = line.substring(line.indexOf(" "), line.indexOf("percent"));
                    status.setPercent(Integer.parseInt(percent.trim()));
                } catch (Exception e) {
                    logger.error("unexpected parse error", e);
                }
            }
            if (Objects.nonNull(status)) {
                status.getLogs().add(line);
            }
            output.append(lineFeed).append(line);
            lineFeed = "\n";
        }
        // waitFor is called only after the stream hits end of file, so the output has been fully
        // read before the exit code is checked.
        int exitCode = result.waitFor();
        if (exitCode != 0 && !ignoreExitCode) {
            // This is an unchecked exception. The executeCommandLine paths wrap it in
            // AgentException, while the bash and list-based paths let it propagate unchanged.
            throw new RuntimeException(
                String.format("Command [%s] has been failed with exit code %d. Output: %s",
                             String.join(" ", builder.command()), exitCode, output.toString()));
        }

        return output.toString();
    }
}
