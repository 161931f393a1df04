package com.valnetra.gi_agent.model.representation;

/**
 * State of a GI operation; ABSENT means no record exists for the id.
 */
public enum Status {
    IN_PROGRESS,
    UP,
    ERROR,
    STOPPED,
    ABSENT
}
