#!/bin/bash
# $1 SID, $2 Oracle base, $3 Oracle home (ORACLE_SID/ORACLE_HOME set by the caller).
# Kills every RMAN session of the database.
[ -x "$ORACLE_HOME/bin/sqlplus" ] || { echo "ERROR: $ORACLE_HOME/bin/sqlplus can't run"; exit 1; }
"$ORACLE_HOME/bin/sqlplus" -s / as sysdba <<'EOF'
set feedback off
begin
    for s in (select sid, serial# from v$session where upper(program) like 'RMAN%') loop
        execute immediate 'alter system kill session ''' || s.sid || ',' || s.serial# || ''' immediate';
    end loop;
end;
/
EOF
