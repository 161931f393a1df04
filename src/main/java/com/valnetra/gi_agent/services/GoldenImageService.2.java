package com.valnetra.gi_agent.services;
import com.valnetra.gi_agent.aws.AwsService;
import com.valnetra.gi_agent.aws.S3Credentials;
import com.valnetra.gi_agent.enums.Constants;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.MssqlConfiguration;
import com.valnetra.gi_agent.model.MssqlDbStructureInfo;
import com.valnetra.gi_agent.model.azure.AzureBackupFileInfo;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.amazonaws.services.s3.AmazonS3;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.multipart.MultipartConfiguration;
import software.amazon.awssdk.transfer.s3.S3TransferManager;

public class GoldenImageService{
	
	private final long azureMssqlStripeSizeBytes;
	
	private final ProcessService processService;
	
	private final DatabaseService databaseService;
	
	private final AwsService awsService;
	
	private static void cleanupPreviousGiData(MssqlConfiguration configuration, String volumePath) throws IOException{
		Path accTempDirectoryPath = Paths.get("C:" + File.separator + "acc_temp");
		Path localXtpDirectoryPath = Paths.get(accTempDirectoryPath + File.separator + configuration.getGiid());
		
		FileUtils.deleteQuietly(localXtpDirectoryPath.toFile());
		
		configuration.getGiStatus().addLogMessage("Successfully cleaned local XTP storage folder: " + localXtpDirectoryPath);
		FileUtils.cleanDirectory(new File(volumePath));
		configuration.getGiStatus().addLogMessage("Successfully cleaned NFS  folder: " + volumePath);
	}
	
	private void dropSasCredentials(MssqlConfiguration configuration, boolean isRemote){
		String target = isRemote ? "remote" : "local";
		String dropCredentialsCommand = isRemote ?
				MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance ''{0},{1,number,#}'' -Database ''{2}'' -Username ''{3}'' -Password ''{4}''  -QueryTimeout 0 -query ''DROP CREDENTIAL [https://{5}.blob.core.windows.net/{6}]'' ",
						configuration.getMssqlAzureParameters().getEndpoint(),
						configuration.getMssqlAzureParameters().getPort(),
						configuration.getMssqlAzureParameters().getDatabaseName(),
						configuration.getMssqlAzureParameters().getUser(),
						configuration.getMssqlAzureParameters().getPassword(),
						configuration.getMssqlAzureParameters().getStorageAccountName(),
						configuration.getMssqlAzureParameters().getBlobContainerName()
				)
				:
				MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance ''{0}'' -QueryTimeout 0 -query ''DROP CREDENTIAL [https://{1}.blob.core.windows.net/{2}]''",
						Constants.getFullInstanceName(configuration.getMountConfiguration().getInstanceName()),
						configuration.getMssqlAzureParameters().getStorageAccountName(),
						configuration.getMssqlAzureParameters().getBlobContainerName()
				);
		
		// The logged command has the password masked
		configuration.getGiStatus().addLogMessage(MessageFormat.format("Execute the credential cleanup command for {0} instance:\n{1}", target,
				StringUtils.replace(dropCredentialsCommand, configuration.getMssqlAzureParameters().getPassword(), "****")));
		
		String dropCredentialsCommandOutput = CommandLineExecutor.executeCommandLine(dropCredentialsCommand, true, null);
		List<String> invokeSqlcmdErrorLines = processService.getInvokeSqlcmdErrorLines(dropCredentialsCommandOutput);
		
		if(!invokeSqlcmdErrorLines.isEmpty()){
			if(invokeSqlcmdErrorLines.get(0).matches(".*Cannot drop the credential.*because it does not exist.*")
					|| invokeSqlcmdErrorLines.get(0).matches(".*Cannot drop the credential.*because it is being used.*")){
				configuration.getGiStatus().addLogMessage(MessageFormat.format("An ignorable error has been detected for {0} instance:\n{1}", target, dropCredentialsCommandOutput));
			} else{
				throw new AgentException(MessageFormat.format("Error on drop credentials for {0} instance: {1}", target, dropCredentialsCommandOutput));
			}
		} else{
			configuration.getGiStatus().addLogMessage(MessageFormat.format("Permission drop for {0} instance was successful: (no output)", target));
		}
	}
	
