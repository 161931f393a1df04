/*
 * Issues and checks HS256 JSON Web Tokens for one configured user. The constructor first lets the
 * ACC_AGENT_USER and ACC_AGENT_PASSWORD environment variables overwrite the configured values. It
 * then reads the username, token lifetime and shared secret, and builds a jose4j consumer and a
 * Dropwizard JWT filter around it. createJwtToken signs with the same secret bytes the consumer
 * verifies against. The filter passes each verified token to the inner authenticator, which
 * accepts it only when its subject equals the configured username.
 */
package com.valnetra.gi_agent.services;

import com.valnetra.gi_agent.GeneratorAppConfiguration;
import com.valnetra.gi_agent.model.representation.JwtUser;
import com.github.toastshaman.dropwizard.auth.jwt.JwtAuthFilter;

import io.dropwizard.auth.AuthDynamicFeature;
import io.dropwizard.auth.Authenticator;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.inject.Inject;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.keys.HmacKey;
import org.jose4j.lang.JoseException;

public class AuthenticationService {
    private final String username;
    private final long expirationTimeInMinutes;
    private final byte[] jwtTokenSecret;
    private final AuthDynamicFeature authDynamicFeature;

    @Inject
    public AuthenticationService(GeneratorAppConfiguration configuration) {
        // The overrides are written into the shared configuration object itself, so they must
        // happen before the fields below are read.
        String env_user = System.getenv("ACC_AGENT_USER");
        if (null != env_user) {
            configuration.getAuthenticationConfiguration().setUsername(env_user);
        }
        String env_pass = System.getenv("ACC_AGENT_PASSWORD");
        if (null != env_pass) {
            configuration.getAuthenticationConfiguration().setPassword(env_pass);
        }
        username = configuration.getAuthenticationConfiguration().getUsername();
        expirationTimeInMinutes = configuration.getAuthenticationConfiguration().getExpirationTimeInMinutes();
        // These UTF-8 bytes are both the signing key and the verification key, so changing the
        // secret invalidates every token issued earlier.
        jwtTokenSecret = configuration.getAuthenticationConfiguration().getJwtTokenSecret().getBytes(StandardCharsets.UTF_8);
        final JwtConsumerBuilder jwtConsumerBuilder = new JwtConsumerBuilder()
                .setAllowedClockSkewInSeconds(30) // allow some leeway in validating time based claims to account for clock skew
                .setRequireSubject() // the JWT must have a subject claim
                .setVerificationKey(new HmacKey(jwtTokenSecret)) // verify the signature with the shared secret key
                .setRelaxVerificationKeyValidation(); // relaxes key length requirement

        // Mirrors createJwtToken. With a lifetime of zero or less, tokens carry no expiration
        // claim, so the consumer must not demand one. With 60, every token must carry exp and is
        // rejected once it is more than 30 seconds past it.
        if (configuration.getAuthenticationConfiguration().getExpirationTimeInMinutes() > 0) {
            jwtConsumerBuilder.setRequireExpirationTime();
        }
        final JwtConsumer jwtConsumer = jwtConsumerBuilder.build();
        authDynamicFeature = new AuthDynamicFeature(new JwtAuthFilter.Builder<JwtUser>()
                .setJwtConsumer(jwtConsumer)
                .setRealm("realm")
                .setPrefix("Bearer")
                .setAuthenticator(new JwtAuthenticator())
                .buildAuthFilter());
    }

    /**
     * Any name is signed, but only tokens whose subject equals the configured username pass
     * JwtAuthenticator. The result is the compact header.payload.signature form.
     */
    public String createJwtToken(String username) throws JoseException {
        JwtClaims claims = new JwtClaims();
        claims.setSubject(username);
        if (expirationTimeInMinutes > 0) {
            claims.setExpirationTimeMinutesInTheFuture(expirationTimeInMinutes);
        }
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setAlgorithmHeaderValue("HS256");
        jws.setKey(new HmacKey(jwtTokenSecret));
        return jws.getCompactSerialization();
    }

    /**
     * Non-static so it can read the outer username. An empty result leaves the request without a
     * principal.
     */
    private class JwtAuthenticator implements Authenticator<JwtContext, JwtUser> {
        @Override
        public Optional<JwtUser> authenticate(JwtContext context) {
            try {
                String subject = context.getJwtClaims().getSubject();
                if (username.equals(subject)) {
                    return Optional.of(new JwtUser(BigDecimal.ONE, username));
                } else {
                    return Optional.empty();
                }
            } catch (MalformedClaimException e) {
                return Optional.empty();
            }
        }
    }

    public AuthDynamicFeature getAuthDynamicFeature() {
        return authDynamicFeature;
    }
}
