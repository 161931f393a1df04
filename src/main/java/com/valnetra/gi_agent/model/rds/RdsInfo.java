/*
 * Carries the psu and timezone values, which validation requires, plus the optional isMultitenant
 * and stagingDbSid; setters return the instance so calls can be chained.
 */
package com.valnetra.gi_agent.model.rds;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class RdsInfo {
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    @Getter
    @Setter
    private String psu;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    @Getter
    @Setter
    private String timezone;

    /**
     * A boxed Boolean, so it can stay null, unlike a primitive.
     */
    @Getter
    @Setter
    @Nullable
    private Boolean isMultitenant;

    @Getter
    @Setter
    @Nullable
    private String stagingDbSid;
}
