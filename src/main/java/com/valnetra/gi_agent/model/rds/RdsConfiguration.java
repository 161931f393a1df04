package com.valnetra.gi_agent.model.rds;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One NAME/VALUE/DESCRIPTION entry of an RDS configuration listing.
 */
@Getter
@AllArgsConstructor
public class RdsConfiguration {
    private final String name;
    private final long value;
    private final String description;
}
