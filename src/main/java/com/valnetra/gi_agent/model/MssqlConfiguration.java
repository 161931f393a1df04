/*
 * Holds MSSQL-specific settings on top of BaseConfiguration. Nested setting objects are validated
 * in cascade through @Valid, and a null nested object is skipped. The volume type is checked by
 * the @BelongsToEnum validator. getSensitiveData merges the inherited list with the lists reported
 * by four nested objects. normaliseData needs giid and mountConfiguration to be set already.
 */
package com.valnetra.gi_agent.model;

import com.valnetra.gi_agent.enums.VolumeType;
import com.valnetra.gi_agent.validaton.BelongsToEnum;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.Valid;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class MssqlConfiguration extends BaseConfiguration {

    @Valid
    private MssqlSambaConfiguration mssqlSambaConfiguration;

    @Valid
    private MssqlIntermediateDbConfiguration mssqlIntermediateDbConfiguration;

    @Valid
    private MssqlRdsParameters mssqlRdsParameters;

    @Valid
    private MssqlAwsParameters awsParameters;

    @Valid
    private MssqlAzureParameters mssqlAzureParameters;

    /**
     * Kept as a String, so membership in VolumeType is enforced only when bean validation runs,
     * not on assignment.
     */
    @BelongsToEnum(enumClasses = VolumeType.class, message = "Must be a member of VolumeType or VolumeTreeType")
    private String volumeType;

    /**
     * For a primitive boolean whose name starts with "is", Lombok generates isCopyOnlyBackup() and
     * setCopyOnlyBackup().
     */
    private boolean isCopyOnlyBackup;

    /**
     * Trims giid in place, delegates to the mount configuration and returns this for chaining; a
     * null giid or mountConfiguration throws NullPointerException.
     */
    public MssqlConfiguration normaliseData(){
        this.giid = this.giid.trim();
        this.mountConfiguration.normaliseData();
        return this;
    }

    @Override
    @JsonIgnore
    public List<String> getSensitiveData(){
        // Order is fixed: base entries first, then Samba, AWS, Azure and RDS entries, flattened
        // into one new list.
        return Stream.of(super.getSensitiveData(),
                SensitiveDataHolder.safeExtract(mssqlSambaConfiguration),
                SensitiveDataHolder.safeExtract(awsParameters),
                SensitiveDataHolder.safeExtract(mssqlAzureParameters),
                SensitiveDataHolder.safeExtract(mssqlRdsParameters))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

}
