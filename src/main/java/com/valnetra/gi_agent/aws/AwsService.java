/*
 * Checks whether AWS resources are set up for SQL Server backup and restore through S3, and moves
 * data between an S3 bucket and a local directory. Most RDS checks first find the instance whose
 * endpoint address and port match through getDBInstance, and getOptionGroup builds on that lookup
 * for the option and IAM role checks. hasIamRolePermission reads role names from the instance's
 * option group, then reads each attached policy's default version from IAM and looks for the
 * needed S3 actions on the bucket. Other checks query S3 directly, or run an RDS stored procedure
 * over JDBC. No state is shared between calls; each method uses only the clients and parameters it
 * is given or builds.
 */
package com.valnetra.gi_agent.aws;

import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.MssqlAwsParameters;
import com.valnetra.gi_agent.model.MssqlConfiguration;
import com.amazonaws.auth.policy.Action;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.auth.policy.internal.JsonPolicyReader;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.AmazonRDSClientBuilder;
import com.amazonaws.services.rds.model.DBInstance;
import com.amazonaws.services.rds.model.DescribeDBInstancesResult;
import com.amazonaws.services.rds.model.DescribeOptionGroupsResult;
import com.amazonaws.services.rds.model.Option;
import com.amazonaws.services.rds.model.OptionGroup;
import com.amazonaws.services.rds.model.OptionGroupMembership;
import com.amazonaws.services.rds.model.OptionSetting;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.BucketPolicy;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GetBucketOwnershipControlsRequest;
import com.amazonaws.services.s3.model.GetBucketOwnershipControlsResult;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.ownership.OwnershipControls;
import com.amazonaws.services.s3.model.ownership.OwnershipControlsRule;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.iam.IamClient;
import software.amazon.awssdk.services.iam.model.AttachedPolicy;
import software.amazon.awssdk.services.iam.model.GetPolicyVersionRequest;
import software.amazon.awssdk.services.iam.model.GetPolicyVersionResponse;
import software.amazon.awssdk.services.iam.model.ListAttachedRolePoliciesRequest;
import software.amazon.awssdk.services.iam.model.ListAttachedRolePoliciesResponse;
import software.amazon.awssdk.services.iam.model.ListPolicyVersionsRequest;
import software.amazon.awssdk.services.iam.model.ListPolicyVersionsResponse;
import software.amazon.awssdk.services.iam.model.PolicyVersion;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.CompletedDirectoryDownload;
import software.amazon.awssdk.transfer.s3.model.DirectoryDownload;
import software.amazon.awssdk.transfer.s3.model.DownloadDirectoryRequest;

import static com.valnetra.gi_agent.utils.DBUtils.openConnectionToRdsMssql;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Has no instance fields, only static constants, so every method depends only on the clients and
 * values passed to it or built inside it.
 */
public class AwsService {
	private static final Logger logger = LoggerFactory.getLogger(AwsService.class);
	/**
	 * Compared case-insensitively with the name of each option in the instance's option group.
	 */
	private static final String SQLSERVER_BACKUP_RESTORE_OPTION_ID = "SQLSERVER_BACKUP_RESTORE";
	/**
	 * The value of this setting is a role ARN, and findIamRoleNames keeps only the text after its
	 * last slash.
	 */
	private static final String IAM_ROLE_ARN_SETTING_ID = "IAM_ROLE_ARN";
	/**
	 * Each result row is read through its "name" and "value" columns.
	 */
	private static final String RDS_SHOW_CONFIGURATION_STATEMENT = "exec rdsadmin.dbo.rds_show_configuration";
	/**
	 * hasTransactionLogConfiguration throws when no configuration row has this name.
	 */
	private static final String TARGET_S3_ARN_FOR_TLOG_COPY = "target_s3_arn_for_tlog_copy";
	/**
	 * Filled with the bucket name and matched against the whole resource id, so the bucket itself
	 * or any object path under it qualifies; for bucket "b", both "arn:aws:s3:::b" and
	 * "arn:aws:s3:::b/x/y" match, but "arn:aws:s3:::b2" does not.
	 */
	private static final String RESOURCE_PATTERN = "(arn:aws:s3:::%s)(/.*)?";
	/**
	 * All six must appear in the Allow statements of one policy that name the bucket; containsAll
	 * compares exact strings, so a wildcard action such as "s3:*" does not count for any of them.
	 */
	private static final Set<String> NEEDED_IAM_ACTIONS = Sets.newHashSet(
			"s3:ListBucket", //list
			"s3:GetBucketLocation", //getBucketLocation
			"s3:PutObject", //upload
			"s3:GetObject", //download
			"s3:AbortMultipartUpload",
			"s3:ListMultipartUploadParts"
			);

