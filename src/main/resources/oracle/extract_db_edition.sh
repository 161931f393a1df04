#!/bin/bash
# $1 SID, $2 Oracle home (ORACLE_SID/ORACLE_HOME set by the caller).
# Prints the edition named in the database banner, e.g. Enterprise Edition or Standard Edition 2.
"$ORACLE_HOME/bin/sqlplus" -s / as sysdba <<'EOF'
set pagesize 0 feedback off linesize 32767
select '===Oracle_EDITION===' || regexp_substr(banner, '\w+ Edition( \d)?') from v$version where banner like 'Oracle%';
EOF
