/*
 * Gathers application log files from a logs directory relative to the working directory and packs
 * them into a zip archive. getLogFilenamesList walks that directory for file names.
 * getAllLogFileNamesAfterDate keeps the current log plus those whose embedded date is on or after
 * a given day. zipLogs writes the kept files into output.zip in the working directory and returns
 * a stream over it.
 */
package com.valnetra.gi_agent.services;

import com.valnetra.gi_agent.exceptions.AgentException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileService {

    private final static Logger logger = LoggerFactory.getLogger(FileService.class);
    /**
     * Resolves to ./logs on Unix-like systems, relative to the process working directory.
     */
    private static final String logsDirPath = MessageFormat.format(".{0}logs", File.separator);
    /**
     * The active log file, which carries no date and is always kept by the date filter.
     */
    private final static String LAST_LOG_FILENAME = "gi_agent-backend.log";

    public InputStream zipLogs(LocalDate fromDate) throws IOException {
        logger.debug("zipLogs {} ", fromDate);
        // A fixed relative path, so each call overwrites the archive left by the previous one.
        String zipFilePath = "output.zip";
        try (FileOutputStream fos = new FileOutputStream(zipFilePath);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            getAllLogFileNamesAfterDate(fromDate)
                    .forEach(filePath -> {
                        try {
                            addFileToZip(
                                    MessageFormat.format("{0}{1}{2}", logsDirPath, File.separator, filePath)
                                    , zos
                            );
                        } catch (IOException e) {
                            // A file that cannot be read is logged and left out instead of failing
                            // the whole archive.
                            logger.warn("Couldn't add file to zip archive", e);
                        }
                    });
        } catch (IOException e) {
            throw new AgentException("Couldn't add files to zip archive", e);
        }
        // Opened only after try-with-resources has closed the zip stream, so the archive is
        // complete. The caller owns this stream and must close it.
        return Files.newInputStream(new File(zipFilePath).toPath());
    }

    /**
     * Entries are named by bare file name. Content is copied in 1 KB chunks until read returns -1.
     */
    private void addFileToZip(String filePath, ZipOutputStream zos) throws IOException {
        File file = new File(filePath);
        FileInputStream fis = new FileInputStream(file);
        zos.putNextEntry(new ZipEntry(file.getName()));
        byte[] bytes = new byte[1024];
        int length;
        while ((length = fis.read(bytes)) >= 0) {
            zos.write(bytes, 0, length);
        }
        zos.closeEntry();
        fis.close();
    }

    public List<String> getAllLogFileNamesAfterDate(final LocalDate date) {

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        return getLogFilenamesList().stream().filter(name -> {

            if (LAST_LOG_FILENAME.equals(name)) {
                return true;
            }

            LocalDate fileDate;
            try {

                // For a name shaped prefix.yyyy-MM-dd_suffix, this takes the text between the
                // first dot and the last underscore. For a name such as gi_agent-backend.log.gz,
                // the last underscore comes before the first dot, so substring throws and the file
                // is excluded.
                String dateString = name.substring(name.indexOf('.') + 1, name.lastIndexOf('_'));

                fileDate = LocalDate.parse(dateString, formatter);

            } catch (Exception e) {
                return false;
            }

            // Inclusive: a file dated on the requested day itself is kept.
            return !fileDate.isBefore(date);

        }).collect(Collectors.toList());
    }

    public List<String> getLogFilenamesList() throws AgentException {

        if (logger.isDebugEnabled()) {
            logger.debug("getLogFilenamesList");
        }

        final List<String> fileList = new ArrayList<String>();
        Path faxPath = Paths.get(logsDirPath);

        // A missing logs directory gives an empty list instead of an error.
        if (!Files.exists(faxPath)) {
            return fileList;
        }


        try {
            Files.walkFileTree(faxPath, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (!Files.isDirectory(file)) {
                        // Only the file name is stored, not its path below the logs directory.
                        fileList.add(file.getFileName().toString());
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Error while getting list of archives: {0}", ex.getMessage()));
        }

        return fileList;
    }
}
