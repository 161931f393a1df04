package com.valnetra.gi_agent.acc_dbutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public final class FileUtils {

    /**
     * Delete a file quietly
     *
     * @param file file to delete
     */
    public static void deleteQuietly(final File file) {
        org.apache.commons.io.FileUtils.deleteQuietly(file);
    }

    /**
     * Find file in target dir (Recursively)
     * then returns an unique path to that file (if such exists)
     * unique means - only one file would be considered from the list of filtered.
     * if there are multiple matches then return the first match.
     *
     * @param location       - directory path
     * @param fileNameToFind - file name (contains or equals) substring
     * @return unique match / Optional.empty if not found
     * @throws IOException - if the directory cannot be walked.
     */
    public static Optional<Path> findFileInDir(Path location, String fileNameToFind) throws IOException {
        // Only regular files are matched, by case-insensitive substring, so "data" matches
        // "MyData.csv". The walk includes nested directories, and the first hit in walk order
        // wins.
        try (Stream<Path> files = Files.walk(location)) {
            return files.filter(Files::isRegularFile)
                    .filter(f -> StringUtils.containsIgnoreCase(f.getFileName().toString(), fileNameToFind))
                    .findFirst();
        }
    }

    /**
     * Extract archive into a temporary directory
     *
     * @param archiveFile archive that we are extracting
     * @return created temporary directory
     * @throws IOException if temporary directory is not created successfully or archive entry is not found
     */
    public static File extractArchiveToTempDir(File archiveFile) throws IOException {
        // The prefix is the archive's bare name plus an underscore; for example, /x/data.zip gives
        // "data.zip_". deleteOnExit removes a directory only if it is empty at exit, so extracted
        // files stay behind.
        final File tempDir = Files.createTempDirectory(FilenameUtils.getName(archiveFile.getAbsolutePath() + "_")).toFile();
        tempDir.deleteOnExit();

        final String tempDirName = tempDir.getAbsolutePath();
        final String canonicalTempDir = tempDir.getCanonicalPath();
        try (ZipFile zipFile = new ZipFile(archiveFile)) {
            Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries();

            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                File entryDestination = new File(tempDirName, entry.getName());

                // reject entries that would resolve outside the target directory
                String canonicalDestination = entryDestination.getCanonicalPath();
                // Comparing canonical paths resolves "..", so an entry like "../a.txt" lands
                // outside and is rejected. The appended separator keeps a sibling such as
                // "/tmp/d_1x" from passing as a prefix of "/tmp/d_1". The equals check admits an
                // entry resolving to the directory itself, such as "./".
                if (!canonicalDestination.equals(canonicalTempDir)
                        && !canonicalDestination.startsWith(canonicalTempDir + File.separator)) {
                    throw new IOException("Archive entry is outside of the target directory: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    entryDestination.mkdirs();
                } else {
                    // Parent directories are created here because an archive may list a file
                    // without a separate entry for its directory.
                    entryDestination.getParentFile().mkdirs();

                    try (InputStream in = zipFile.getInputStream(entry);
                         OutputStream out = new FileOutputStream(entryDestination)) {
                        IOUtils.copy(in, out);
                    }
                }
            }
        }
        return tempDir;
    }

    /**
     * Write an array of data to temporary file with given extension.
     * If data is empty then null will be returned
     * if exception is thrown null is also returned
     *
     * @param data      the data to be written
     * @param prefix    the file prefix
     * @param extension the file extension without dot
     * @return returns the path of created file. marks temporary file to be deleted after JVM ends
     */
    public static File writeDataToTempFile(final byte[] data, final String prefix, final String extension) {
        // A null or empty array returns null without creating a file. Any failure also returns
        // null, so callers cannot tell the two cases apart.
        if (ArrayUtils.isEmpty(data)) {
            return null;
        }
        try {
            // A dot is prepended to the extension: "csv" gives a name ending in ".csv".
            final File file = Files.createTempFile(prefix, "." + extension).toFile();
            file.deleteOnExit();
            org.apache.commons.io.FileUtils.writeByteArrayToFile(file, data);
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extract archive into temporary directory and returns extracted directory File
     *
     * @param archiveFile archive that we are extracting.
     * @return created temporary directory.
     * @throws IOException if temporary directory is not created successfully or archive entry is not found.
     */
    public static File extractArchiveAndReturnDirectory(File archiveFile) throws IOException {
        // Unlike extractArchiveToTempDir, this takes the archive's name directly from the File,
        // and writes through Files.newOutputStream, which truncates existing files. The same
        // containment checks apply.
        final File tempDir = Files.createTempDirectory(archiveFile.getName() + "_").toFile();
        tempDir.deleteOnExit();
        final String tempDirName = tempDir.getAbsolutePath();
        final String canonicalTempDir = tempDir.getCanonicalPath();
        try (ZipFile zipFile = new ZipFile(archiveFile)) {
            Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries();

            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                File entryDestination = new File(tempDirName, entry.getName());

                // reject entries that would resolve outside the target directory
                String canonicalDestination = entryDestination.getCanonicalPath();
                if (!canonicalDestination.equals(canonicalTempDir)
                        && !canonicalDestination.startsWith(canonicalTempDir + File.separator)) {
                    throw new IOException("Archive entry is outside of the target directory: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    entryDestination.mkdirs();
                } else {
                    entryDestination.getParentFile().mkdirs();

                    try (InputStream in = zipFile.getInputStream(entry);
                         OutputStream out = Files.newOutputStream(entryDestination.toPath())) {
                        IOUtils.copy(in, out);
                    }
                }
            }
        }
        return tempDir;
    }

    private FileUtils() {
    }
}
