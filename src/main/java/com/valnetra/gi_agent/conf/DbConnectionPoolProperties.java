/*
 * Holds connection-pool settings: a timeout in milliseconds, a default pool size, and
 * per-data-source-type entries. Each entry pairs a DataSourceType with a pool size. All fields are
 * plain properties with no defaults or validation, so an unset collection stays null.
 */
package com.valnetra.gi_agent.conf;

import com.valnetra.gi_agent.acc_dbutils.DataSourceType;

import java.util.Collection;

public class DbConnectionPoolProperties {

    private int timeoutMs;
    private int defaultPoolSize;
    /**
     * Entries are kept as given. Nothing here rejects two entries with the same dbType or links
     * them to defaultPoolSize.
     */
    private Collection<DbPoolSizeConfiguration> dbPoolSize;

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public int getDefaultPoolSize() {
        return defaultPoolSize;
    }

    public Collection<DbPoolSizeConfiguration> getDbPoolSize() {
        return dbPoolSize;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setDefaultPoolSize(int defaultPoolSize) {
        this.defaultPoolSize = defaultPoolSize;
    }

    public void setDbPoolSize(Collection<DbPoolSizeConfiguration> dbPoolSize) {
        this.dbPoolSize = dbPoolSize;
    }

    public static class DbPoolSizeConfiguration {

        private DataSourceType dbType;
        /**
         * Kept as a String and never parsed in this class, so a non-numeric value is stored
         * without complaint.
         */
        private String poolSize;

        public DataSourceType getDbType() {
            return dbType;
        }

        public String getPoolSize() {
            return poolSize;
        }

        public void setDbType(DataSourceType dbType) {
            this.dbType = dbType;
        }

        public void setPoolSize(String poolSize) {
            this.poolSize = poolSize;
        }
    }
}
