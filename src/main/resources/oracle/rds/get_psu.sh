#!/bin/bash
# $1 SID (DUMMY), $2 Oracle home (ORACLE_SID/ORACLE_HOME set by the caller; the caller wrote dbs/initDUMMY.ora).
# Starts the DUMMY instance to print the release update level of the Oracle home, then stops it.
"$ORACLE_HOME/bin/sqlplus" -s / as sysdba <<'EOF'
startup nomount
set pagesize 0 feedback off
select '===psu===' || version_full from v$instance;
shutdown abort
EOF
