/*
 * Carries the authentication token returned by a login, and this class offers no way to change it
 * once built.
 */
package com.valnetra.gi_agent.model.representation;

public class LoginResponse {
  
  private String authToken;
  
  private LoginResponse() {}
  
  public LoginResponse(String authToken) {
    this.authToken = authToken;
  }
  
  public String getAuthToken() {
    return authToken;
  }
}
