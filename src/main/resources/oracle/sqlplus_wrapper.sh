#!/bin/bash
# $1 SID, $2 Oracle home (ORACLE_SID/ORACLE_HOME set by the caller), $3 SQL file to run as sysdba.
"$ORACLE_HOME/bin/sqlplus" -s / as sysdba <<EOF
set pagesize 0 feedback off linesize 32767
@"$3"
EOF
