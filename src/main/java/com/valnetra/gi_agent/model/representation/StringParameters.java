package com.valnetra.gi_agent.model.representation;

/**
 * Oracle init parameters with string values; an advanced parameter of this name is written quoted.
 */
public enum StringParameters {
    audit_trail,
    compatible,
    db_domain,
    nls_date_format,
    nls_language,
    nls_territory,
    remote_login_passwordfile
}
