/*
 * Carries one boolean, set only through the constructor and read by its getter.
 */
package com.valnetra.gi_agent.model.representation;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class BlockChangeTrackingResponse {
    private boolean enabled;
}
