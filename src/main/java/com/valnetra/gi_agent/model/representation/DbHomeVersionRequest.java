/*
 * Request naming a database home path and an OS user, both required by bean validation.
 */
package com.valnetra.gi_agent.model.representation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@Data
@NoArgsConstructor
@Accessors(chain = true)
@AllArgsConstructor
public class DbHomeVersionRequest {
	@NotNull(message = "should not be empty.")
	@Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
	private String dbHomePath;
	@NotNull(message = "should not be empty.")
	@Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
	private String osUser;
}
