/*
 * A read-only pair of instance name and version, set only through the all-args constructor.
 */
package com.valnetra.gi_agent.model.representation;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class MsSqlInstanceResponse {
    private String instanceName;
    private String version;
}
