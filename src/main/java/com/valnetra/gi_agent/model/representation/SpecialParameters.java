package com.valnetra.gi_agent.model.representation;

/**
 * Oracle init parameters that advanced parameters never override in the GI pfile. Names match pfile keys exactly (case-sensitive).
 */
public enum SpecialParameters {
    audit_file_dest,
    control_files,
    db_create_file_dest,
    db_create_online_log_dest_1,
    db_name,
    db_recovery_file_dest,
    db_unique_name,
    diagnostic_dest,
    instance_name
}
