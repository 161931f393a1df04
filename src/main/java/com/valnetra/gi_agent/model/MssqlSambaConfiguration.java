package com.valnetra.gi_agent.model;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.ToString;

/**
 * Backup share of a native MSSQL source. Login and password are checked by the service only where
 * the share needs them; sourceDbName falls back to dbName when blank.
 */
@Data
public class MssqlSambaConfiguration implements SensitiveDataHolder {
    private String backupPath;
    private String backupLogin;
    @ToString.Exclude
    private String backupPassword;
    private String dbName;
    private String sourceDbName;
    private Boolean isLocalBackupFolder;

    @Override
    public List<String> getSensitiveData() {
        return Collections.singletonList(backupPassword);
    }
}
