/*
 * Holds an AWS access key pair and turns it into the static credentials provider that AWS SDK
 * clients take.
 */
package com.valnetra.gi_agent.aws;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class S3Credentials {
    private final String accessKey;
    private final String secretKey;

    /**
     * Each call builds a new provider from the two keys.
     */
    public AWSCredentialsProvider buildAWSStaticCredentialsProvider() {
        return new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey));
    }
}
