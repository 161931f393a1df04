/*
 * Holds S3 backup settings and AWS credentials, with chainable Lombok accessors. Bean-validation
 * annotations require non-blank text for the backup directory, bucket name, mount path and prefix.
 * The IAM role decides the authentication mode: when it is null, credentials are used and the
 * secret key is reported as sensitive data.
 */
package com.valnetra.gi_agent.model;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class AWSParameters implements SensitiveDataHolder {

    @Nullable
    private String credentialsAccessKeyId;

    @Nullable
    private String credentialsSecretAccessKey;

    @Nullable
    private String iamRole;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String backupDirectoryName;

    @NotNull(message = "should not be empty.")
    private boolean backupCompress;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String s3BucketName;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String s3LocalMountPath;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String s3BucketPrefix;

    public String buildFullS3fsPath() {
        // For example, mount path "/mnt/s3" and prefix "gi" give "/mnt/s3/gi". A relative mount
        // path is resolved against the working directory by getAbsolutePath.
        return new File(MessageFormat.format("{0}/{1}", getS3LocalMountPath(), getS3BucketPrefix())).getAbsolutePath();
    }

    @Override
    public List<String> getSensitiveData() {
        // Under credentials mode the list holds the secret key even if it is null; under IAM mode
        // it is empty.
        return isAuthenticationByCredentials() ? Collections.singletonList(credentialsSecretAccessKey) : Collections.emptyList();
    }

    public boolean isAuthenticationByCredentials() {
        // Only null counts; an empty-string IAM role still selects IAM mode.
        return iamRole == null;
    }
}
