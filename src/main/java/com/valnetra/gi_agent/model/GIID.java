/*
 * Wraps one identifier string, which validation requires to be non-null and not blank. There is no
 * setter, so the value is fixed at construction; the private no-argument constructor leaves it
 * null.
 */
package com.valnetra.gi_agent.model;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class GIID {

    @SuppressWarnings("NullableProblems")
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String giid;

    private GIID() {
    }

    public GIID(String giid) {
        this.giid = giid;
    }

    public String getGiid() {
        return giid;
    }
}
