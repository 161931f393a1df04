package com.valnetra.gi_agent.model.representation;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;

/**
 * Oracle init parameter for the GI pfile; the value "remove" (any case) deletes the parameter.
 */
@Data
public class AdvancedParam {
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String name;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String value;
}
