/*
 * Wraps one local folder path; validation requires it to be non-null with at least one
 * non-whitespace character, and setters return this for chaining.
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
public class MssqlLocalFolderPath {
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String localFolderPathBase64;
}