	private void registerSasCredentials(MssqlConfiguration configuration, boolean isRemote){
		String target = isRemote ? "remote" : "local";
		String createCredentialsCommand = isRemote ?
				MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance ''{0},{1,number,#}'' -Database ''{2}'' -Username ''{3}'' -Password ''{4}''  -QueryTimeout 0 -query \"\"CREATE CREDENTIAL [https://{5}.blob.core.windows.net/{6}] WITH IDENTITY = ''SHARED ACCESS SIGNATURE'' , SECRET = ''{7}''\"\"",
						configuration.getMssqlAzureParameters().getEndpoint(),
						configuration.getMssqlAzureParameters().getPort(),
						configuration.getMssqlAzureParameters().getDatabaseName(),
						configuration.getMssqlAzureParameters().getUser(),
						configuration.getMssqlAzureParameters().getPassword(),
						configuration.getMssqlAzureParameters().getStorageAccountName(),
						configuration.getMssqlAzureParameters().getBlobContainerName(),
						configuration.getMssqlAzureParameters().getSasToken()
				)
				:
				MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance ''{0}'' -QueryTimeout 0 -query \"\"CREATE CREDENTIAL [https://{1}.blob.core.windows.net/{2}] WITH IDENTITY = ''SHARED ACCESS SIGNATURE'' , SECRET = ''{3}''\"\"",
						Constants.getFullInstanceName(configuration.getMountConfiguration().getInstanceName()),
						configuration.getMssqlAzureParameters().getStorageAccountName(),
						configuration.getMssqlAzureParameters().getBlobContainerName(),
						configuration.getMssqlAzureParameters().getSasToken()
				);
		
		// The logged command has the password and the SAS token masked
		String maskedCreateCredentialsCommand = StringUtils.replace(
				StringUtils.replace(createCredentialsCommand, configuration.getMssqlAzureParameters().getPassword(), "****"),
				configuration.getMssqlAzureParameters().getSasToken(), "****");
		configuration.getGiStatus().addLogMessage(MessageFormat.format("Create a credential for {0} instance:\n{1}", target, maskedCreateCredentialsCommand));
		
		String createCredentialsCommandOutput = CommandLineExecutor.executeCommandLine(createCredentialsCommand, true, null);
		List<String> invokeSqlcmdErrorLines = processService.getInvokeSqlcmdErrorLines(createCredentialsCommandOutput);
		
