package com.valnetra.gi_agent.conf;

/**
 * YAML section "app"; apiVersion must be set, the version resource rejects null.
 */
public class AppConfiguration {

    private String apiVersion;

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }
}
