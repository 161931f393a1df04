/*
 * Read-only holder of one version string, set by the constructor.
 */
package com.valnetra.gi_agent.model.representation;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class TestDbConnectionResponse {
    private String version;
}
