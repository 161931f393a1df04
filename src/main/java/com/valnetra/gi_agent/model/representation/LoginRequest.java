/*
 * Username and password, each required non-null and not blank.
 */
package com.valnetra.gi_agent.model.representation;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;
import lombok.ToString;

@Data
public class LoginRequest {
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String username;

    /**
     * Left out of Lombok's toString, so printing the request never shows the password.
     */
    @ToString.Exclude
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String password;
}
