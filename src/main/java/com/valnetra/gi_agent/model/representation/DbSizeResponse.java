/*
 * Read-only response carrying one size value, set by the constructor.
 */
package com.valnetra.gi_agent.model.representation;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class DbSizeResponse {
	private long size;
}
