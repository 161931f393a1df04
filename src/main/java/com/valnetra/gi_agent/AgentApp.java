/*
 * Starts the agent as a Dropwizard application. main normalizes the command-line arguments, and
 * the same array goes both to the constructor and to run; initialize reads it to choose between a
 * classpath and a file configuration source. run re-initializes Logback, extracts a certificate,
 * stores the parsed configuration and the configured Jackson mapper in static fields, then builds
 * a Guice injector from them. It then registers auth features, exception mappers and resources
 * with Jersey before installing the SqlServer module. The static getters return null until run has
 * set those fields.
 */
package com.valnetra.gi_agent;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;

import com.valnetra.gi_agent.di.GeneratorApplicationModule;
import com.valnetra.gi_agent.exceptions.AccExceptionMapper;
import com.valnetra.gi_agent.exceptions.JerseyViolationExceptionMapper;
import com.valnetra.gi_agent.resources.AuthenticationResource;
import com.valnetra.gi_agent.resources.DatabaseResource;
import com.valnetra.gi_agent.resources.DbDiscoveryResource;
import com.valnetra.gi_agent.resources.FileResource;
import com.valnetra.gi_agent.resources.GoldenImageResource;
import com.valnetra.gi_agent.resources.SystemResource;
import com.valnetra.gi_agent.resources.VersionResource;
import com.valnetra.gi_agent.services.AuthenticationService;
import com.valnetra.gi_agent.services.GoldenImageService;
import com.valnetra.gi_agent.utils.CertificateExtractor;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.inject.Guice;
import com.google.inject.Injector;

import io.dropwizard.Application;
import io.dropwizard.auth.AuthValueFactoryProvider;
import io.dropwizard.configuration.ConfigurationSourceProvider;
import io.dropwizard.configuration.EnvironmentVariableSubstitutor;
import io.dropwizard.configuration.FileConfigurationSourceProvider;
import io.dropwizard.configuration.ResourceConfigurationSourceProvider;
import io.dropwizard.configuration.SubstitutingSourceProvider;
import io.dropwizard.forms.MultiPartBundle;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;
import io.federecio.dropwizard.swagger.SwaggerBundle;
import io.federecio.dropwizard.swagger.SwaggerBundleConfiguration;
import io.federecio.dropwizard.swagger.SwaggerViewConfiguration;

import java.security.Principal;

import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GI Agent application entry point
 *
 * To run agent via console use:
 * <code>
 * java -jar [filename].jar server [path to config file]
 * <code/>
 */
