/*
 * Carries one retention period in days; nothing validates it, so null or negative values pass.
 */
package com.valnetra.gi_agent.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OraclePitrParameters {
    private Integer retentionDays;
}
