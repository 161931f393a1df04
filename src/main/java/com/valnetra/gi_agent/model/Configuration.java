/*
 * Complete request configuration. It adds a volume type name, database settings and engine- and
 * cloud-specific parameter blocks to the base fields. equals and hashCode are overridden to use
 * only the mount and database configurations, so configurations that differ elsewhere compare
 * equal. getSensitiveData collects secrets from the base class and from six of the blocks.
 * validateAws enforces whichever AWS credentials the parameters select. normaliseData trims the id
 * and normalises the mount configuration in place.
 */
package com.valnetra.gi_agent.model;

import com.valnetra.gi_agent.enums.VolumeType;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.representation.AdvancedParam;
import com.valnetra.gi_agent.model.representation.OraclePdb;
import com.valnetra.gi_agent.utils.Utils;
import com.valnetra.gi_agent.validaton.BelongsToEnum;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.Valid;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@ToString(callSuper = true)
public class Configuration extends BaseConfiguration {

    @BelongsToEnum(enumClasses = {VolumeType.class}, message = "Must be a member of VolumeType or VolumeTreeType")
    private String volumeType;

    @Valid
    protected DatabaseConfiguration databaseConfiguration;

    @Valid
    protected AWSParameters awsParameters;

    @Valid
    protected OracleRDSParameters oracleRdsParameters;

    @Valid
    protected OraclePitrParameters oraclePitrParameters;

    /**
     * Starts as an empty list, so a request that omits this field still has a non-null list.
     */
    @Valid
    protected List<AdvancedParam> advancedParams = new ArrayList<>();

    @Valid
    protected List<OraclePdb> oraclePdbParameters;

    @Valid
    private MysqlXtraBackupParameters mysqlXtraBackupParameters;

    @Valid
    private MysqlRdsParameters mysqlRdsParameters;

    @Valid
    private PgNativeBackupParameters pgNativeBackupParameters;

    /**
     * Needs giid and mountConfiguration to be non-null, or a NullPointerException is thrown. It
     * returns this so calls can be chained.
     */
    public Configuration normaliseData() {
        giid = giid.trim();
        mountConfiguration.normaliseData();
        return this;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Configuration)) return false;
        final Configuration that = (Configuration) o;
        // Ignores giid, volume type and every parameter block. It throws NullPointerException if
        // this object's mount or database configuration is null.
        return getMountConfiguration().equals(that.getMountConfiguration()) &&
                getDatabaseConfiguration().equals(that.getDatabaseConfiguration());
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects share a hash; Objects.hash accepts
        // nulls.
        return Objects.hash(getMountConfiguration(), getDatabaseConfiguration());
    }

    @Override
    @JsonIgnore
    public List<String> getSensitiveData() {
        // Flattens the lists, in the order written, into one new list, starting with the mount
        // configuration's values from the base class.
        return Stream.of(super.getSensitiveData(),
                SensitiveDataHolder.safeExtract(databaseConfiguration),
                SensitiveDataHolder.safeExtract(awsParameters),
                SensitiveDataHolder.safeExtract(oracleRdsParameters),
                SensitiveDataHolder.safeExtract(mysqlXtraBackupParameters),
                SensitiveDataHolder.safeExtract(mysqlRdsParameters),
                SensitiveDataHolder.safeExtract(pgNativeBackupParameters)
        ).flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Does nothing when awsParameters is null. With no IAM role, both the access key id and the
     * secret key are required; otherwise the IAM role itself must pass the check.
     */
    public void validateAws() {
        if (awsParameters != null) {
            if (awsParameters.isAuthenticationByCredentials()) {
                checkRequiredField("Access Key Id", awsParameters.getCredentialsAccessKeyId());
                checkRequiredField("Secret Access Key", awsParameters.getCredentialsSecretAccessKey());
            } else {
                // Reached only when the IAM role is non-null, so this fails only for a value that
                // Utils.isEmpty rejects.
                checkRequiredField("IAM Role", awsParameters.getIamRole());
            }
        }
    }

    /**
     * validateAws calls this without declaring AgentException, which compiles only because
     * AgentException is unchecked.
     */
    private void checkRequiredField(String fieldName, String val) throws AgentException {
        if (Utils.isEmpty(val)) {
            // Doubled quotes in MessageFormat print as one quote, giving for example "Field 'IAM
            // Role' is required".
            throw new AgentException(MessageFormat.format("Field ''{0}'' is required", fieldName));
        }
    }

}