public final class AgentApp extends Application<GeneratorAppConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(AgentApp.class);
    /**
     * The "server" command with the default config path; initialize compares customArgs[1] against
     * the second element to pick the source provider.
     */
    private static final String[] defaultArgs = {"server", "conf/application.yml"};
    /**
     * Written once in run and read through getConfiguration.
     */
    private static GeneratorAppConfiguration appConfiguration;
    private static ObjectMapper objectMapper;
    /**
     * Must hold at least two elements because initialize reads index 1; main guarantees this, but
     * the array constructor does not check it.
     */
    private final String[] customArgs;


    /**
     * Uses defaultArgs, so initialize reads the configuration as a classpath resource.
     */
    public AgentApp() {
        this.customArgs = defaultArgs;
    }

    public AgentApp(final String[] args) {
        this.customArgs = args;
    }

    /**
     * Examples: no args gives {"server", "conf/application.yml"}; one arg "my.yml" gives
     * {"server", "my.yml"}; two or more pass through unchanged, so the first must be a Dropwizard
     * command. Any exception from run is logged, the Logback context is stopped, and the JVM exits
     * with status 1.
     */
    public static void main(final String[] args) {
        try {
            final String[] calculatedArgs;

            if (args.length == 0) {
                calculatedArgs = defaultArgs;
            } else if (args.length == 1) {
                // A single argument is taken as the config path, never as the command.
                calculatedArgs = new String[]{defaultArgs[0], args[0]};
            } else {
                calculatedArgs = args;
            }

            new AgentApp(calculatedArgs).run(calculatedArgs);
        } catch (Exception e) {
            logger.error("Error during GI Agent initialization", e);
            final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            loggerContext.stop();
            System.exit(1);
        }
    }

    /**
     * args is ignored; exits the JVM with status 0.
     */
    public static void shutdown(final String[] args) {
        logger.info("Shutting down...");
        System.exit(0);
    }

    @Override
    public String getName() {
        return "GI Agent";
    }

    @Override
    public void initialize(final Bootstrap<GeneratorAppConfiguration> bootstrap) {
        bootstrap.setConfigurationFactoryFactory(
                new IgnoreExtraConfigsConfigurationFactoryFactory<>());

        ConfigurationSourceProvider configurationSourceProvider;
        // An explicit path equal to the default string is still read from the classpath, not from
        // disk.
        if (customArgs[1].equals(defaultArgs[1])) { // in case the configuration file wasn't set in args
            configurationSourceProvider = new ResourceConfigurationSourceProvider();
        } else {
            configurationSourceProvider = new FileConfigurationSourceProvider();
        }

        // Replaces ${VAR} placeholders with environment variables before parsing; false makes it
        // non-strict, so an undefined variable raises no error.
        bootstrap.setConfigurationSourceProvider(
                new SubstitutingSourceProvider(configurationSourceProvider,
                        new EnvironmentVariableSubstitutor(false)
                )
        );

        bootstrap.addBundle(new SwaggerBundle<GeneratorAppConfiguration>() {
            @Override
            protected SwaggerBundleConfiguration getSwaggerBundleConfiguration(GeneratorAppConfiguration configuration) {
                // Mutates the parsed swagger section in place to use the custom template, so that
                // section must be present in the configuration.
                final SwaggerViewConfiguration customSwaggerViewConfiguration = new SwaggerViewConfiguration();
                customSwaggerViewConfiguration.setTemplateUrl("acc_index.ftl");
                configuration.swaggerBundleConfiguration.setSwaggerViewConfiguration(customSwaggerViewConfiguration);

                return configuration.swaggerBundleConfiguration;
            }
        });

        bootstrap.addBundle(new MultiPartBundle());
    }

    @Override
    public void run(GeneratorAppConfiguration configuration,
                    Environment environment) {

        // bootstrapLogging is empty, so Dropwizard never sets up logging; this reset plus
        // autoConfig applies Logback's standard configuration lookup instead. A JoranException is
        // only printed to stderr, and startup continues.
        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        ContextInitializer initializer = new ContextInitializer(context);
        try {
            initializer.autoConfig();
        } catch (JoranException e) {
            e.printStackTrace();
        }

        CertificateExtractor.extractCertificateToFile();

        logger.info("Starting...");
        // Published before the injector is created, so objects it builds can already read
        // getConfiguration.
        appConfiguration = configuration;

        // setVisibility returns the same mapper, so Dropwizard's Jersey serialization, the static
        // field and the Guice module all share these settings.
        configureObjectMapper(environment.getObjectMapper());
        final GeneratorApplicationModule applicationModule = new GeneratorApplicationModule(configuration,
                                                                environment.getObjectMapper());

        final Injector injector = Guice.createInjector(applicationModule);
        // The auth dynamic feature comes from the injected AuthenticationService. The Principal
        // binder lets resources receive the authenticated principal, and
        // RolesAllowedDynamicFeature enforces role annotations.
        environment.jersey().register(injector.getInstance(AuthenticationService.class).getAuthDynamicFeature());
        environment.jersey().register(new AuthValueFactoryProvider.Binder(Principal.class));
        environment.jersey().register(RolesAllowedDynamicFeature.class);
        environment.jersey().register(AccExceptionMapper.class);
        environment.jersey().register(JerseyViolationExceptionMapper.class);

        // Taken from the injector so each resource gets its dependencies injected.
        environment.jersey().register(injector.getInstance(AuthenticationResource.class));
        environment.jersey().register(injector.getInstance(VersionResource.class));
        environment.jersey().register(injector.getInstance(DatabaseResource.class));
        environment.jersey().register(injector.getInstance(GoldenImageResource.class));
        environment.jersey().register(injector.getInstance(FileResource.class));
        environment.jersey().register(injector.getInstance(DbDiscoveryResource.class));
        environment.jersey().register(injector.getInstance(SystemResource.class));

        // Runs synchronously inside run, so the server does not start until the install returns.
        GoldenImageService goldenImageService = injector.getInstance(GoldenImageService.class);
        try {
            // Any exception here is logged, then logging stops and the process exits with status 1,
            // so the server never starts unless this step succeeds.
            goldenImageService.installSqlServerModuleIfNeeded();
        } catch (Exception e) {
            logger.error("Failed to install the SqlServer module", e);
            final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            loggerContext.stop();
            System.exit(1);
        }

        // Fires only after Jetty has started, which happens after run returns.
        environment.lifecycle().addServerLifecycleListener(server -> logger.info("GI Agent started!"));
    }

    /**
     * Left empty on purpose; logging is configured in run instead.
     */
    @Override
    protected void bootstrapLogging() {
    }

    public static GeneratorAppConfiguration getConfiguration() {
        return appConfiguration;
    }

    /**
     * ANY field visibility makes private fields serialize without getters. findAndRegisterModules
     * adds the Jackson modules found on the classpath. Dates are written as text instead of
     * numeric timestamps.
     */
    public void configureObjectMapper(final ObjectMapper objectMapper) {
        AgentApp.objectMapper = objectMapper
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    /**
     * Returns null until run has called configureObjectMapper.
     */
    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
