package com.valnetra.gi_agent.utils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateExtractor {
    private static final Logger logger = LoggerFactory.getLogger(CertificateExtractor.class);

    private static final String filename = "keystore.jks";

    @SneakyThrows
    public static void extractCertificateToFile() {
        logger.info("Copying certificates...");

        // Looks the resource up on the classpath and fails with IllegalArgumentException if it is
        // absent, before anything on disk is touched.
        try (InputStream inputStream = CertificateExtractor.class.getClassLoader().getResourceAsStream(filename)) {
            if (inputStream == null) {
                throw new IllegalArgumentException("Resource not found: " + filename);
            }

            // Determine the path to the running JAR/class
            String pathToJar = CertificateExtractor.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI()
                    .getPath();

            File jarFile = new File(pathToJar); // This is the file representing the running JAR/class
            String parentPath = jarFile.getParent(); // Get the directory containing the JAR/class
            // The copy goes next to the running JAR, or into the parent of a class directory.
            // getName() keeps only the last path component of the resource name.
            File outputFile = new File(parentPath, new File(filename).getName()); // Create a file in the parent directory with the same name

            // Ensure the output file does not already exist
            Files.deleteIfExists(outputFile.toPath());

            logger.info("New file path: " + outputFile.getPath());
            try (OutputStream outputStream = Files.newOutputStream(outputFile.toPath())) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
        }
    }

}
