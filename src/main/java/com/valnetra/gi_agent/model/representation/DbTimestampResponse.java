/*
 * Read-only response carrying one timestamp as a string, fixed at construction.
 */
package com.valnetra.gi_agent.model.representation;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class DbTimestampResponse {
    private String timestamp;
}
