package com.valnetra.gi_agent;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.configuration.DefaultConfigurationFactoryFactory;

/**
 * Reads the configuration like Dropwizard does, but ignores keys that the configuration classes
 * don't bind.
 */
public class IgnoreExtraConfigsConfigurationFactoryFactory<T> extends DefaultConfigurationFactoryFactory<T> {

    @Override
    protected ObjectMapper configureObjectMapper(ObjectMapper objectMapper) {
        return super.configureObjectMapper(objectMapper)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
}
