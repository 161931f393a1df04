/*
 * Turns the text printed by an iSCSI initiator's listing of persistent targets into a map of
 * PersistentTarget objects keyed by target name, in the order they appear. parseToMap splits the
 * text into lines, drops banner, summary and blank lines, and reads each "key : value" line. A
 * "Target Name" line with a value starts a new builder and stores the previous one through flush.
 * Recognised keys go to builder fields, and any other key is collected into an ordered multi-value
 * "additional" map that flush attaches. Lines before the first target are ignored, and a repeated
 * target name aborts the whole parse with an IllegalArgumentException.
 */
package com.valnetra.gi_agent.utils;

import com.valnetra.gi_agent.model.iSCSI.PersistentTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class IscsiCliListPersistentTargetsParser {

    /**
     * The lazy key group stops at the first colon, so "Target Name : iqn.x:tgt1" yields key
     * "Target Name" and value "iqn.x:tgt1". The surrounding \s* lets indented lines match.
     */
    private static final Pattern KV = Pattern.compile("^\\s*(.+?)\\s*:\\s*(.*)\\s*$");

    private IscsiCliListPersistentTargetsParser() {}

    /**
     * Returns an empty immutable map for null input, and an empty LinkedHashMap when no target
     * line is found.
     */
    public static Map<String, PersistentTarget> parseToMap(String output) {
        if (output == null) return Collections.emptyMap();

        Map<String, PersistentTarget> result = new LinkedHashMap<>();
        PersistentTarget.PersistentTargetBuilder current = null;
        Map<String, List<String>> currentAdditional = null;

        // CRLF and lone CR are turned into LF first, so each line ending style splits the same
        // way; trailing empty strings are dropped by split.
        String[] lines = output.replace("\r\n", "\n").replace('\r', '\n').split("\n");

        for (String rawLine : lines) {
            String trimmed = StringUtils.stripToEmpty(rawLine);

            // Lines that trim to nothing, the version banner, "Total of ..." counts and the
            // completion message carry no target data and are skipped before the key/value match.
            if (trimmed.isEmpty()
                    || startsWithIgnoreCase(trimmed, "Microsoft iSCSI Initiator Version")
                    || startsWithIgnoreCase(trimmed, "Total of")
                    || equalsIgnoreCase(trimmed, "The operation completed successfully.")
                    || equalsIgnoreCase(trimmed, "The operation completed successfully")) {
                continue;
            }

            // Matching runs on the untrimmed line because the pattern itself absorbs the
            // surrounding whitespace.
            Matcher m = KV.matcher(rawLine);
            if (!m.matches()) continue;

            String key = StringUtils.trimToEmpty(m.group(1));
            String value = StringUtils.trimToEmpty(m.group(2));

            // new block starts only with Target Name
            if (equalsIgnoreCase(key, "Target Name") && StringUtils.isNotBlank(value)) {
                // The finished target is stored before the builder is replaced, so its fields
                // can't leak into the next one.
                if (current != null) flush(result, current, currentAdditional);

                current = PersistentTarget.builder().targetName(value);
                currentAdditional = new LinkedHashMap<>();
                continue;
            }

            // Key/value lines seen before any target has started have no builder to attach to and
            // are dropped.
            if (current == null) continue;

            if (equalsIgnoreCase(key, "Address and Socket")) {
                parseAddressAndSocket(current, currentAdditional, value);
            } else if (equalsIgnoreCase(key, "Session Type")) {
                current.sessionType(value);
            } else if (equalsIgnoreCase(key, "Initiator Name")) {
                current.initiatorName(value);
            } else if (equalsIgnoreCase(key, "Port Number")) {
                // Port Number stays a raw string, unlike the socket from "Address and Socket",
                // which is parsed to an Integer.
                current.portNumber(value);
            } else if (equalsIgnoreCase(key, "Security Flags")) {
                current.securityFlags(value);
            } else if (equalsIgnoreCase(key, "Version")) {
                current.version(value);
            } else if (equalsIgnoreCase(key, "Information Specified")) {
                current.informationSpecified(value);
            } else if (equalsIgnoreCase(key, "Login Flags")) {
                current.loginFlags(value);
            } else if (equalsIgnoreCase(key, "Username")) {
                current.username(value);
            } else {
                addAdditional(currentAdditional, key, value);
            }
        }

        // The last target has no following "Target Name" line to trigger its flush, so it is
        // stored here.
        if (current != null) flush(result, current, currentAdditional);
        return result;
    }

    /**
     * Builds the target with its collected extra keys and stores it under its name. A duplicate
     * name throws, and because the exception leaves parseToMap, no partial map is returned.
     */
    private static void flush(Map<String, PersistentTarget> result,
                              PersistentTarget.PersistentTargetBuilder b,
                              Map<String, List<String>> additional) {
        PersistentTarget t = b.additional(additional != null ? additional : new LinkedHashMap<>()).build();

        if (t == null || StringUtils.isBlank(t.getTargetName())) return;

        if (result.containsKey(t.getTargetName())) {
            throw new IllegalArgumentException("Duplicate Target Name detected: " + t.getTargetName());
        }
        result.put(t.getTargetName(), t);
    }

    private static void parseAddressAndSocket(PersistentTarget.PersistentTargetBuilder b,
                                              Map<String, List<String>> additional,
                                              String value) {
        if (StringUtils.isBlank(value)) {
            b.address(null).socket(null);
            return;
        }

        String[] parts = value.trim().split("\\s+");
        if (parts.length == 1) {
            b.address(parts[0]).socket(null);
            return;
        }

        b.address(parts[0]);
        b.socket(tryParseInt(parts[1]));

        if (parts.length > 2) {
            addAdditional(additional, "Address and Socket (raw)", value);
        }
    }

    /**
     * Returns null for blank or unparsable text instead of throwing.
     */
    private static Integer tryParseInt(String s) {
        if (StringUtils.isBlank(s)) return null;
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Repeated keys collect every value in arrival order. Keys that trim to blank, as from a line
     * like " : x", are dropped.
     */
    private static void addAdditional(Map<String, List<String>> additional, String key, String value) {
        if (additional == null || StringUtils.isBlank(key)) return;
        List<String> list = additional.computeIfAbsent(key, k -> new ArrayList<>());
        list.add(value);
    }

    private static boolean startsWithIgnoreCase(String s, String prefix) {
        // regionMatches returns false when the string is shorter than the prefix, so no length
        // check is needed.
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    private static boolean equalsIgnoreCase(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }
}
