/*
 * Records whether the database runs as a cluster, plus its log mode text. Validation requires
 * logMode to be non-null and not blank. The plain setters change the object in place without
 * returning it.
 */
package com.valnetra.gi_agent.model;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class DbState {
    private boolean clusterDB;

    @SuppressWarnings("NullableProblems")
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String logMode;


    public DbState(boolean clusterDB, String logMode) {
        this.clusterDB = clusterDB;
        this.logMode = logMode;
    }

    public boolean isClusterDB() {
        return clusterDB;
    }

    public String getLogMode() {
        return logMode;
    }

    public void setClusterDB(boolean clusterON) {
        this.clusterDB = clusterON;
    }

    public void setLogMode(String logMode) {
        this.logMode = logMode;
    }
}
