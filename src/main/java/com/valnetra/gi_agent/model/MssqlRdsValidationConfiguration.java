/*
 * Groups the RDS and AWS parameters used to validate an MSSQL RDS setup. Both nested objects are
 * validated in cascade. getSensitiveData collects what each reports as sensitive into one new
 * list.
 */
package com.valnetra.gi_agent.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.Valid;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MssqlRdsValidationConfiguration implements SensitiveDataHolder {
    @Valid
    private MssqlRdsParameters mssqlRdsParameters;

    @Valid
    private MssqlAwsParameters awsParameters;

    @Override
    @JsonIgnore
    public List<String> getSensitiveData() {
        // AWS entries come first, then RDS; @JsonIgnore keeps this list out of serialized output.
        return Stream.of(
                SensitiveDataHolder.safeExtract(awsParameters),
                SensitiveDataHolder.safeExtract(mssqlRdsParameters))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }


}
