#!/bin/bash
# $1 SID, $2 Oracle home (ORACLE_SID/ORACLE_HOME set by the caller).
# Prints whether the database is a cluster database, its log mode and its spfile, one tagged line each.
"$ORACLE_HOME/bin/sqlplus" -s / as sysdba <<'EOF'
set pagesize 0 feedback off linesize 32767
select '===cluster_configuration===' || value from v$parameter where name = 'cluster_database';
select '===log_mode===' || log_mode from v$database;
select '===spfile===' || value from v$parameter where name = 'spfile';
EOF
