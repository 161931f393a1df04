/*
 * Prepares and inspects mounted network file systems through shell commands.
 * createDirectoryAndMount creates the target directory and runs a mount command built by
 * GenericCommandBuilder, recording progress in a caller-supplied log list. unmount and the mount
 * listing use CommandLineExecutor the same way and wrap failures in AgentException.
 * getMountDetails searches that listing line by line, and checkTargetDirectoryWritePermission
 * validates a mount point before use. The two create methods write marker files into the mount
 * target.
 */
package com.valnetra.gi_agent.services;

import com.valnetra.gi_agent.GeneratorAppConfiguration;
import com.valnetra.gi_agent.enums.VolumeType;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.WalletConfiguration;
import com.valnetra.gi_agent.model.representation.MountConfiguration;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class FileSystemService {

    public static final int MOUNT_TIMEOUT = 600;

    final GeneratorAppConfiguration configuration;

    @Inject
    public FileSystemService(GeneratorAppConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * The logs list is appended to and must be mutable. A failure to create the directory stops
     * the method before any mount is attempted.
     */
    public void createDirectoryAndMount(MountConfiguration mountConfiguration, boolean isClusterDB, List<String> logs, VolumeType volumeType) throws Exception {

        logs.add(Utils.currentTimestampBlock(MessageFormat.format("Create target directory ''{0}''",
                mountConfiguration.getTarget()), "DEBUG"));

        try {

            // Passing false means a non-zero exit code is not ignored.
            CommandLineExecutor.executeCommand(GenericCommandBuilder.buildCreateDirectoryCommand(mountConfiguration.getTarget())
                    , false
            );

        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to create target directory - {0}", e.getMessage()));
        }

        // mount

        String mountCommand = GenericCommandBuilder.
                buildMountCommand(mountConfiguration, isClusterDB, volumeType);

        // With a non-blank mount option and isClusterDB true, the text reads "Use 'mount' with
        // custom options command to attach network file system for cluster database: " followed by
        // the command. MessageFormat turns each doubled quote into a single one.
        String msg = MessageFormat.format("Use ''mount''{0}command to attach network file system{1}: {2}",
                (StringUtils.isNotBlank(mountConfiguration.getMountOpt())) ? " with custom options " : " ", isClusterDB ? " for cluster database" : "", mountCommand);

        logs.add(Utils.currentTimestampBlock(msg, "DEBUG"));

        String mountCommandOutput = CommandLineExecutor.executeBashCommand(mountCommand, logs);

        // Success is judged by silence: any output at all from the mount command, even a warning,
        // is treated as failure.
        if (StringUtils.isNotEmpty(mountCommandOutput)) {
            throw new AgentException(MessageFormat.format("Error on mount command: ''{0}''. Command output: ''{1}'' ", mountCommand, mountCommandOutput));
        }
    }
    
    public String unmount(MountConfiguration mountConfiguration) throws Exception {
        // Always checks the exit code. Use the two-argument form to tolerate a failed unmount.
        return unmount(mountConfiguration.getTarget(), false);
    }

    public String unmount(String target, boolean ignoreExitCode) throws AgentException {
        try {
            return CommandLineExecutor.executeCommand(GenericCommandBuilder.buildUnmountCommand(target)
                    , ignoreExitCode
            );
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to unmount file system - {0}", e.getMessage()));
        }
    }

    private String listsAllMountedFilesystems() throws AgentException {
        try {
            return CommandLineExecutor.executeCommand(GenericCommandBuilder.buildAllMountedFilesystems()
                    , false
            );
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to create target directory - {0}", e.getMessage()));
        }
    }

    public List<String> getAllMountedPoints () throws AgentException {
        String allMountedFilesystems = listsAllMountedFilesystems();
        // Splits on the platform line separator. Empty command output gives a one-element list
        // holding an empty string.
        return Arrays.asList(allMountedFilesystems.split(System.getProperty("line.separator")));
    }

    public String getMountDetails(MountConfiguration mountConfiguration, boolean bothMatch) {
        return getMountDetails(mountConfiguration.getSource(), mountConfiguration.getTarget(), bothMatch);
    }

    public String getMountDetails(String source, String target, boolean bothMatch) {
        List<String> mountPoints = getAllMountedPoints();
        for (String line : mountPoints) {
            // With bothMatch, a line must contain both source and target; otherwise either one is
            // enough. Matching is by substring, so a target of /mnt/a also matches a line naming
            // /mnt/ab, and an empty source matches every line.
            if (bothMatch ? (!line.contains(source) || !line.contains(target)) : (!line.contains(source) && !line.contains(target))) {
                continue;
            }
            // The first matching line wins; null means no line matched.
            return line;
        }
        return null;
    }

    public void checkTargetDirectoryWritePermission(String targetDirectory, List<String> logs) throws Exception {

        File mountDirectory = new File(targetDirectory);
        String msg;
        // Existence is checked before writability so the message names the actual problem. Each
        // failure is both logged and thrown.
        if (!mountDirectory.exists()) {
            msg = MessageFormat.format("Mount directory {0} does not exists", targetDirectory);
            logs.add(Utils.currentTimestampBlock(msg));
            throw new AgentException(msg);
        }

        if (!mountDirectory.canWrite()) {
            msg = MessageFormat.format("Application is not allowed to write into the directory ''{0}''",
                    targetDirectory);
            logs.add(Utils.currentTimestampBlock(msg));
            throw new AgentException(msg);
        }

        logs.add(Utils.currentTimestampBlock("Target directory write permission check completed successfully."));

    }

    public File createFlagFile(Configuration configuration, boolean isClustered) throws IOException {
        String flagFilename = ProcessService.getRecoveryFlagFilename(configuration, isClustered);
        File flagFile = new File(configuration.getMountConfiguration().getTarget(), flagFilename);
        // The content is the current Unix time in seconds, e.g. 1000500 ms becomes 1000. Any
        // existing flag file is overwritten.
        FileUtils.writeStringToFile(flagFile, String.valueOf(System.currentTimeMillis()/1000), StandardCharsets.UTF_8);
        return flagFile;
    }

    public File createWalletFile(Configuration configuration, WalletConfiguration walletConfiguration) throws IOException {
        File walletFile = new File(configuration.getMountConfiguration().getTarget(), "wallet.path");
        // Writes two lines: the wallet path, then the name of its source enum constant.
        FileUtils.writeLines(walletFile, Arrays.asList(walletConfiguration.getPath(), walletConfiguration.getSource().name()));
        return walletFile;
    }
}
