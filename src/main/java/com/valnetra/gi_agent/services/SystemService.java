/*
 * Gathers a snapshot of host resources through the OSHI library and checks that directory paths
 * exist. takeHardwareInfo creates one SystemInfo and passes it, together with a single Hardware
 * builder, through steps that each fill their own fields: OS version, CPU, memory, disk and swap.
 * The CPU step sleeps for one second to measure load, so every call takes at least that long.
 * verifyDirectoryPaths decodes Base64 paths and throws on the first one that is not an existing
 * directory.
 */
package com.valnetra.gi_agent.services;

import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.OsPaths;
import com.valnetra.gi_agent.model.system.Hardware;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.software.os.FileSystem;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

public class SystemService {
    private static final Logger logger = LoggerFactory.getLogger(SystemService.class);

    public Hardware takeHardwareInfo() {
        Hardware.HardwareBuilder hardwareBuilder = Hardware.builder();

        SystemInfo systemInfo = new SystemInfo();

        takeOsVersion(hardwareBuilder, systemInfo);
        takeCpuInfo(hardwareBuilder, systemInfo);
        takeMemoryInfo(hardwareBuilder, systemInfo);
        takeDiskInfo(hardwareBuilder, systemInfo);
        takeSwapInfo(hardwareBuilder, systemInfo);

        return hardwareBuilder.build();
    }

    private void takeOsVersion(Hardware.HardwareBuilder builder, SystemInfo systemInfo) {
        OperatingSystem os = systemInfo.getOperatingSystem();
        builder.osVersion(os.getFamily() + ": " + os.getVersionInfo().getVersion());
    }

    private void takeCpuInfo(Hardware.HardwareBuilder builder, SystemInfo systemInfo) {
        CentralProcessor processor = systemInfo.getHardware().getProcessor();

        String cpuName = processor.getProcessorIdentifier().getName();

        int cores = processor.getLogicalProcessorCount();

        // Load is measured as the change in tick counters over the one-second sleep, so this first
        // sample must be taken before sleeping.
        long[] prevTicks = processor.getSystemCpuLoadTicks();
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the measurement continues over whatever interval
            // actually elapsed.
            Thread.currentThread().interrupt();
            logger.debug("Interrupted while calculating CPU load");
        }
        // The library returns a fraction from 0 to 1; for example, 0.237 becomes 23.7 and rounds
        // to 24 percent.
        int cpuLoad = Math.round((float) processor.getSystemCpuLoadBetweenTicks(prevTicks) * 100);

        builder.cpuDescription(cpuName + ", " + cores + " cores");
        builder.cpuUsage(cpuLoad);
    }

    private void takeMemoryInfo(Hardware.HardwareBuilder builder, SystemInfo systemInfo) {
        GlobalMemory memory = systemInfo.getHardware().getMemory();

        long totalMemory = memory.getTotal();
        // Used memory is total minus available; for example, 16 GiB total with 4 GiB available
        // reports 12 GiB used.
        long usedMemory = totalMemory - memory.getAvailable();

        builder.memoryCapacityBytes(totalMemory);
        builder.memoryUsedBytes(usedMemory);
    }

    private void takeDiskInfo(Hardware.HardwareBuilder builder, SystemInfo systemInfo) {
        FileSystem fileSystem = systemInfo.getOperatingSystem().getFileSystem();

        long totalDiskSpace = 0;
        long usedDiskSpace = 0;

        for (OSFileStore fs : fileSystem.getFileStores()) {
            if (isLocalDisk(fs)) {
                totalDiskSpace += fs.getTotalSpace();
                // Used space counts everything not usable by the process, so reserved blocks count
                // as used: 100 GB total with 30 GB usable adds 70 GB.
                usedDiskSpace += fs.getTotalSpace() - fs.getUsableSpace();
            }
        }

        builder.diskCapacityBytes(totalDiskSpace);
        builder.diskUsedBytes(usedDiskSpace);
    }

    private void takeSwapInfo(Hardware.HardwareBuilder builder, SystemInfo systemInfo) {
        GlobalMemory memory = systemInfo.getHardware().getMemory();

        builder.swapCapacityBytes(memory.getVirtualMemory().getSwapTotal());
        builder.swapUsedBytes(memory.getVirtualMemory().getSwapUsed());
    }

    private static boolean isLocalDisk(OSFileStore fs) {
        // Both values are lowercased and matched by substring, so types such as "NFS4" or
        // "devtmpfs" are also excluded.
        String type = fs.getType().toLowerCase();
        String mount = fs.getMount().toLowerCase();

        return !(
                //network file systems
                type.contains("nfs") || type.contains("cifs") || type.contains("smb") ||
                        //tmpfs - a temporary file system stored on the system memory or swap
                        type.contains("tmpfs") ||
                        //proc/sysfs - the /proc filesystem (a pseudo-filesystem which provides an interface to kernel data structures)
                        type.contains("proc") || type.contains("sysfs") ||
                        //mounts under /net, /mnt and /run are skipped whatever their type
                        mount.startsWith("/net") ||
                        mount.startsWith("/mnt") ||
                        mount.startsWith("/run"));
    }

    public void verifyDirectoryPaths(@Valid OsPaths osPaths) {
        logger.debug("verifyPathsOnOs {}", osPaths);

        for (String pathBase64 : osPaths.getPathsBase64()) {
            // The decoded bytes are turned into a String with the platform default charset; input
            // that is not valid Base64 makes the decoder throw IllegalArgumentException.
            String localPath = new String(Base64.getDecoder().decode(pathBase64));
            Path dirPath = Paths.get(localPath);
            // Paths are checked in order, so an exception here means all earlier paths passed.
            if (!Files.exists(dirPath) || !Files.isDirectory(dirPath)) {
                throw new AgentException(MessageFormat.format("Directory {0} does not exist or is not directory or it cannot be determined if the file is a directory or not", localPath));
            }
        }
    }
}
