package com.valnetra.gi_agent.acc_dbutils;

/**
 * Unchecked failure of a data source operation (pool, catalogue query).
 */
public class AccException extends RuntimeException {

    public AccException(String message) {
        super(message);
    }

    public AccException(String message, Throwable cause) {
        super(message, cause);
    }
}