	/**
	 * Filled with bucket and backup directory, for example "b" and "dir" give
	 * "arn:aws:s3:::b/dir", which is compared case-insensitively with the configured transaction
	 * log target.
	 */
	private static final String BACKUP_VALUE_TEMPLATE = "arn:aws:s3:::%s/%s";

	/**
	 * Returns one variable_name/variable_value row for each listed global variable that exists on
	 * the MySQL server.
	 */
	public static final String MYSQL_RDS_SHOW_CONFIGURATION_STATEMENT =
			"SELECT variable_name, variable_value\n" +
					"FROM performance_schema.global_variables\n" +
					"WHERE variable_name IN (\n" +
					"                        'port',\n" +
					"                        'datadir',\n" +
					"                        'max_connections',\n" +
					"                        'innodb_buffer_pool_size',\n" +
					"                        'innodb_log_buffer_size',\n" +
					"                        'innodb_flush_method',\n" +
					"                        'innodb_sync_spin_loops',\n" +
					"                        'innodb_checksum_algorithm',\n" +
					"                        'innodb_adaptive_hash_index',\n" +
					"                        'innodb_buffer_pool_dump_at_shutdown',\n" +
					"                        'innodb_buffer_pool_load_at_startup',\n" +
					"                        'innodb_deadlock_detect',\n" +
					"                        'innodb_doublewrite',\n" +
					"                        'key_buffer_size',\n" +
					"                        'local_infile',\n" +
					"                        'max_binlog_size',\n" +
					"                        'read_buffer_size',\n" +
					"                        'read_rnd_buffer_size',\n" +
					"                        'thread_cache_size',\n" +
					"                        'pid-file',\n" +
					"                        'thread_stack',\n" +
					"                        'tmp_table_size',\n" +
					"                        'max_heap_table_size',\n" +
					"                        'sort_buffer_size',\n" +
					"                        'join_buffer_size',\n" +
					"                        'binlog_format',\n" +
					"                        'sync_binlog',\n" +
					"                        'max_binlog_size',\n" +
					"                        'gtid_mode',\n" +
					"                        'general_log_file',\n" +
					"                        'log_output'\n" +
					"    )\n";

	/**
	 * Has no arguments, so an injector can build it without any dependencies.
	 */
	@Inject
	public AwsService() {
	}

	/**
	 * No region is set, so the builder resolves one through its default region lookup.
	 */
	public AmazonS3 getS3Client(S3Credentials s3Credentials) {
		return AmazonS3ClientBuilder.standard()
				.withCredentials(s3Credentials.buildAWSStaticCredentialsProvider())
				.build();
	}

	/**
	 * Uses the same credentials provider and default region lookup as getS3Client.
	 */
	public AmazonRDS getRdsClient(S3Credentials s3Credentials) {
		return AmazonRDSClientBuilder.standard()
				.withCredentials(s3Credentials.buildAWSStaticCredentialsProvider())
				.build();
	}

	/**
	 * Returns the location S3 reports for the bucket, which may differ from the client's own
	 * region returned by getS3RegionName.
	 */
	public String getS3Region(AmazonS3 s3Client, String bucketName) {
		return s3Client.getBucketLocation(bucketName);
	}

	public String getS3RegionName(AmazonS3 s3Client) {
		return s3Client.getRegionName();
	}

