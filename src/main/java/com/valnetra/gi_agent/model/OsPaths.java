/*
 * Wraps one set of path strings named pathsBase64, which must be non-null; setters return this,
 * and toString also includes Object's own toString.
 */
package com.valnetra.gi_agent.model;

import java.util.Set;

import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class OsPaths {
    @NotNull(message = "should not be empty.")
    private Set<String> pathsBase64;
}
