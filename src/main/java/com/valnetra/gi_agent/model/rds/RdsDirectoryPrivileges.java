/*
 * Two flags recording read and write access to a directory, with Lombok accessors.
 */
package com.valnetra.gi_agent.model.rds;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RdsDirectoryPrivileges {
    boolean read;
    boolean write;
}
