package com.valnetra.gi_agent.exceptions;

/**
 * Unchecked failure of an agent operation; the message is what the caller reports.
 */
public class AgentException extends RuntimeException {

    public AgentException(String message) {
        super(message);
    }

    public AgentException(String message, Throwable cause) {
        super(message, cause);
    }
}
