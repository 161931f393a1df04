/*
 * Version result whose version string is final, and whose logs stay null when the one-argument
 * constructor is used.
 */
package com.valnetra.gi_agent.model.representation;

import lombok.Getter;
import lombok.ToString;

import java.util.List;

@Getter
@ToString
public class DbVersionResponse {

	private final String dbVersion;
	private List<String> logs;

	public DbVersionResponse(String dbVersion, List<String> logs) {
		this.dbVersion = dbVersion;
		this.logs = logs;
	}

	public DbVersionResponse(String dbVersion) {
		this.dbVersion = dbVersion;
	}

}
