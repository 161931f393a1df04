#!/bin/bash
# $1 SID, $2 Oracle home (ORACLE_SID/ORACLE_HOME set by the caller).
# Fails with an ORA- line unless the database is in ARCHIVELOG mode, then prints its version
# (version_full exists from 18c on; the ORA-00904 of older releases is tolerated by the caller).
"$ORACLE_HOME/bin/sqlplus" -s / as sysdba <<'EOF'
set pagesize 0 feedback off linesize 32767
begin
    for d in (select log_mode from v$database where log_mode <> 'ARCHIVELOG') loop
        raise_application_error(-20001, 'The database is in ' || d.log_mode || ' mode, ARCHIVELOG is required');
    end loop;
end;
/
select '===Oracle_VERSION===' || version from v$instance;
select '===Oracle_VERSION_Full===' || version_full from v$instance;
EOF
