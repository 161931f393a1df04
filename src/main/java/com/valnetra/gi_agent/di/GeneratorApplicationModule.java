/*
 * Guice module that wires the generator application. The application configuration and Jackson
 * ObjectMapper are created outside the module and passed in. configure() binds those two as fixed
 * instances. It binds ten service classes in singleton scope, so each injector builds at most one
 * object of each service. Every class that injects a service shares that one object and the same
 * mapper and configuration.
 */
package com.valnetra.gi_agent.di;

import com.valnetra.gi_agent.GeneratorAppConfiguration;
import com.valnetra.gi_agent.aws.AwsService;
import com.valnetra.gi_agent.services.AuthenticationService;
import com.valnetra.gi_agent.services.DatabaseService;
import com.valnetra.gi_agent.services.FileService;
import com.valnetra.gi_agent.services.FileSystemService;
import com.valnetra.gi_agent.services.GoldenImageService;
import com.valnetra.gi_agent.services.MssqlDiscoveryService;
import com.valnetra.gi_agent.services.OracleDiscoveryService;
import com.valnetra.gi_agent.services.ProcessService;
import com.valnetra.gi_agent.services.SystemService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GeneratorApplicationModule extends AbstractModule {

    private final GeneratorAppConfiguration configuration;
    private final ObjectMapper mapper;

    /**
     * The two objects are only stored here; they are handed to Guice when the injector calls
     * configure().
     */
    public GeneratorApplicationModule(GeneratorAppConfiguration configuration, ObjectMapper mapper) {
        this.configuration = configuration;
        this.mapper = mapper;
    }

    @Override
    protected void configure() {
        // toInstance makes every injection of ObjectMapper receive this exact object rather than a
        // new one.
        bind(ObjectMapper.class).toInstance(mapper);
        bind(GeneratorAppConfiguration.class).toInstance(configuration);
        // Untargetted binding: Guice builds the concrete class itself through its injectable
        // constructor, once per injector in singleton scope.
        bind(AuthenticationService.class).in(Scopes.SINGLETON);
        bind(ProcessService.class).in(Scopes.SINGLETON);
        bind(DatabaseService.class).in(Scopes.SINGLETON);
        bind(FileSystemService.class).in(Scopes.SINGLETON);
        bind(GoldenImageService.class).in(Scopes.SINGLETON);
        bind(AwsService.class).in(Scopes.SINGLETON);
        bind(FileService.class).in(Scopes.SINGLETON);
        bind(OracleDiscoveryService.class).in(Scopes.SINGLETON);
        bind(SystemService.class).in(Scopes.SINGLETON);
        bind(MssqlDiscoveryService.class).in(Scopes.SINGLETON);
    }

}
