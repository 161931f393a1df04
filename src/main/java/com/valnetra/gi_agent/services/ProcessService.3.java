package com.valnetra.gi_agent.services;

import com.valnetra.gi_agent.aws.AwsService;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.OracleRDSParameters;
import com.valnetra.gi_agent.model.rds.RdsDirectoryPrivileges;
import com.valnetra.gi_agent.model.rds.RdsInfo;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.DBUtils;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.Utils;
import com.amazonaws.services.s3.AmazonS3;
import com.google.common.base.Charsets;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessService {

	private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);

	private final FileSystemService fileSystemService;

	private final AwsService awsService;

	private static List<String> commonExcludedErrorCodes;

	private void verifyS3ExistsOnAwsAccount(AmazonS3 s3Client, String bucketName) {
		String s3Region = null;
		try {
			s3Region = awsService.getS3Region(s3Client, bucketName);
		} catch (Exception e) {
			logger.warn("Could not define whether S3 exists on AWS or not due to exception", e);

		}
		if (StringUtils.isBlank(s3Region)) {
			throw new AgentException(MessageFormat.format("S3 bucket name {0} does not exist on AWS", bucketName));
		}
	}

	private void verifyOracleRdsEnvironment(Configuration configuration) throws Exception {
		OracleRDSParameters oracleRdsParameters = configuration.getOracleRdsParameters();
		verifySidIsNotRunning(configuration);
		verifyS3fsIsInstalled(configuration);
		verifyJdbcConnectionToRds(configuration);

		try (Connection connection = DBUtils.openOracleJdbcConnection(oracleRdsParameters.getHostname(), oracleRdsParameters.getPort(),
				oracleRdsParameters.getServiceName(), oracleRdsParameters.getUser(), oracleRdsParameters.getPassword());) {
			verifyForceLoggingIsEnabledInRds(configuration, connection);
			verifyRdsArchivelogRetention(configuration, connection);
			verifyDbDirectoryIsAvailable(configuration, connection);
			s3BucketMountOrReuse(configuration);
			verifyRdsCopyToS3BucketFolder(configuration, connection);
			verifyRdsUserIsRdsAdmin(configuration, connection);
			verifyOracleHomeIsTheSameVersion(configuration, connection);
			verifyS3fsTestFileContentAndRemoveIt(configuration);
		} finally {
			s3BucketUmount(configuration);
		}
	}

	private void verifyS3fsTestFileContentAndRemoveIt(Configuration configuration) throws Exception {
		configuration.getGiStatus().addLogMessage("Starting verification #10: Access to S3 bucket");

		final String testFilename = MessageFormat.format("acc_s3_testfile_{0}.log", configuration.getGiid());
		final String s3fsDirectory = configuration.getAwsParameters().buildFullS3fsPath();
		final String testFilePath = MessageFormat.format("{0}/{1}", s3fsDirectory, testFilename);

		String testFileContent = FileUtils.readFileToString(new File(testFilePath), StandardCharsets.UTF_8);
		if (StringUtils.isNotBlank(testFileContent)) {
			testFileContent = testFileContent.replaceAll("\n", ""); // remove line breaks
		}
		if (!"Test S3 access from RDS".equals(testFileContent)) {
			throw new AgentException(MessageFormat.format("Test file content read error. Expect:''{0}'' to be equal to ''{1}'' ", "Test S3 access from RDS", testFileContent));
		}

		List<String> rmList = new ArrayList<>();
		rmList.add(testFilePath);
		Utils.removeFilesSilently(rmList, null);
		String[] s3fsFilesAndDirectories = Utils.listFilesAndDirectories(s3fsDirectory);

		final String removedFilename = Arrays.stream(s3fsFilesAndDirectories).filter(s -> s.equals(testFilename)).findAny().orElse(null);
		if (StringUtils.isNotBlank(removedFilename)) {
			throw new AgentException(MessageFormat.format("Test file can not be removed from mounted S3FS. Directory:''{0}'' to be equal to ''{1}'' ", s3fsDirectory,
					StringUtils.join(s3fsFilesAndDirectories, " \n")));
		}

		configuration.getGiStatus().addLogMessage(MessageFormat.format(
				"Verification #10 [OK] S3FS test file found ''{0}''. Test file content passed verification. Test file successfully removed.", testFilePath));
	}

	public void s3BucketUmount(Configuration configuration) {
		String mountDetails = fileSystemService.getMountDetails(configuration.getAwsParameters().getS3LocalMountPath(), configuration.getAwsParameters().buildFullS3fsPath(), false);
		if (mountDetails != null) {
			fileSystemService.unmount(configuration.getAwsParameters().getS3LocalMountPath(), true);
		}
	}

	private void verifyRdsCopyToS3BucketFolder(Configuration configuration, Connection connection) throws IOException {
		configuration.getGiStatus().addLogMessage("Starting verification #7: Access to S3 bucket");

		final String testFilename = MessageFormat.format("acc_s3_testfile_{0}.log", configuration.getGiid());
		final String testFilePath = MessageFormat.format("{0}/{1}", configuration.getAwsParameters().buildFullS3fsPath(), testFilename);
		transferBackupToS3AndWaitForCompletion(configuration, connection, testFilename);

		String testFileContent = FileUtils.readFileToString(new File(testFilePath), Charsets.UTF_8);
		if (Utils.isEmpty(testFileContent)) {
			throw new AgentException(MessageFormat.format("Cannot access S3 bucket {0} using access key {1}/{2}.", configuration.getAwsParameters().getS3BucketName(),
					Utils.maskPassword(configuration.getAwsParameters().getCredentialsAccessKeyId()), Utils.maskPassword(configuration.getAwsParameters().getCredentialsSecretAccessKey())));
		}
		if (StringUtils.isNotBlank(testFileContent)) {
			testFileContent = testFileContent.replaceAll("\n", ""); // remove line breaks
		}
		if (StringUtils.isBlank(testFileContent) || !testFileContent.equals("Test S3 access from RDS")) {
			throw new AgentException(MessageFormat.format("Test file content read error. Expect:`{0}` to be equal to `{1}` ", "Test S3 access from RDS", testFileContent));
		}
		configuration.getGiStatus().addLogMessage(MessageFormat
				.format("Verification #7 [OK] Transfer test file ''{0}'' from backup directory to S3 ''{1}'' completed successfully", testFilename, testFilePath));
	}

	private void verifyRdsArchivelogRetention(Configuration configuration, Connection connection) throws SQLException {
		configuration.getGiStatus().addLogMessage("Starting verification #5: RDS archivelog retention");

		Integer archivelogRetention = getRdsArchivelogRetention(connection);
		if(archivelogRetention == null || archivelogRetention == 0) {
			throw new AgentException(
						"Archivelog retention hours should be > 0. Current value: " + 
						((archivelogRetention != null) ? archivelogRetention : "null")
					);
		}

		configuration.getGiStatus().addLogMessage("Verification #5 [OK] RDS archivelog retention hours > 0. Current value: " + archivelogRetention);
	}

	private static Integer getRdsArchivelogRetention(Connection connection) throws SQLException {
		String hoursOutput = null;
		Integer hours = null;
		
		try (Statement statement = connection.createStatement(); ) {
			ResultSet rs = statement.executeQuery("SELECT value FROM rdsadmin.rds_configuration WHERE name = 'archivelog retention hours'");
			if (rs.next()) {
			    hoursOutput = rs.getString(1);
			}
		}

		if (StringUtils.isNotBlank(hoursOutput) && StringUtils.isNumeric(hoursOutput)) {
			hours = Integer.parseInt(hoursOutput);
		}

		return hours;
	}

	private void verifyForceLoggingIsEnabledInRds(Configuration configuration, Connection connection) {
		configuration.getGiStatus().addLogMessage("Starting verification #4: Force logging in Rds");

		boolean isForceLoginEnabled = isForceLoginEnabled(connection);
		if (!isForceLoginEnabled) {
			throw new AgentException("Force logging is not enabled in RDS. To enable it execute following command:\n"
					+ "exec rdsadmin.rdsadmin_util.force_logging(p_enable => true);");
		}
		configuration.getGiStatus().addLogMessage("Verification #4 [OK] Force logging is enabled in RDS");
	}

	private void verifyRdsUserIsRdsAdmin(Configuration configuration, Connection connection) {
		configuration.getGiStatus().addLogMessage("Starting verification #8: Rds user and permissions");
		boolean accountAlreadyExists = isAccountAlreadyExists(configuration, connection);
		if (!accountAlreadyExists) {
			throw new AgentException("Force logging is not enabled in RDS. To enable it execute following command:\n"
					+ "exec rdsadmin.rdsadmin_util.force_logging(p_enable => true);");
		}
		RdsDirectoryPrivileges directoryPrivileges = getDirectoryPrivileges(configuration, connection);
		if (directoryPrivileges == null) {
			throw new AgentException(MessageFormat.format("Cannot find RDS directory ''{0}''", configuration.getAwsParameters().getBackupDirectoryName().toUpperCase()));
		}
		if (!directoryPrivileges.isRead() || !directoryPrivileges.isWrite()) {
			throw new AgentException(MessageFormat.format("Insufficient {0} privileges to work with TDS directory ''{1}''", directoryPrivileges.isRead() ? "WRITE" : "READ",
					configuration.getAwsParameters().getBackupDirectoryName().toUpperCase()));
		}
		configuration.getGiStatus().addLogMessage("Verification #8 [OK] DB user is RDS Admin with read&write permissions");
	}

	private void verifyOracleHomeIsTheSameVersion(Configuration configuration, Connection connection) {
		configuration.getGiStatus().addLogMessage("Starting verification #9: Oracle home version");
		List<String> rmList = new ArrayList<>();

		try {
			RdsInfo rdsInfo = getRdsInfo(configuration, connection);

			final String scriptsPath = MessageFormat.format("{0}/scripts", configuration.getMountConfiguration().getTarget());
			createDummyDbFilesOnZfsDirectory(configuration, scriptsPath);
			File databaseInfoScript = copyResourceFile("oracle/rds/get_psu.sh", scriptsPath, "get_psu.sh");
			changeFileMod(databaseInfoScript);
			rmList.add(databaseInfoScript.getAbsolutePath());

			String databaseInfoScriptRunCommand = MessageFormat.format("{0} ''{1}'' ''{2}''", databaseInfoScript.getAbsolutePath(), "DUMMY",
					configuration.getDatabaseConfiguration().getDbHomeDir());
			String recoverDatabaseScriptRunCommandAsDummyUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration.getDatabaseConfiguration().getOsUser(), "DUMMY",
					configuration.getDatabaseConfiguration().toDatabaseVariables().getOracleBase(), configuration.getDatabaseConfiguration().toDatabaseVariables().getOracleHome(),
					databaseInfoScriptRunCommand);

			String databaseInfoScriptOutput = CommandLineExecutor.executeCommandLine(recoverDatabaseScriptRunCommandAsDummyUser, true, configuration.getGiStatus());
			List<String> errorLines = getErrorLines(databaseInfoScriptOutput, new ArrayList<String>(), true, true, false, false);
			if (!errorLines.isEmpty()) {
				String msg = MessageFormat.format("get_psu.sh script execution errors: {0}", StringUtils.join(errorLines, "; "));
				logger.error(msg);
				throw new AgentException(msg);
			}

			List<String> psuLines = getLines(databaseInfoScriptOutput, ".*===psu===.*", "===psu===");
			if (psuLines.isEmpty() || StringUtils.isBlank(psuLines.get(0)) || psuLines.get(0).trim().equalsIgnoreCase("null")) {
				throw new AgentException("Cannot get PSU from local dummy database.");
			}
			String psuFromStagingHost = psuLines.get(0);
			String majorPsuFromStagingHost = Utils.getVersion(psuFromStagingHost, 1);
			String majorPsuFromRdsSide = Utils.getVersion(rdsInfo.getPsu(), 1);

			if (!majorPsuFromStagingHost.equals(majorPsuFromRdsSide)) {
				throw new AgentException(MessageFormat.format("The staging host PSU and RDS PSU versions do not match. Local Oracle PSU ''{0}'' expect to be equal or starts with RDS PSU ''{1}''",
						psuFromStagingHost, rdsInfo.getPsu()));
			}

			// checking timezone
			if (StringUtils.isBlank(rdsInfo.getTimezone()) || !StringUtils.isNumeric(rdsInfo.getTimezone())) {
				throw new AgentException(MessageFormat.format("RDS timezone ''{0}'' must be a number", rdsInfo.getTimezone()));
			}
			String timezonePhysicalFileCommand = MessageFormat.format("export ver={0} ; ls $ORACLE_HOME/oracore/zoneinfo/timezone_$ver.dat | wc -l", rdsInfo.getTimezone());

			String timezonePhysicalFileCommandAsOsUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration.getDatabaseConfiguration().getOsUser(), "DUMMY",
					configuration.getDatabaseConfiguration().toDatabaseVariables().getOracleBase(), configuration.getDatabaseConfiguration().toDatabaseVariables().getOracleHome(),
					timezonePhysicalFileCommand);

			String timezoneFromStagingHost = CommandLineExecutor.executeCommandLine(timezonePhysicalFileCommandAsOsUser, false, configuration.getGiStatus());
			if (StringUtils.isBlank(timezoneFromStagingHost) || !StringUtils.isNumeric(timezoneFromStagingHost) || Integer.parseInt(timezoneFromStagingHost.trim()) < 1) {
				throw new AgentException(MessageFormat.format("Timezone physical file check failed: Timezone ''{0}'' not found on staging host Oracle. Command output: {1}", rdsInfo.getTimezone(),
						timezoneFromStagingHost));
			}

			configuration.getGiStatus().addLogMessage(MessageFormat.format(
					"Verification #9 [OK] The staging host PSU ''{0}'' and RDS PSU ''{1}'' are compatible. Timezone ''{2}'' found on staging host.", psuFromStagingHost, rdsInfo.getPsu(),
					rdsInfo.getTimezone()));
		} catch (Exception e) {
			configuration.getGiStatus()
					.addLogMessage(MessageFormat.format("Verification #9 [WARNING] is not passed but we still continue process. " + "Original error is ''{0}'') ", e.getMessage(), "WARNING"));
		} finally {
			Utils.removeFilesSilently(rmList, configuration.getGiStatus());
		}

	}

	private RdsInfo getRdsInfo(Configuration configuration, Connection connection) {
		String psuFromRdsSide = getPsuFromRdsSide(configuration, connection);
		String timezoneFromRdsSide = getTimezoneFromRdsSide(connection);
		return new RdsInfo(psuFromRdsSide, timezoneFromRdsSide, null, null);
	}

	private void verifyJdbcConnectionToRds(Configuration configuration) {
		configuration.getGiStatus().addLogMessage("Starting verification #3: JDBC connection to RDS database");

		boolean jdbcConnection = checkJdbcConnection(configuration);
		if (!jdbcConnection) {
			throw new AgentException("Can not open JDBC connection to RDS database. Check connection settings");
		}
		configuration.getGiStatus().addLogMessage("Verification #3 [OK] Successfully open JDBC connection to RDS database");

	}

	private void verifyS3fsIsInstalled(Configuration configuration) {
		configuration.getGiStatus().addLogMessage("Starting verification #2: S3FS");

		boolean s3fsInstalled = isS3fsInstalled();
		if (!s3fsInstalled) {
			throw new AgentException("s3fs is not installed on the host. Following "
					+ "command can fix the problem:\n" + "yum install epel-release\n" + "yum install s3fs-fuse\n");
		}
		configuration.getGiStatus().addLogMessage("Verification #2 [OK] S3FS is installed on the agent host");
	}

	private void verifySidIsNotRunning(Configuration configuration) {
		configuration.getGiStatus().addLogMessage("Starting verification #1: required SID access");

		long oraclePmonPid = getOraclePmonPid(configuration.getDatabaseConfiguration().getOsUser(), configuration.getOracleRdsParameters().getServiceName());
		if (oraclePmonPid > 0) {
			throw new AgentException(MessageFormat.format("Oracle instance for {0} is up and running under PID {1,number,#}", configuration.getOracleRdsParameters().getServiceName(), oraclePmonPid));
		}

		String oracleConfiguredInstance = getOracleConfiguredInstance(configuration.getDatabaseConfiguration().getOsUser(), configuration.getOracleRdsParameters().getServiceName());
		if (oracleConfiguredInstance != null) {
			throw new AgentException(MessageFormat.format("Oracle instance for {0} is configured, but not running: {1}", configuration.getOracleRdsParameters().getServiceName(),
					oracleConfiguredInstance));
		}
		configuration.getGiStatus()
				.addLogMessage(MessageFormat.format("Verification #1 [OK] The required ''{0}'' is not running on the staging server", configuration.getOracleRdsParameters().getServiceName()));
	}

	private void s3BucketMountOrReuse(Configuration configuration) throws Exception {
		String osUser = configuration.getDatabaseConfiguration().getOsUser();

		String mountDetails = fileSystemService.getMountDetails(configuration.getAwsParameters().getS3LocalMountPath(), configuration.getAwsParameters().buildFullS3fsPath(), false);

		if (StringUtils.isBlank(mountDetails)) {
			createDirectory(configuration.getAwsParameters().getS3LocalMountPath(), true);

			String changeOwnerForPasswdS3FsCommand = GenericCommandBuilder.changeOwnerCommand(osUser, "dba", configuration.getAwsParameters().getS3LocalMountPath());
			CommandLineExecutor.executeBashCommand(changeOwnerForPasswdS3FsCommand, configuration);

			String osUserUidCommand = "id -u " + shellQuote(osUser);

			String osUserUidOutput = CommandLineExecutor.executeBashCommand(osUserUidCommand, configuration);
			if (StringUtils.isBlank(osUserUidOutput) || !StringUtils.isNumeric(osUserUidOutput)) {
				String msg = MessageFormat.format("Failed to get ''{0}'' uid. ''{1}'' output: {2}", osUser, osUserUidCommand, osUserUidOutput);
				logger.error(msg);
				throw new AgentException(msg);
			}

			final String s3FsMountCommand = (configuration.getAwsParameters().isAuthenticationByCredentials())
					? MessageFormat.format("s3fs {0} {1} -o passwd_file={2} -o allow_other -o umask=0007,uid={3} -o compat_dir",
							shellQuote(configuration.getAwsParameters().getS3BucketName()), shellQuote(configuration.getAwsParameters().getS3LocalMountPath()), "/etc/passwd-s3fs", osUserUidOutput)

					: MessageFormat.format("s3fs {0} {1} -o iam_role={2} -o allow_other -o umask=0007,uid={3} -o compat_dir", shellQuote(configuration.getAwsParameters().getS3BucketName()),
							shellQuote(configuration.getAwsParameters().getS3LocalMountPath()), shellQuote(configuration.getAwsParameters().getIamRole()), osUserUidOutput);

			final String s3FsMountCommandOutput = CommandLineExecutor.executeBashCommand(s3FsMountCommand, configuration);

			List<String> errorLines = getAnyErrorLines(s3FsMountCommandOutput, null);
			if (!errorLines.isEmpty()) {
				String msg = MessageFormat.format("Failed to mount S3FS. Message: ''{0}''", s3FsMountCommandOutput);
				logger.error(msg);
				throw new AgentException(msg);
			}

			configuration.getGiStatus().addLogMessage(MessageFormat.format("S3 bucket mount completed successfully, path: {0}", configuration.getAwsParameters().buildFullS3fsPath()))
					.setStagePercent(30);
		} else {
			configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Drive mounted as: " + mountDetails));
			fileSystemService.checkTargetDirectoryWritePermission(configuration.getAwsParameters().getS3LocalMountPath(), configuration.getGiStatus().getLogs());
			configuration.getGiStatus().getLogs()
					.add(Utils.currentTimestampBlock(MessageFormat.format("Already mounted NFS {0} successfully verified and can be reused.", configuration.getAwsParameters().getS3LocalMountPath())));
		}
	}

	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
	}
}
