#!/bin/bash
# $1 SID, $2 Oracle home (ORACLE_SID/ORACLE_HOME set by the caller), $3 PDB name.
# Enables recovery of PDB $3 in the mounted staging CDB.
"$ORACLE_HOME/bin/sqlplus" -s / as sysdba <<EOF
set verify off
define pdb = "$3"
alter session set container = &pdb;
alter pluggable database enable recovery;
EOF
