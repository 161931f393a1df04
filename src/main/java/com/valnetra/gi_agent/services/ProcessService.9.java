package com.valnetra.gi_agent.services;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.model.representation.OracleVariables;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.DBUtils;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.Utils;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessService {

	private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);

	private void verifyDbDirectoryIsAvailable(Configuration configuration, Connection connection) {
		configuration.getGiStatus().addLogMessage("Starting verification #6: DB directory access");
		// Uppercased so the exact match against DIRECTORY_NAME in dba_directories and the rdsadmin
		// calls below all use the same name.
		String backupDirectoryName = configuration.getAwsParameters().getBackupDirectoryName().toUpperCase();
		// testfile log name depends on giid, so at least some uniqueness is assured
		String testFilename = MessageFormat.format("acc_s3_testfile_{0}.log", configuration.getGiid());
		// Every failure in this block is rewrapped into one "Failed to check database directory"
		// exception carrying the inner message, including the two checks thrown below.
		try {
			int directoryCount = 0;
			try (PreparedStatement statement = connection
					.prepareStatement("select count(1) as cnt from dba_directories where DIRECTORY_NAME=?")) {
				statement.setString(1, backupDirectoryName);
				try (ResultSet rs = statement.executeQuery()) {
					if (rs.next()) {
						directoryCount = rs.getInt(1);
					}
				}
			}
			// if directory does not exist - create it;
			if (directoryCount == 0) {
				try (PreparedStatement statement = connection.prepareStatement(
						"BEGIN\n" + " rdsadmin.rdsadmin_util.create_directory(p_directory_name => ?);\n" + "END;")) {
					statement.setString(1, backupDirectoryName);
					statement.executeUpdate();
				}
			}
			// create test file in db directory
			String testFileContent = "Test S3 access from RDS";
			try (PreparedStatement statement = connection.prepareStatement(
					"declare\n" + "my_file utl_file.file_type;\n" + "f_name varchar2(32) := ?;\n"
							+ "dir_name varchar2(32) := ?;\n" + "str_var varchar2(32) := ?;\n" + "begin\n"
							+ "my_file := utl_file.fopen(dir_name, f_name, 'W');\n" + "utl_file.put_line(my_file, str_var);\n"
							+ "utl_file.fclose(my_file);\n" + "end;")) {
				statement.setString(1, testFilename);
				statement.setString(2, backupDirectoryName);
				statement.setString(3, testFileContent);
				statement.executeUpdate();
			}
			// checking result
			int tempFileCount = 0;
			try (PreparedStatement statement = connection.prepareStatement(
					"SELECT count(1) as cnt FROM table(rdsadmin.rds_file_util.listdir(?)) WHERE filename = ?")) {
				statement.setString(1, backupDirectoryName);
				statement.setString(2, testFilename);
				try (ResultSet rs2 = statement.executeQuery()) {
					if (rs2.next()) {
						tempFileCount = rs2.getInt(1);
					}
				}
			}
			// Exactly one listing row must match; zero means the listing does not show the file
			// that utl_file wrote.
			if (tempFileCount != 1) {
				throw new AgentException(
						MessageFormat.format("Cannot create test file in db directory. listdir response:{0}", tempFileCount));
			}
			// Stays empty if no row comes back, so the comparison below fails instead of passing.
			String testFileContentActualText = "";
			try (PreparedStatement statement = connection
					.prepareStatement("SELECT text FROM table(rdsadmin.rds_file_util.read_text_file(?,?))")) {
				statement.setString(1, backupDirectoryName);
				statement.setString(2, testFilename);
				try (ResultSet rs3 = statement.executeQuery()) {
					if (rs3.next()) {
						testFileContentActualText = rs3.getString(1);
					}
				}
			}
			// Only the first line read back is compared; put_line wrote a single line.
			if (!testFileContent.equals(testFileContentActualText)) {
				throw new AgentException(MessageFormat.format(
						"Test file content read error. Expect:''{0}'' to be equal to ''{1}'' ", testFileContent,
						testFileContentActualText));
			}

		} catch (Exception e) {
			throw new AgentException(
					MessageFormat.format("Failed to check database directory. Message: ''{0}''", e.getMessage()));
		}
		// Logged only after every step above has passed.
		configuration.getGiStatus().addLogMessage(MessageFormat.format(
				"Verification #6 [OK] DB directory ''{0}'' exists and test file ''{1}'' can be created there. Test file content passed verification.",
				backupDirectoryName, testFilename));
	}

	/**
	 * Copies a bundled script to a random name, runs it for the SID and home, and returns the
	 * edition parsed from its output. The copy is deleted in the finally block whether the run
	 * succeeds or not.
	 */
	public String getDbEdition(OracleVariables oracleVariables) throws IOException, InterruptedException {
		LinkedList<String> rmList = new LinkedList<>();
		try {
			ArrayList<String> params = new ArrayList<String>() {
				{
					add(oracleVariables.getOracleSid());
					add(oracleVariables.getOracleHome());
				}
			};
			// Copy the extract_db_edition.sh to tempDirectoryPath
			String tempDirectoryPath = FileUtils.getTempDirectoryPath();
			// A random name keeps concurrent calls from overwriting each other's copy in the
			// shared temp directory.
			String targetFileName = UUID.randomUUID() + ".sh";
			File destinationFile = copyResourceFile("oracle/extract_db_edition.sh", tempDirectoryPath, targetFileName);
			changeFileMod(destinationFile);
			// Registered before running so the finally block deletes the copy even when the script
			// fails.
			rmList.add(destinationFile.getAbsolutePath());
			logger.info(
					Utils.currentTimestampBlock("Run oracle extracting DB edition using script on : " + oracleVariables.getOracleSid()));
			String scriptOutput = executeScript(oracleVariables, destinationFile.getAbsolutePath(), params, null);
			List<String> oracleExecutionErrors = getOracleErrorLines(scriptOutput);
			if (oracleExecutionErrors.size() > 1) {
				throw new AgentException(
						MessageFormat.format("Oracle errors during extracting DB edition: {0}",
								org.apache.commons.lang3.StringUtils.join(oracleExecutionErrors, "\r\n")));
			}
			return getOracleEditionSelect(scriptOutput);
		} finally {
			Utils.removeFilesSilently(rmList, null);
		}
	}

	/**
	 * Fails when the pump directory holds any file, or when the local s3fs directory exists and
	 * holds files. A missing s3fs directory passes.
	 */
	private void verifyPumpDirAndS3fsDirDoesNotHaveFiles(Configuration configuration, Connection connection) throws IOException {
		List<String> dbaFiles = new ArrayList<>();
		try (Statement statement = connection.createStatement()) {
			try (ResultSet rs = DBUtils.checkPumpDirectoryQuery(statement, configuration)) {
				while (rs.next()) {
					// Subdirectory entries are ignored; only rows of TYPE "file" make the
					// directory count as non-empty.
					if (rs.getString("TYPE").equals("file")) {
						dbaFiles.add(rs.getString("FILENAME"));
					}
				}
			}
		} catch (Exception e) {
			String msg = MessageFormat.format("Failed to read list of files in pump directory . Message: ''{0}''", e.getMessage());
			logger.error(msg);
			throw new AgentException(msg);
		}
		// Thrown outside the try above, so this message is not rewrapped as a read failure.
		if (!dbaFiles.isEmpty()) {
			String msg = MessageFormat.format("The DBA_DIRECTORY ''{0}'' directory is not empty! List of files:\r\n{1}",
					configuration.getAwsParameters().getBackupDirectoryName(),
					org.apache.commons.lang3.StringUtils.join(dbaFiles, "\r\n"));
			logger.error(msg);
			throw new AgentException(msg);
		} else {
			configuration.getGiStatus().addLogMessage(MessageFormat.format("The DBA_DIRECTORY ''{0}'' directory is empty as expected.",
					configuration.getAwsParameters().getBackupDirectoryName()));
		}
		// check local s3fs dir
		String localS3Path = configuration.getAwsParameters().buildFullS3fsPath();
		if (Files.exists(Paths.get(localS3Path))) {
			List<String> s3Files = Utils.listAllFilesInDir(localS3Path);
			if (!s3Files.isEmpty()) {
				String msg = MessageFormat.format("The local S3FS ''{0}'' directory is not empty! List of files:\r\n{1}", localS3Path,
						org.apache.commons.lang3.StringUtils.join(s3Files, "\r\n"));
				logger.error(msg);
				throw new AgentException(msg);
			} else {
				configuration.getGiStatus()
						.addLogMessage(MessageFormat.format("The local S3FS ''{0}'' directory is empty as expected.", localS3Path));
			}
		} else {
			configuration.getGiStatus().addLogMessage(
					MessageFormat.format("The local S3FS ''{0}'' directory does not exist. It will be automatically created.", localS3Path));
		}
	}
	// Native GI

	public long getMysqlInstancePid(Configuration configuration) throws Exception {
		String mysqlProcessesList = getMysqlDbProcesses(configuration.getMountConfiguration().getTarget(),
				configuration.getMysqlRdsParameters().getOsUser(), configuration.getGiStatus());
		return extractPidFromGrepOutput(configuration, mysqlProcessesList);
	}

	public List<Long> getPgInstancePid(Configuration configuration, String processName) throws Exception {
		String mysqlProcessesList = getPgGiProcesses(processName, configuration.getMountConfiguration().getTarget(),
				configuration.getPgNativeBackupParameters().getStagingDbParameters().getOsUser(), configuration.getGiStatus());
		return extractMultiplePidFromGrepOutput(configuration, mysqlProcessesList);
	}

	/**
	 * Takes the second whitespace-separated column of a line that mentions the mount target as the
	 * PID. For example, "mysql 4242 ... /mnt/x" gives 4242. Returns 0 when no line qualifies, and
	 * any one of them when several do.
	 */
	private static long extractPidFromGrepOutput(Configuration configuration, String mysqlProcessesList) {
		return Arrays.stream(mysqlProcessesList.split("\\r?\\n"))
				.map(s -> {
					// A line with leading whitespace gives an empty first column, so columns[1]
					// holds the user instead of the PID. The numeric check then skips that line.
					String[] columns = s.split("\\s+");
					return (s.contains(configuration.getMountConfiguration().getTarget())
							&& columns.length > 1 && StringUtils.isNumeric(columns[1])) ? columns[1] : null;
				})
				.filter(Objects::nonNull)
				.mapToLong(Long::valueOf)
				.findAny()
				.orElse(0);
	}

	/**
	 * Same parsing as extractPidFromGrepOutput, but keeps every match; the result is an empty list
	 * when none match.
	 */
	private List<Long> extractMultiplePidFromGrepOutput(Configuration configuration, String mysqlProcessesList) {
		return Arrays.stream(mysqlProcessesList.split("\\r?\\n"))
				.map(s -> {
					String[] columns = s.split("\\s+");
					return (s.contains(configuration.getMountConfiguration().getTarget())
							&& columns.length > 1 && StringUtils.isNumeric(columns[1])) ? Long.valueOf(columns[1]) : null;
				})
				.filter(Objects::nonNull).collect(Collectors.toList());
	}

	public String getMysqlDbProcesses(String targetPath, String osUser, GIStatus giStatus) throws Exception {
		String getDbProcessesCommand = GenericCommandBuilder.buildGetMysqlProcessesCommand(targetPath);
		String getDbProcessesCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, getDbProcessesCommand);
		giStatus.addLogMessage(MessageFormat.format("Executing get mysql processes script using command line: {0}",
				getDbProcessesCommandAsOsUser));
		String commandOutput = CommandLineExecutor.executeBashCommand(getDbProcessesCommandAsOsUser, true, giStatus);
		giStatus.addLogMessage(MessageFormat.format("Get mysql processes command line output: {0}", commandOutput));
		return commandOutput;
	}

	public String getPgGiProcesses(String processName, String targetPath, String osUser, GIStatus giStatus) throws Exception {
		String getGiProcessesByMountPathCommand = GenericCommandBuilder.buildGetGiProcessesByMountPathCommand(targetPath, processName);
		String getGiProcessesByMountPathCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser,
				getGiProcessesByMountPathCommand);
		String details = StringUtils.isBlank(processName) ? "" : " and ''" + processName + "'' process";
		giStatus.addLogMessage(
				MessageFormat.format("Executing get GI processes by mount path {0} using command line: {1}", details,
						getGiProcessesByMountPathCommandAsOsUser));
		String commandOutput = CommandLineExecutor.executeBashCommand(getGiProcessesByMountPathCommandAsOsUser, true, giStatus);
		giStatus.addLogMessage(
				MessageFormat.format("Get GI processes by mount path {0} command line output: {1}", details, commandOutput));
		return commandOutput;
	}

	public List<String> getMysqlSuccessLines(String output) {
		// Matches the mysqld start-up line that names a /tmp/acc-mysql-<digits>.sock socket and a
		// port.
		return getLines(output, ".*mysqld.*ready for connections.*\\/tmp\\/acc-mysql-\\d+\\.sock.*port: \\d+.*", null);
	}

	public List<String> getPostgresIntermediateDbStartupSuccessLines(String output) {
		// A cp failure on a history file is the line this treats as a successful start-up.
		return getLines(output, ".*cp: cannot stat.*history.*No such file or directory.*", null);
	}

	public List<String> getPostgresReceivewalSuccessLines(String output) {
		// Each matching line marks a WAL segment that pg_receivewal completed.
		return getLines(output, ".*pg_receivewal: finished segment at.*timeline.*", null);
	}

}
