/*
 * Read-only response saying whether the database is alive, plus an error message. Both are set by
 * a constructor.
 */
package com.valnetra.gi_agent.model.representation;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class DbPingResponse {
	private boolean isDbAlive;
	private String errorMessage;
}
