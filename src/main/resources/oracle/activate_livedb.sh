#!/bin/bash
# $1 SID, $2 Oracle home (ORACLE_SID/ORACLE_HOME set by the caller).
# Prints the recovery destination, every data, temp and redo log file, the control files and the spfile of the live database.
"$ORACLE_HOME/bin/sqlplus" -s / as sysdba <<'EOF'
set pagesize 0 feedback off linesize 32767
select '===db_recovery_file_dest_value===' || value from v$parameter where name = 'db_recovery_file_dest' and value is not null;
select '===Oracle_file===' || name from v$datafile
union all select '===Oracle_file===' || name from v$tempfile
union all select '===Oracle_file===' || member from v$logfile;
select '===Control_file===' || name from v$controlfile;
select '===spfile===' || value from v$parameter where name = 'spfile' and value is not null;
EOF
