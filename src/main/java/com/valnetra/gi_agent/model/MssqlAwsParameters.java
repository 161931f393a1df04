/*
 * Holds the settings for an MSSQL backup involving S3: an AWS access key pair, the bucket name,
 * the local path where the bucket is mounted, the backup directory name under that path, and a
 * compression flag. Validation annotations require each string to be non-null and not blank.
 * getLocalBackupDirectoryWithTrailingSlash combines the mount path and the directory name.
 * getSensitiveData reports only the secret access key. Setters return this so they can be chained
 * after the no-argument constructor.
 */
package com.valnetra.gi_agent.model;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class MssqlAwsParameters implements SensitiveDataHolder {

    /**
     * Every string field uses the same lookahead pattern, which fails on "" or whitespace-only
     * text such as "  " and accepts any other value.
     */
    @SuppressWarnings("NullableProblems")
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String credentialsAccessKeyId;

    @SuppressWarnings("NullableProblems")
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String credentialsSecretAccessKey;

    @SuppressWarnings("NullableProblems")
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String backupDirectoryName;

    /**
     * This is a primitive, so an unset flag reads as false.
     */
    @SuppressWarnings("NullableProblems")
    @NotNull(message = "should not be empty.")
    private boolean backupCompress;

    @SuppressWarnings("NullableProblems")
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String s3BucketName;

    @SuppressWarnings("NullableProblems")
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String s3LocalMountPath;

    /**
     * Joins the mount path and the directory name with a backslash, resolves the result to an
     * absolute path, then appends one more backslash. On Windows, mount D:\s3 and directory bak
     * give D:\s3\bak\. A null field becomes the text null inside the path.
     */
    public String getLocalBackupDirectoryWithTrailingSlash() {
        return Paths.get(getS3LocalMountPath() + "\\" + getBackupDirectoryName())
                .toAbsolutePath() + "\\";
    }

    /**
     * The access key id is left out, so only the secret key is reported as sensitive; the list is
     * immutable.
     */
    @Override
    public List<String> getSensitiveData() {
        return Collections.singletonList(credentialsSecretAccessKey);
    }

    public String getCredentialsAccessKeyId() {
        return credentialsAccessKeyId;
    }

    public String getCredentialsSecretAccessKey() {
        return credentialsSecretAccessKey;
    }

    public String getBackupDirectoryName() {
        return backupDirectoryName;
    }

    public boolean isBackupCompress() {
        return backupCompress;
    }

    public String getS3BucketName() {
        return s3BucketName;
    }

    public String getS3LocalMountPath() {
        return s3LocalMountPath;
    }

    /**
     * Setters return this for chaining, e.g. new
     * MssqlAwsParameters().setS3BucketName(name).setS3LocalMountPath(path).
     */
    public MssqlAwsParameters setCredentialsAccessKeyId(String credentialsAccessKeyId) {
        this.credentialsAccessKeyId = credentialsAccessKeyId;
        return this;
    }

    public MssqlAwsParameters setCredentialsSecretAccessKey(String credentialsSecretAccessKey) {
        this.credentialsSecretAccessKey = credentialsSecretAccessKey;
        return this;
    }

    public MssqlAwsParameters setBackupDirectoryName(String backupDirectoryName) {
        this.backupDirectoryName = backupDirectoryName;
        return this;
    }

    public MssqlAwsParameters setBackupCompress(boolean backupCompress) {
        this.backupCompress = backupCompress;
        return this;
    }

    public MssqlAwsParameters setS3BucketName(String s3BucketName) {
        this.s3BucketName = s3BucketName;
        return this;
    }

    public MssqlAwsParameters setS3LocalMountPath(String s3LocalMountPath) {
        this.s3LocalMountPath = s3LocalMountPath;
        return this;
    }

    public MssqlAwsParameters() {
    }

    public MssqlAwsParameters(String credentialsAccessKeyId, String credentialsSecretAccessKey, String backupDirectoryName, boolean backupCompress, String s3BucketName, String s3LocalMountPath) {
        this.credentialsAccessKeyId = credentialsAccessKeyId;
        this.credentialsSecretAccessKey = credentialsSecretAccessKey;
        this.backupDirectoryName = backupDirectoryName;
        this.backupCompress = backupCompress;
        this.s3BucketName = s3BucketName;
        this.s3LocalMountPath = s3LocalMountPath;
    }


}
