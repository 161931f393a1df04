/*
 * Bean holding one PDB name, with no validation constraints.
 */
package com.valnetra.gi_agent.model.representation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OraclePdb {
    private String pdbName;
}
