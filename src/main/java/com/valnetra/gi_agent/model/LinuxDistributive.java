/*
 * Detects the host's Linux distribution. findLinuxDistributionInfo reads a description value from
 * the first release file that yields one, and define matches that text against each constant's
 * keyword. Non-Unix systems get OTHER_OS without any file being read.
 */
package com.valnetra.gi_agent.model;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum LinuxDistributive {
    CENTOS("CENTOS"),
    REDHAT("RED HAT"),
    UBUNTU("UBUNTU"),
    MINT("MINT"),
    DEBIAN("DEBIAN"),
    OTHER_OS("");

    private static final Logger logger = LoggerFactory.getLogger(LinuxDistributive.class);

    private final String keyword;

    private static final String[] FILE_PATHS = new String[]{
            "/etc/os-release",
            "/etc/lsb-release",
            "/etc/redhat-release"
    };

    public static LinuxDistributive define() {
        if (!SystemUtils.IS_OS_UNIX) {
            return OTHER_OS;
        }
        String info = findLinuxDistributionInfo();

        // Constants are tried in declaration order, and the first whose keyword appears in the
        // upper-cased text wins; "Ubuntu 22.04 LTS" becomes "UBUNTU 22.04 LTS" and matches UBUNTU.
        // OTHER_OS comes last and has an empty keyword, which every string contains, so it catches
        // anything unmatched, including empty info.
        for (LinuxDistributive value : LinuxDistributive.values()) {
            if (info.toUpperCase().contains(value.keyword.toUpperCase())) {
                return value;
            }
        }

        return OTHER_OS;
    }

    private static String findLinuxDistributionInfo() {
        String distributionInfo = "";
        // Files are tried in FILE_PATHS order. An IOException, including a missing file, is logged
        // and the next file is tried, and an empty string is returned when no file yields a value.
        for (String filePath : FILE_PATHS) {
            try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("PRETTY_NAME") || line.contains("DISTRIB_DESCRIPTION") || line.matches(".*release.*")) {
                        String[] parts = line.split("=");
                        // Only a line with exactly one '=' is used. Quotes are stripped and the
                        // value trimmed, so PRETTY_NAME="Ubuntu 22.04 LTS" gives Ubuntu 22.04 LTS;
                        // lines with no '=' or with several are passed over.
                        if (parts.length == 2) {
                            distributionInfo = parts[1].replaceAll("\"", "").trim();
                        }
                        if (StringUtils.isNotBlank(distributionInfo)) {
                            logger.debug("Found Linux distribution {}", distributionInfo);
                            return distributionInfo;
                        }
                    }
                }
            } catch (IOException e) {
                logger.error("During Linux distribution detection file not found or can't be read, try the next one", e);
            }
        }
        logger.debug("Could not define Linux distribution");
        return distributionInfo;
    }

    public boolean isRedHat() {
        return REDHAT == this;
    }

    LinuxDistributive(String keyword) {
        this.keyword = keyword;
    }
}