	/**
	 * Drops the last character of the availability zone to get the region, so "us-east-1a" gives
	 * "us-east-1"; returns null when no instance matches the endpoint and port.
	 */
	public String getRdsRegion(AmazonRDS rdsClient, String endPoint, int port) {
		DBInstance dbInstance = getDBInstance(rdsClient, endPoint, port);

		return dbInstance == null ? null : dbInstance.getAvailabilityZone()
				.substring(0, dbInstance.getAvailabilityZone().length() - 1);
	}

	/**
	 * Returns false when no instance matches, when the retention period is null, or when it is 0.
	 */
	public boolean isAutomatedBackupEnabled(final AmazonRDS rdsClient, final String endPoint, final int port) {
		final DBInstance dbInstance = getDBInstance(rdsClient, endPoint, port);

		return dbInstance != null && dbInstance.getBackupRetentionPeriod() != null
				&& dbInstance.getBackupRetentionPeriod() > 0;
	}

	/**
	 * Only the first ownership rule is compared, ignoring case; any exception, including an empty
	 * rule list, is logged and gives false.
	 */
	public boolean hasBucketOwnership(final AmazonS3 s3Client, final String bucketName, final String ownershipRule) {
		final GetBucketOwnershipControlsRequest request = new GetBucketOwnershipControlsRequest();
		request.setBucketName(bucketName);
		try {
			GetBucketOwnershipControlsResult bucketOwnershipControls = s3Client.getBucketOwnershipControls(request);
			OwnershipControls ownershipControls = bucketOwnershipControls.getOwnershipControls();
			OwnershipControlsRule ownershipControlsRule = ownershipControls.getRules().get(0);
			return ownershipControlsRule.getOwnership().equalsIgnoreCase(ownershipRule);

		} catch (Exception e) {
			logger.error("Could not determine bucket ownership rule {} for bucket name {} due to exception ", ownershipRule, bucketName, e);
			return false;
		}
	}

	/**
	 * getOptionGroup reads the instance's engine before its try block, so an endpoint that matches
	 * no instance ends in an exception rather than false.
	 */
	public boolean hasSqlServerBackupRestoreOption(AmazonRDS rdsClient, String endPoint, int port) {
		OptionGroup optionGroup = getOptionGroup(rdsClient, endPoint, port);
		return optionGroup != null && optionGroup.getOptions().stream()
				.anyMatch(option -> option.getOptionName().equalsIgnoreCase(SQLSERVER_BACKUP_RESTORE_OPTION_ID));
	}

