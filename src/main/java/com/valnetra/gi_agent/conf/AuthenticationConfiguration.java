/*
 * Holds the login credentials, the token lifetime in minutes and the JWT signing secret as plain
 * mutable properties. Each field has only a getter and a setter, with no defaults or checks.
 */
package com.valnetra.gi_agent.conf;

public class AuthenticationConfiguration {

    private String username;
    private String password;
    /**
     * A plain long with no range check, so zero or negative values are stored unchanged.
     */
    private long expirationTimeInMinutes;
    private String jwtTokenSecret;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public long getExpirationTimeInMinutes() {
        return expirationTimeInMinutes;
    }

    public String getJwtTokenSecret() {
        return jwtTokenSecret;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setExpirationTimeInMinutes(long expirationTimeInMinutes) {
        this.expirationTimeInMinutes = expirationTimeInMinutes;
    }

    public void setJwtTokenSecret(String jwtTokenSecret) {
        this.jwtTokenSecret = jwtTokenSecret;
    }
}
