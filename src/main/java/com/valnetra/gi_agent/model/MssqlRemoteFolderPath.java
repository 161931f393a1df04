/*
 * Describes a remote folder together with the username and password used to reach it; validation
 * rejects the object if any of the three fields is null or blank.
 */
package com.valnetra.gi_agent.model;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class MssqlRemoteFolderPath  {
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String remoteFolderPathBase64;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String username;

    /**
     * The pattern must match the whole value and "." skips line terminators, so a value containing
     * a newline fails, while surrounding spaces pass.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String passwordBase64;
}
