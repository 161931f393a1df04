#!/bin/bash
# $1 SID, $2 Oracle base, $3 Oracle home (ORACLE_SID/ORACLE_HOME set by the caller).
# Starts the live instance after a snapshot rollback: mount, end backup mode, media recovery when a file needs it, open.
[ -x "$ORACLE_HOME/bin/sqlplus" ] || { echo "ERROR: $ORACLE_HOME/bin/sqlplus can't run"; exit 1; }
"$ORACLE_HOME/bin/sqlplus" -s / as sysdba <<'EOF'
startup mount
alter database end backup;
set pagesize 0 feedback off verify off
column cmd new_value cmd noprint
select decode(count(*), 0, 'prompt', 'recover automatic database') cmd from v$recover_file;
&cmd
alter database open;
EOF