	/**
	 * Returns true as soon as a single attached managed policy grants all needed actions on the
	 * bucket; actions spread across several policies or roles are never combined. With no role
	 * names, no IAM client is built and the result is false.
	 */
	public boolean hasIamRolePermission(AmazonRDS rdsClient, String endPoint, int port, S3Credentials s3Credentials, String bucketName) {
		final List<String> iamRoleNames = findIamRoleNames(rdsClient, endPoint, port);

		if (!iamRoleNames.isEmpty()) {
			final IamClient iamClient = getIamClient(s3Credentials);

			// The IAM client is closed when the loops end and also on the early return.
			try (iamClient) {
				for (String iamRoleName : iamRoleNames) {
					final List<AttachedPolicy> policies = attachedPolicies(iamRoleName, iamClient);
					for (AttachedPolicy attachedPolicy : policies) {
						// Statements are taken from the policy's default version; a statement
						// counts only when it allows and at least one of its resources matches the
						// bucket pattern.
						Set<String> allActions = getPolicyStatements(attachedPolicy.policyArn(), iamClient).stream()
								//keep only allowing statements
								.filter(statement -> Statement.Effect.Allow.equals(statement.getEffect()))
								//keep statements related to the bucket
								.filter(statement -> statement.getResources().stream().anyMatch(
										resource -> resource.getId().matches(format(RESOURCE_PATTERN, bucketName))))
								.map(Statement::getActions)
								.flatMap(Collection::stream)
								.map(Action::getActionName)
								.collect(Collectors.toSet());

						if (allActions.containsAll(NEEDED_IAM_ACTIONS)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns an empty list when the policy has no default version or its document fails to parse;
	 * errors from the getPolicyVersion call itself are not caught.
	 */
	private Collection<Statement> getPolicyStatements(String policyArn, IamClient iamClient) {
		String latestVersionId = findLatestVersionId(policyArn, iamClient);

		Collection<Statement> emptyStatements = Collections.emptyList();

		if (latestVersionId != null) {
			GetPolicyVersionRequest getPolicyVersionRequest = GetPolicyVersionRequest.builder()
					.policyArn(policyArn)
					.versionId(latestVersionId)
					.build();

			GetPolicyVersionResponse getPolicyVersionResponse = iamClient.getPolicyVersion(getPolicyVersionRequest);
			PolicyVersion policyVersion = getPolicyVersionResponse.policyVersion();

			JsonPolicyReader policyReader = new JsonPolicyReader();
			Policy policy;
			try {
				// IAM returns policy documents URL-encoded, so the text is decoded before the JSON
				// policy reader parses it.
				policy = policyReader.createPolicyFromJsonString(new URLCodec().decode(policyVersion.document()));
			} catch (Exception e) {
				logger.error("Could not parse policy version document for policy arn {} due to exception ", policyArn, e);
				return emptyStatements;
			}

			return policy.getStatements();
		}

		return emptyStatements;
	}

	/**
	 * Only managed policies attached to the role are returned; inline role policies are not listed
	 * here.
	 */
	private List<AttachedPolicy> attachedPolicies(String iamRoleName, IamClient iamClient) {
		ListAttachedRolePoliciesRequest request = ListAttachedRolePoliciesRequest.builder()
				.roleName(iamRoleName)
				.build();

		ListAttachedRolePoliciesResponse response = iamClient.listAttachedRolePolicies(request);
		return response.attachedPolicies();
	}

	/**
	 * Returns the id of the version flagged as default, or null when none in the response is
	 * flagged.
	 */
	private String findLatestVersionId(String policyArn, IamClient iamClient) {
		ListPolicyVersionsRequest listPolicyVersionsRequest = ListPolicyVersionsRequest.builder()
				.policyArn(policyArn)
				.build();

		ListPolicyVersionsResponse listPolicyVersionsResponse =
				iamClient.listPolicyVersions(listPolicyVersionsRequest);

		for (PolicyVersion policyVersion : listPolicyVersionsResponse.versions()) {
			if (policyVersion.isDefaultVersion()) {
				return policyVersion.versionId();
			}
		}

		return null;
	}

	/**
	 * For a value such as "arn:aws:iam::acct:role/name", the role name is "name". A null value
	 * becomes empty and is skipped as blank, and only one matching setting is taken from each
	 * option.
	 */
	private List<String> findIamRoleNames(AmazonRDS rdsClient, String endPoint, int port) {
		final OptionGroup optionGroup = getOptionGroup(rdsClient, endPoint, port);
		final List<String> roleNames = new ArrayList<>();

		if (optionGroup != null) {
			for (Option option : optionGroup.getOptions()) {
				final OptionSetting optionSetting = option.getOptionSettings() == null ?
						null : option.getOptionSettings().stream()
						.filter(setting -> setting.getName().equalsIgnoreCase(IAM_ROLE_ARN_SETTING_ID))
								.findAny()
								.orElse(null);

				if (optionSetting != null) {
					String value = optionSetting.getValue() == null ? "" : optionSetting.getValue();
					String roleName = value.substring(value.lastIndexOf("/") + 1);
					if (isNotBlank(roleName)) {
						roleNames.add(roleName);
					}
				}
			}
		}

		return roleNames;
	}

	/**
	 * Opens a JDBC connection to the given database with the RDS credentials, runs the
	 * configuration procedure, and compares the target ARN row with the expected bucket and
	 * directory.
	 */
	public boolean hasTransactionLogConfiguration(String databaseName, RdsCredentials rdsCredentials,
												  MssqlAwsParameters awsParameters) throws SQLException {
		try (Connection connection = openConnectionToRdsMssql(rdsCredentials.getEndpoint(),
				rdsCredentials.getPort(), databaseName, rdsCredentials.getUsername(),
				rdsCredentials.getPassword());
			 java.sql.Statement statement = connection.createStatement()) {
			try (ResultSet rs = statement.executeQuery(RDS_SHOW_CONFIGURATION_STATEMENT)) {
				String value = null;
				boolean match = false;
				// Once a row matches, the next check still advances the cursor, but the body does
				// not run again, so value keeps the matching row's value.
				while (rs.next() && !match) {
					String nameValue = rs.getString("name");
					value = rs.getString("value");
					match = TARGET_S3_ARN_FOR_TLOG_COPY.equalsIgnoreCase(nameValue);
				}

				if (!match) {
					throw new AgentException(
							format("The parameter %s is not configured. Use exec msdb.dbo.rds_tlog_copy_setup @target_s3_arn='arn:aws:s3:::mybucket/myfolder",
									TARGET_S3_ARN_FOR_TLOG_COPY));
				}
				// A null configured value never equals the formatted ARN, so it gives false.
				return format(BACKUP_VALUE_TEMPLATE, awsParameters.getS3BucketName(),
						awsParameters.getBackupDirectoryName()).equalsIgnoreCase(value);
			}
		}
	}

	/**
	 * Builds an SDK v2 IAM client from the static access key and secret key; the caller must close
	 * it, as hasIamRolePermission does.
	 */
	private IamClient getIamClient(S3Credentials s3Credentials) {
		final AwsBasicCredentials awsCredentials = AwsBasicCredentials.create(s3Credentials.getAccessKey(), s3Credentials.getSecretKey());
		return IamClient.builder().credentialsProvider(StaticCredentialsProvider.create(awsCredentials)).build();
	}

	/**
	 * Makes one describeOptionGroups call and returns the first group that matches, checking the
	 * instance's memberships in order; returns null when none match. Exceptions inside the try are
	 * logged and rethrown.
	 */
	private OptionGroup getOptionGroup(AmazonRDS rdsClient, String endPoint, int port) {
		final DBInstance dbInstance = getDBInstance(rdsClient, endPoint, port);
		final String engine = dbInstance.getEngine();
		try {
			final DescribeOptionGroupsResult optionGroupsResult = rdsClient.describeOptionGroups();

			for (OptionGroupMembership optionGroupMembership : dbInstance.getOptionGroupMemberships()) {
				for (OptionGroup optionGroup : optionGroupsResult.getOptionGroupsList()) {
					// The engine name must match exactly, while the group name is compared
					// ignoring case.
					if (optionGroup.getEngineName().equals(engine) &&
							optionGroup.getOptionGroupName().equalsIgnoreCase(optionGroupMembership.getOptionGroupName())) {
						return optionGroup;
					}
				}
			}
			return null;
		} catch (Exception e) {
			logger.error("Could not define option group due to exception", e);
			throw e;
		}
	}

	/**
	 * Parses the bucket policy text with Gson; a missing policy or missing policy text gives
	 * false. The statement's Resource and Principal are not considered.
	 */
	public boolean hasBucketPolicyOnWrite(final AmazonS3 s3Client, String bucketName) {
		BucketPolicy policy = s3Client.getBucketPolicy(bucketName);
		String policyText;
		if (policy != null && (policyText = policy.getPolicyText()) != null) {
			JsonElement resultJson = JsonParser.parseString(policyText);
			JsonArray jsonArray = resultJson.getAsJsonObject().getAsJsonArray("Statement");
			for (JsonElement element : jsonArray) {
				String effect = element.getAsJsonObject().get("Effect").getAsString();
				JsonElement action = element.getAsJsonObject().get("Action");
				// Only a statement whose Effect is Allow and whose Action, a single string or an
				// array of them, holds exactly s3:PutObject (ignoring case) counts.
				for (JsonElement each : action.isJsonArray() ? action.getAsJsonArray() : List.of(action)) {
					if ("Allow".equalsIgnoreCase(effect) && "s3:PutObject".equalsIgnoreCase(each.getAsString())) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Makes one describeDBInstances call and keeps an instance whose address matches ignoring case
	 * and whose port is equal; returns null when none does.
	 */
	private DBInstance getDBInstance(AmazonRDS rdsClient, String endPoint, int port) {
		DescribeDBInstancesResult result = rdsClient.describeDBInstances();
		return result.getDBInstances().stream()
				.filter(instance -> instance.getEndpoint().getAddress().equalsIgnoreCase(endPoint)
				&& instance.getEndpoint().getPort() == port)
				.findAny().orElse(null);
	}

	/**
	 * Downloads the whole bucket into the local mount path and blocks until it ends. If any
	 * transfer fails, it logs a warning and throws AgentException listing the failed transfers;
	 * otherwise it logs success.
	 */
	public void downloadObjectsToDirectory(S3TransferManager transferManager, MssqlConfiguration configuration) {
		String destinationPath = configuration.getAwsParameters().getS3LocalMountPath();
		String bucketName = configuration.getAwsParameters().getS3BucketName();
		// downloadDirectory starts the transfer asynchronously, so the start message below is
		// logged while files may already be arriving.
		DirectoryDownload directoryDownload = transferManager.downloadDirectory(DownloadDirectoryRequest.builder()
				.destination(Paths.get(destinationPath))
				.bucket(bucketName)
				.build());

		configuration.getGiStatus().addLogMessage(MessageFormat.format("Starting download files from S3 bucket {0} to {1} has been started",
				bucketName, destinationPath));

		// join blocks this thread until every transfer ends, and throws if the future itself
		// fails.
		CompletedDirectoryDownload completedDirectoryDownload = directoryDownload.completionFuture().join();

		if (!completedDirectoryDownload.failedTransfers().isEmpty()) {
			configuration.getGiStatus().addLogMessage(MessageFormat.format("Downloading files from S3 bucket {0} to {1} has been finished  with failures",
					bucketName, destinationPath), "WARNING");
			throw new AgentException(MessageFormat.format(
					"Failed to download objects to directory ''{0}''. Failed transfer: {1}",
					destinationPath, StringUtils.join(completedDirectoryDownload.failedTransfers())
			));
		}

		configuration.getGiStatus().addLogMessage(MessageFormat.format("Downloading files from S3 bucket {0} to {1} has been finished without failures",
				bucketName, destinationPath));
	}


	public void removeObjectsFromBucket(MssqlAwsParameters awsParameters) {
		String bucketName = awsParameters.getS3BucketName();
		// Builds its own S3 client from the access key and secret in the parameters, not from a
		// client passed by the caller.
		AmazonS3 s3Client = getS3Client(new S3Credentials(awsParameters.getCredentialsAccessKeyId(), awsParameters.getCredentialsSecretAccessKey()));
		ObjectListing objectListing = s3Client.listObjects(bucketName);
		// Page by page until an empty listing, which sends no delete request; every key of a page
		// is deleted in one batch request.
		while (!objectListing.getObjectSummaries().isEmpty()) {
			DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(bucketName);
			deleteObjectsRequest.setBucketName(bucketName);
			// Keys are sent without version ids, so each delete acts on the current version of the
			// object.
			List<DeleteObjectsRequest.KeyVersion> keys = objectListing.getObjectSummaries().stream()
					.map(S3ObjectSummary::getKey)
					.map(DeleteObjectsRequest.KeyVersion::new)
					.collect(Collectors.toList());

			deleteObjectsRequest.setKeys(keys);

			s3Client.deleteObjects(deleteObjectsRequest);
			// When the previous page was not truncated, this returns a listing with no summaries,
			// which ends the loop.
			objectListing = s3Client.listNextBatchOfObjects(objectListing);
		}
	}
}
