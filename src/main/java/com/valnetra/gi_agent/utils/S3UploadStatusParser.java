/*
 * Scans log lines for the sentence reporting a file upload to Amazon S3 and turns each match into
 * a LogEntry holding the source file path, the bucket name and the object key. Entries keep the
 * order of the input lines, and lines without the sentence are skipped.
 */
package com.valnetra.gi_agent.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

public class S3UploadStatusParser {

    @Data
    public static class LogEntry {
        private String rdsPath;
        private String bucketName;
        private String s3Path;

        public LogEntry() {
        }

        public LogEntry(String rdsPath, String bucketName, String s3Path) {
            this.rdsPath = rdsPath;
            this.bucketName = bucketName;
            this.s3Path = s3Path;
        }
    }

    public static List<LogEntry> parseLogLines(List<String> logLines) {

        List<LogEntry> logEntries = new ArrayList<>();
        // find() lets the sentence sit after a prefix such as a timestamp. The last group runs to
        // the end of the line, so "The file /d/a.bak was uploaded to Amazon S3 with bucket name b1
        // and key x/a.bak" gives "/d/a.bak", "b1" and "x/a.bak".
        String pattern = "The file (.+) was uploaded to Amazon S3 with bucket name (.+) and key (.+)";
        Pattern regex = Pattern.compile(pattern);

        for (String logLine : logLines) {
            Matcher matcher = regex.matcher(logLine);
            if (matcher.find()) {
                String rdsPath = matcher.group(1);
                String bucketName = matcher.group(2);
                String s3Path = matcher.group(3);
                LogEntry logEntry = new LogEntry(rdsPath, bucketName, s3Path);
                logEntries.add(logEntry);
            }
        }
        return logEntries;
    }
}
