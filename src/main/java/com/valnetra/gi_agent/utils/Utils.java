/*
 * Static helpers used across the agent. They cover formatting of durations, dates, versions and
 * sizes, masking of passwords and sensitive strings, lookup of the HTTP port from the Dropwizard
 * server configuration, file and directory listing and cleanup, and validation of required fields
 * that throws AgentException. The methods hold no shared mutable state beyond the logger; a few
 * call each other, for example replaceSensitiveData through maskPassword, and the timestamp blocks
 * through convertDateToString and isEmpty.
 */
package com.valnetra.gi_agent.utils;

import com.valnetra.gi_agent.GeneratorAppConfiguration;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.SensitiveDataHolder;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import io.dropwizard.jetty.ConnectorFactory;
import io.dropwizard.jetty.HttpConnectorFactory;
import io.dropwizard.jetty.HttpsConnectorFactory;
import io.dropwizard.server.DefaultServerFactory;
import io.dropwizard.server.SimpleServerFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    private static final Logger logger = LoggerFactory.getLogger(Utils.class);
    /**
     * Powers of two, so KB is 1024, MB 1048576 and GB 1073741824; Math.pow gives these exactly
     * before the int cast.
     */
    public static final int KB = (int) Math.pow(2, 10);
    public static final int MB = (int) Math.pow(2, 20);
    public static final int GB = (int) Math.pow(2, 30);

    /**
     * Reads the property from the build.properties classpath resource, loading the file again on
     * each call; it returns null when the key is absent.
     */
    public static String getBuildProperty(String propertyName) throws IOException {
        InputStream is = Utils.class.getResourceAsStream("/build.properties");
        Properties p = new Properties();
        p.load(is);
        return p.getProperty(propertyName);
    }

    /**
     * Whole and fractional seconds are combined and shown with up to three decimals using the
     * default locale's symbols. For example, 2 s plus 500,000,000 ns prints "2.5", and exactly 3 s
     * prints "3".
     */
    public static String prettyDuration(Duration duration) {
        double seconds = duration.getSeconds();
        double nano = duration.getNano();

        DecimalFormat df = new DecimalFormat("#.###");
        double fullNumber = seconds + (nano / 1000000000);
        return df.format(fullNumber);
    }

    public static String prettyDuration(Instant started, Instant finished) {
        return prettyDuration(Duration.between(started, finished));
    }

    /**
     * Converts the checked InterruptedException from sleep into an unchecked RuntimeException.
     */
    public static void sleepRuntimeException(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String removeTrailingSlash(String data) {
        // Removes the whole run of trailing slashes, so "a/b//" becomes "a/b" and "/" becomes "".
        return (data == null) ? null : data.replaceFirst("/*$", "");
    }

    public static String convertDateToString(Date date) {
        String result;

        if (date == null) {
            result = "";
        } else {
            // A new SimpleDateFormat is made per call because instances are not thread-safe; the
            // format uses the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            result = sdf.format(date);
        }

        return result;
    }

    public static String currentTimestampBlock(String message) {
        return MessageFormat.format("[{0}] [INFO] {1}", Utils.convertDateToString(new Date()), message);
    };

    public static String currentTimestampBlock(String message, String level) {
        // A null or "" level defaults to INFO, and any other level is upper-cased, so "warn"
        // prints as "[WARN]".
        return MessageFormat.format("[{0}] [{1}] {2}", Utils.convertDateToString(new Date()), isEmpty(level) ? "INFO" : level.toUpperCase(), message);
    };

    public static int calculatePercentage(double completed, double total) {
        // Rounds to the nearest whole percent; for example, 1 of 3 gives 33.33, which rounds to
        // 33.
        return (int) Math.round((completed * 100.0d) / total);
    }

    /**
     * Works with either a DefaultServerFactory, using its application connectors, or a
     * SimpleServerFactory, using its single connector, which is selected by cast. It returns the
     * port of the first plain HTTP or HTTPS connector and throws IllegalStateException when none
     * is found.
     */
    public static int getApplicationConnectionPort(GeneratorAppConfiguration configuration) {

        Stream<ConnectorFactory> connectors = configuration.getServerFactory() instanceof DefaultServerFactory ? ((DefaultServerFactory) configuration.getServerFactory()).getApplicationConnectors()
                .stream() : Stream.of(((SimpleServerFactory) configuration.getServerFactory()).getConnector());

        return connectors.map(connector -> {
            // isAssignableFrom on the connector's own class matches only when that class is
            // HttpConnectorFactory or one of its supertypes, so an HttpsConnectorFactory fails the
            // first test and is handled by the second.
            if (connector.getClass().isAssignableFrom(HttpConnectorFactory.class)) {
                return ((HttpConnectorFactory) connector).getPort();
            } else if (connector.getClass().isAssignableFrom(HttpsConnectorFactory.class)) {
                return ((HttpsConnectorFactory) connector).getPort();
            }
            return null;
        }).filter(Objects::nonNull)
                .findFirst().orElseThrow(IllegalStateException::new);
    }

    /**
     * Uses the same connector selection as getApplicationConnectionPort, but returns the
     * connectors unfiltered.
     */
    public static Stream<ConnectorFactory> getConnectorFactoriesStream(GeneratorAppConfiguration configuration) {
        return configuration.getServerFactory() instanceof DefaultServerFactory ? ((DefaultServerFactory) configuration.getServerFactory()).getApplicationConnectors()
                .stream() : Stream.of(((SimpleServerFactory) configuration.getServerFactory()).getConnector());
    }

    public static String maskPassword(String password) {
        // Keeps only the first character and the length, so "secret" becomes "s(len=6)"; null or
        // empty input gives "null".
        return (null == password || password.isEmpty()) ? "null" : password.charAt(0) + "(len=" + password.length() + ")";
    }

    /**
     * Each non-blank entry of the holder is replaced everywhere in the text by its masked form, so
     * "pwd=abc" with "abc" becomes "pwd=a(len=3)". Replacements run in sequence on the
     * already-replaced text. Blank data or a null holder returns the input as it is.
     */
    public static String replaceSensitiveData(final String data, final SensitiveDataHolder sensitiveDataHolder) {

        if (StringUtils.isBlank(data) || null == sensitiveDataHolder) {
            return data;
        }

        String temp = data;

        for (final String s : sensitiveDataHolder.getSensitiveData()) {
            if (!StringUtils.isBlank(s)) {
                temp = temp.replace(s, Utils.maskPassword(s));
            }
        }

        return temp;
    }

    /**
     * Builds the ID from the decimal absolute value of the UUID's high 64 bits, which is at most
     * 19 digits. The ID is cut to the requested length only when that length is positive and
     * shorter, so the length acts as an upper bound.
     */
    public static synchronized String generateRandomId(int length) {
        final UUID uuid = UUID.randomUUID();

        BigInteger mostSigBits = BigInteger.valueOf(uuid.getMostSignificantBits());
        String result = mostSigBits.abs().toString();

        if (0 < length && length < result.length()) {
            result = result.substring(0, length);
        }
        return result;
    }

    public static String timeDurationInWords(Timestamp startTimestamp, Timestamp finishTimestamp) {
        Instant started = startTimestamp.toInstant();
        Instant finished = finishTimestamp.toInstant();

        // Leading and trailing zero units are left out, so 90000 ms reads "1 minute 30 seconds". A
        // start after the finish gives the same words prefixed with "-".
        if (!started.isAfter(finished)) {
            return DurationFormatUtils.formatDurationWords(Duration.between(started, finished).toMillis(), true, true);
        } else {
            return "-" + DurationFormatUtils.formatDurationWords(Math.abs(Duration.between(started, finished).toMillis()), true, true);
        }
    }

    /**
     * Does nothing for an empty list. Otherwise it deletes through a single bash command and sends
     * its output to the status logs when a status is given. Failures are logged and added to the
     * status, never rethrown.
     */
    public static void removeFilesSilently(List<String> rmList, GIStatus status) {

        if (rmList.isEmpty()) {
            return;
        }

        try {
            CommandLineExecutor.executeBashCommand(GenericCommandBuilder.buildRemoveFilesOrDirectoriesCommand(rmList), status != null ? status.getLogs() : null);
            String message = MessageFormat.format("Removed {0} temporary files. Files: {1}", rmList.size(), StringUtils.join(rmList, " ; "));
            logger.info(message);
        } catch (Exception ex) {
            String message = MessageFormat.format("Remove Files command error: {0}", ex.getMessage());
            if (status != null) {
                status.addLogMessage(message);
            }
            logger.warn(message);
        }
    }

    /**
     * Returns the text before the first dot, so "12.4.1" becomes "12"; blank input or input
     * without a dot comes back unchanged.
     */
    public static String getMajorVersion(String version) {
        if ((StringUtil.isNotBlank(version) && version.contains("."))) {
            return version.substring(0, version.indexOf("."));
        }
        return version;
    }

    /**
     * Keeps the first depth dot-separated parts, so "12.4.1" with depth 2 gives "12.4". With fewer
     * parts than depth, as with depth 4, the input is returned unchanged, and depth 0 or 1 gives
     * "12".
     */
    public static String getVersion(String versionString, int depth) {
        if (versionString == null) {
            throw new AgentException("Version string is null");
        }

        String[] components = versionString.split("\\.");

        if (components.length >= depth) {
            StringBuilder result = new StringBuilder(components[0]);

            for (int i = 1; i < depth; i++) {
                result.append('.').append(components[i]);
            }

            return result.toString();
        }

        return versionString;
    }

    public static String[] listDirectories(String path) {
        File file = new File(path);
        // File.list returns null when the path is not a readable directory.
        return file.list((current, name) -> new File(current, name).isDirectory());
    }

    public static String[] listFilesAndDirectories(String path) {
        File file = new File(path);
        return file.list();
    }

    /**
     * Requires exactly one match of the wildcard in the directory, not its subdirectories. A
     * missing directory is reported the same way as no match, and several matches are reported
     * with all their absolute paths.
     */
    public static File findOnlyOneFile(String searchPath, String wildcardFilter) throws AgentException {

        File[] files = new File(searchPath).listFiles((FileFilter) new WildcardFileFilter(wildcardFilter));

        if (files == null || files.length == 0) {
            throw new AgentException(MessageFormat.format("No ''{0}'' files found in ''{1}''", wildcardFilter, searchPath));
        }

        if (files.length > 1) {
            List<String> pathNames = Arrays.stream(files)
                    .map(File::getAbsolutePath)
                    .collect(Collectors.toList());
            throw new AgentException(MessageFormat.format("More than one ''{0}'' file found in ''{1}''. List of files: [{2}]", wildcardFilter, searchPath, StringUtils.join(pathNames, " ; ")));
        }

        return files[0];
    }

    /**
     * The length bounds are inclusive: a length equal to sizeFrom or sizeTo passes. Any null bound
     * is skipped, and {1,number,#} prints the bound without grouping separators.
     */
    public static void checkRequiredField(final String fieldName, final String val, final Integer sizeFrom, final Integer sizeTo) throws AgentException {
        if (StringUtil.isBlank(val)) {
            throw new AgentException(MessageFormat.format("Field ''{0}'' is required", fieldName));
        }

        if (null != sizeFrom && val.length() < sizeFrom) {
            throw new AgentException(MessageFormat.format("Field ''{0}'' content size should be greater than {1,number,#} symbol", fieldName, sizeFrom));
        }

        if (null != sizeTo && val.length() > sizeTo) {
            throw new AgentException(MessageFormat.format("Field ''{0}'' content size should be less than {1,number,#} symbol", fieldName, sizeTo));
        }
    }

    /**
     * Like the String overload, but it compares the numeric value itself against the inclusive
     * bounds.
     */
    public static void checkRequiredField(final String fieldName, final Integer val, final Integer sizeFrom, final Integer sizeTo) throws AgentException {
        if (null == val) {
            throw new AgentException(MessageFormat.format("Field ''{0}'' is required", fieldName));
        }

        if (null != sizeFrom && val < sizeFrom) {
            throw new AgentException(MessageFormat.format("Field ''{0}'' content size should be greater than {1,number,#} symbol", fieldName, sizeFrom));
        }

        if (null != sizeTo && val > sizeTo) {
            throw new AgentException(MessageFormat.format("Field ''{0}'' content size should be less than {1,number,#} symbol", fieldName, sizeTo));
        }
    }

    public static void checkRequiredField(final String fieldName, final String val) throws AgentException {
        Utils.checkRequiredField(fieldName, val, null, null);
    }

    public static Path initializeScriptsDirectoryPath() throws IOException {
        // The directory name is the temp directory plus "acc_scripts" plus the current
        // milliseconds. An existing directory of that name is deleted first, because
        // Files.createDirectory fails when the target exists.
        final Path scriptsDirectoryPath = Paths.get(FileUtils.getTempDirectoryPath() + File.separator + "acc_scripts" + System.currentTimeMillis());

        if (scriptsDirectoryPath.toAbsolutePath().toFile().exists()) {
            FileUtils.deleteDirectory(scriptsDirectoryPath.toAbsolutePath().toFile());
        }

        Files.createDirectory(scriptsDirectoryPath);

        return scriptsDirectoryPath;
    }

    /**
     * Shows the first character followed by the length, so "secret" becomes "s6". Empty input
     * gives "0", and null gives "***null***".
     */
    public static String displayPassword(String password) {
        String result;

        if (null == password) {
            result = "***null***";
        } else if (password.length() == 0) {
            result = "0";
        } else {
            result = password.substring(0, 1) + password.length();
        }

        return result;
    }

    /**
     * Only null and "" count as empty; whitespace-only strings do not.
     */
    public static boolean isEmpty(String value) {
        return (null == value || value.equals(""));
    }

    /**
     * Lists only the direct children that are not directories, as bare file names.
     * Try-with-resources closes the directory stream that Files.list opens.
     */
    public static List<String> listAllFilesInDir(String dir) throws IOException {
        try (Stream<Path> stream = Files.list(Paths.get(dir))) {
            return stream
                    .filter(file -> !Files.isDirectory(file))
                    .map(Path::getFileName)
                    .map(Path::toString)
                    .collect(Collectors.toList());
        }
    }

    public static String convertObjectToJson(Object obj) {

        // A new ObjectMapper is made per call, and the output is pretty-printed. Serialization
        // failures are rethrown unchecked.
        ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();

        try {
            return ow.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String humanReadableGbCountSI(long bytes){
        // Divides by GB, which is 2^30, so 1610612736 bytes gives 1.5 and prints "1.5".
        return humanReadableGbCountSI((double)bytes/GB);

    }

    /**
     * Negative input is clamped to "0.0". The value is always printed with one decimal and a '.'
     * separator, whatever the default locale's separator is.
     */
    public static String humanReadableGbCountSI(double gigabytes) {
        gigabytes = gigabytes < 0.0 ? 0.0 : gigabytes;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        symbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.0", symbols);
        return df.format(gigabytes);
    }
}