		if(!invokeSqlcmdErrorLines.isEmpty()){
			if(invokeSqlcmdErrorLines.get(0).matches(".*The credential with name.*already exists.*")){
				configuration.getGiStatus().addLogMessage(MessageFormat.format("An ignorable error has been detected for {0} instance:\n{1}", target, createCredentialsCommandOutput));
			} else{
				throw new AgentException(MessageFormat.format("Error during creating credentials for {0} instance: {1}", target, createCredentialsCommandOutput));
			}
		} else{
			configuration.getGiStatus().addLogMessage(MessageFormat.format("Credential creation for {0} instance was successful: (no output)", target));
		}
	}
	
	// Backup source Azure SQL Server Managed Instance and Store data on Azure Storage Account
	private List<String> backupAzureSourceDatabase(MssqlConfiguration configuration){
		// Expected backup file count
		long cloudMssqlDbSize = databaseService.getCloudMssqlDbSize(configuration.getMssqlAzureParameters());
		configuration.getGiStatus().setDbSize(cloudMssqlDbSize);
		
		long expectBackupFilesCount = (cloudMssqlDbSize / azureMssqlStripeSizeBytes) + 1;
		configuration.getGiStatus().addLogMessage(MessageFormat.format(
				"Cloud database ''{0}'' has a size of {1} and its backup should be split into {2,number,#} files ({3} per stripe)",
				configuration.getMssqlAzureParameters().getDatabaseName(),
				FileUtils.byteCountToDisplaySize(cloudMssqlDbSize),
				expectBackupFilesCount,
				FileUtils.byteCountToDisplaySize(azureMssqlStripeSizeBytes)
		));
		
		// Create physical backup file names
		List<String> physicalBackupFiles = new ArrayList<>();
		for(int i = 0; i < expectBackupFilesCount; i++){
			physicalBackupFiles.add(
					MessageFormat.format("https://{0}.blob.core.windows.net/{1}/acc_{2}_{3,number,#}.bak",
							configuration.getMssqlAzureParameters().getStorageAccountName(),
							configuration.getMssqlAzureParameters().getBlobContainerName(),
							configuration.getMssqlAzureParameters().getDatabaseName(),
							i + 1
					)
			);
		}
		String azurePhysicalFilesUrl = azurePhysicalFilesToUrl(physicalBackupFiles);
		
		String backupSourceDatabaseCommand = MessageFormat.format(
				"Invoke-Sqlcmd -TrustServerCertificate -ServerInstance ''{0},{1,number,#}'' -Database ''{2}'' -Username ''{3}'' -Password ''{4}''  -QueryTimeout 0 -query \"\"BACKUP DATABASE [{5}] TO {6} WITH COPY_ONLY, MAXTRANSFERSIZE = {7,number,#}, FORMAT, CHECKSUM{8}\"\"",
				configuration.getMssqlAzureParameters().getEndpoint(),
				configuration.getMssqlAzureParameters().getPort(),
				configuration.getMssqlAzureParameters().getDatabaseName(),
				configuration.getMssqlAzureParameters().getUser(),
				configuration.getMssqlAzureParameters().getPassword(),
				configuration.getMssqlAzureParameters().getDatabaseName(),
				azurePhysicalFilesUrl,
				configuration.getMssqlAzureParameters().getMaxTransferBlockSizeBytes(),
				configuration.getMssqlAzureParameters().isCompressedBackup() ? ", COMPRESSION" : ""
		);
		
		configuration.getGiStatus().addLogMessage("Run backup of the source database in the Azure SQL Server managed instance:\n"
				+ StringUtils.replace(backupSourceDatabaseCommand, configuration.getMssqlAzureParameters().getPassword(), "****"));
		
		String backupSourceDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(backupSourceDatabaseCommand, true, null);
		List<String> invokeSqlcmdErrorLines = processService.getInvokeSqlcmdErrorLines(backupSourceDatabaseCommandOutput);
		
		if(!invokeSqlcmdErrorLines.isEmpty()){
			if(invokeSqlcmdErrorLines.get(0).matches(".*The file.*exists on.*")){
				configuration.getGiStatus().addLogMessage("An ignorable error has been detected:\n" + backupSourceDatabaseCommandOutput);
			} else{
				throw new AgentException(MessageFormat.format("Error on creating backup of the source database: {0}", backupSourceDatabaseCommandOutput));
			}
		} else{
			configuration.getGiStatus().addLogMessage("Backup of the source database was successful: (no output)");
		}
		return physicalBackupFiles;
	}
	
	private List<AzureBackupFileInfo> getLogicalNamesFromAzureBackup(MssqlConfiguration configuration, List<String> physicalBackupFiles){
		String azurePhysicalFilesUrl = azurePhysicalFilesToUrl(physicalBackupFiles);
		
		String logicalNamesFromBackupCommand = MessageFormat.format(
				"Invoke-Sqlcmd -TrustServerCertificate -ServerInstance ''{0},{1,number,#}'' -Database ''{2}'' -Username ''{3}'' -Password ''{4}''  -QueryTimeout 0 -Query \"\"\"RESTORE FILELISTONLY FROM {5} \"\"\" | Out-String -width 9999",
				configuration.getMssqlAzureParameters().getEndpoint(),
				configuration.getMssqlAzureParameters().getPort(),
				configuration.getMssqlAzureParameters().getDatabaseName(),
				configuration.getMssqlAzureParameters().getUser(),
				configuration.getMssqlAzureParameters().getPassword(),
				azurePhysicalFilesUrl
		);
		configuration.getGiStatus().addLogMessage("Retrieving logical names from Azure backup command:\n"
				+ StringUtils.replace(logicalNamesFromBackupCommand, configuration.getMssqlAzureParameters().getPassword(), "****"));
		
		String logicalNamesFromBackupCommandOutput = CommandLineExecutor.executeCommandLine(logicalNamesFromBackupCommand, true, null);
		List<String> invokeSqlcmdErrorLines = processService.getInvokeSqlcmdErrorLines(logicalNamesFromBackupCommandOutput);
		if(!invokeSqlcmdErrorLines.isEmpty()){
			throw new AgentException(MessageFormat.format("Error on retrieving logical names from Azure backup: {0} ", logicalNamesFromBackupCommandOutput));
		}
		
		List<AzureBackupFileInfo> logicalBackupFiles = parseAzureLogicalBackupFileInfo(logicalNamesFromBackupCommandOutput);
		if(logicalBackupFiles.isEmpty()){
			throw new AgentException(MessageFormat.format(
					"Failed to retrieve logical names from backup: no files were found.", logicalBackupFiles.size()));
		}
		
		configuration.getGiStatus().addLogMessage(MessageFormat.format(
				"Retrieving logical names from backup completed successfully: {0,number,#} files were found.", logicalBackupFiles.size()));
		
		return logicalBackupFiles;
	}
	
	public static List<AzureBackupFileInfo> parseAzureLogicalBackupFileInfo(String text){
		List<AzureBackupFileInfo> azureBackupFileInfoList = new ArrayList<>();
		
		String logicalName = "";
		String physicalName = "";
		
		String[] logLines = text.split("\\r?\\n");
		
		for(String line: logLines){
			if(StringUtils.isNotBlank(line) && line.contains(":")){
				String key = line.substring(0, line.indexOf(":")).trim();
				String value = line.substring(line.indexOf(":") + 1).trim();
				
				switch(key){
					case "LogicalName":{
						logicalName = value;
						break;
					}
					case "PhysicalName":{
						physicalName = value;
						break;
					}
					case "FileId":{
						int fileId = Integer.parseInt(value);
						azureBackupFileInfoList.add(new AzureBackupFileInfo(logicalName, physicalName, fileId));
						break;
					}
				}
			}
		}
		
		return azureBackupFileInfoList;
	}
	
	public static List<MssqlDbStructureInfo> parseMssqlDbStructureInfo(String text){
		List<MssqlDbStructureInfo> mssqlDbStructureInfoList = new ArrayList<>();
		
		MssqlDbStructureInfo record = new MssqlDbStructureInfo();
		
		String[] outputLines = text.split("\\r?\\n");
		
		for(String line: outputLines){
			if(StringUtils.isNotBlank(line) && line.contains(":")){
				String key = line.substring(0, line.indexOf(":")).trim();
				String value = line.substring(line.indexOf(":") + 1).trim();
				
				switch(key){
					case "fileGroupName":{
						record.setFileGroupName(value);
						break;
					}
					case "fileGroupID":{
						record.setFileGroupID(StringUtils.isNotBlank(value) && NumberUtils.isDigits(value) ? Long.parseLong(value) : 0L);
						break;
					}
					case "fileGroupDescription":{
						record.setFileGroupDescription(value);
						break;
					}
					case "fileID":{
						record.setFileID(StringUtils.isNotBlank(value) && NumberUtils.isDigits(value) ? Long.parseLong(value) : 0L);
						break;
					}
					case "fileLogicalName":{
						record.setFileLogicalName(value);
						break;
					}
					case "filePhysicalName":{
						record.setFilePhysicalName(value);
						break;
					}
					case "fileDescription":{
						record.setFileDescription(value);
						
						mssqlDbStructureInfoList.add(record);
						record = new MssqlDbStructureInfo();
						
						break;
					}
				}
			}
		}
		
		return mssqlDbStructureInfoList;
	}
	
	// Restore the Azure backup into the local instance as the intermediate database
	private void restoreAzureDatabase(MssqlConfiguration configuration, List<String> physicalBackupFiles, List<AzureBackupFileInfo> logicalBackupFiles, String volumePath) throws IOException{
		String azurePhysicalFilesUrl = azurePhysicalFilesToUrl(physicalBackupFiles);
		
		Path accTempDirectoryPath = Paths.get("C:" + File.separator + "acc_temp");
		if(!accTempDirectoryPath.toAbsolutePath().toFile().exists()){
			Files.createDirectory(accTempDirectoryPath);
		}
		
		Path localXtpDirectoryPath = Paths.get(accTempDirectoryPath + File.separator +configuration.getGiid());
		if(!localXtpDirectoryPath.toAbsolutePath().toFile().exists()){
			Files.createDirectory(localXtpDirectoryPath);
		}
		
		String  localXtpDirectory = localXtpDirectoryPath + File.separator;
		configuration.getGiStatus().addLogMessage(MessageFormat.format("Use local directory {0} to save XTP", localXtpDirectory));
		
		StringBuilder sb = new StringBuilder(MessageFormat.format(
				"Invoke-Sqlcmd -TrustServerCertificate -ServerInstance ''{0}'' -QueryTimeout 0 -query \"\"RESTORE DATABASE [{1}] FROM {2} WITH ",
				Constants.getFullInstanceName(configuration.getMountConfiguration().getInstanceName()),
				configuration.getMssqlIntermediateDbConfiguration().getDbName(),
				azurePhysicalFilesUrl
		));
		
		// XTP files go to the local folder, all other files to the volume
		for(AzureBackupFileInfo backupFile: logicalBackupFiles){
			
			String fileExtension = FilenameUtils.getExtension(backupFile.getPhysicalName());
			sb.append(MessageFormat.format(" MOVE ''{0}'' TO ''{1}acc_{2}_{3,number,#}{4}'',",
					backupFile.getLogicalName(),
					fileExtension.equalsIgnoreCase("XTP") ? localXtpDirectory : volumePath,
					configuration.getMssqlIntermediateDbConfiguration().getDbName(),
					backupFile.getFileId(),
					StringUtils.isBlank(fileExtension) ? "" : "." + fileExtension
			));
		}
		
		sb.deleteCharAt(sb.length() - 1);
		sb.append("\"\"");
		
		String restoreDatabaseCommand = sb.toString();
		configuration.getGiStatus().addLogMessage("Restore Azure database script:\n" + restoreDatabaseCommand);
		
		String restoreDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(restoreDatabaseCommand, true, null);
		List<String> invokeSqlcmdErrorLines = processService.getInvokeSqlcmdErrorLines(restoreDatabaseCommandOutput);
		if(!invokeSqlcmdErrorLines.isEmpty()){
			throw new AgentException(MessageFormat.format("Error on restoring Azure database: {0}", restoreDatabaseCommandOutput));
		}
		configuration.getGiStatus().addLogMessage("Restore Azure database was successful: (no output)");
	}
	
	private void downloadS3BucketToLocalFolder(MssqlConfiguration configuration){
		AmazonS3 s3Client = awsService.getS3Client(new S3Credentials(configuration.getAwsParameters().getCredentialsAccessKeyId(), configuration.getAwsParameters().getCredentialsSecretAccessKey()));
		
		String s3Region = awsService.getS3Region(s3Client, configuration.getAwsParameters().getS3BucketName());
		if(StringUtils.isNotBlank(s3Region) && s3Region.equalsIgnoreCase("US")){
			s3Region = awsService.getS3RegionName(s3Client);
		}
		
		S3AsyncClient s3AsyncClient = S3AsyncClient.builder()
				.multipartEnabled(true)
				.credentialsProvider(() -> AwsBasicCredentials.create(configuration.getAwsParameters().getCredentialsAccessKeyId(), configuration.getAwsParameters().getCredentialsSecretAccessKey()))
				.region(Region.of(s3Region))
				.multipartConfiguration(MultipartConfiguration.builder()
						.minimumPartSizeInBytes(10485760L)        // 10 MB
						.apiCallBufferSizeInBytes(33554432L)      // 32 MB buffer
						.build())
				.build();
		
		S3TransferManager transferManager = S3TransferManager.builder()
				.s3Client(s3AsyncClient)
				.build();
		
		try{
			awsService.downloadObjectsToDirectory(transferManager, configuration);
		} finally{
			transferManager.close();
			s3AsyncClient.close();
		}
	}
	
}
