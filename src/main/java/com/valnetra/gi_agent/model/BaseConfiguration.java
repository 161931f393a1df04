/*
 * Abstract base for request configurations. It holds the golden-image id, the parallel process
 * count and a nested mount configuration, which validation checks in cascade. The status field is
 * kept out of JSON. Lombok generates accessors plus equals and hashCode over these fields.
 * Sensitive values are taken only from the mount configuration.
 */
package com.valnetra.gi_agent.model;

import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.model.representation.MountConfiguration;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public abstract class BaseConfiguration implements SensitiveDataHolder {

    @JsonIgnore
    protected GIStatus giStatus;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    protected String giid;

    @NotNull(message = "should not be empty.")
    @Min(value = 1, message = "numeric, allowed range of 1 to 100, default 1")
    @Max(value = 100, message = "numeric, allowed range of 1 to 100, default 1")
    protected int parallelProcessNo = 1;

    @Valid
    protected MountConfiguration mountConfiguration;

    @Override
    @JsonIgnore
    public List<String> getSensitiveData() {
        // Passes the mount configuration, which may be null, to safeExtract.
        return SensitiveDataHolder.safeExtract(mountConfiguration);
    }

}
