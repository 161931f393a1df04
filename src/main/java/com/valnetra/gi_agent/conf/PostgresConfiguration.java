package com.valnetra.gi_agent.conf;

import java.util.List;

/**
 * YAML section "postgres": file names that must exist in a PostgreSQL cluster directory.
 */
public class PostgresConfiguration {

    private List<String> files;

    public List<String> getFiles() {
        return files;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }
}
