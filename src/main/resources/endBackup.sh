#!/bin/bash
# $1 SID, $2 Oracle base, $3 Oracle home (ORACLE_SID/ORACLE_HOME set by the caller).
# Takes the database out of backup mode.
[ -x "$ORACLE_HOME/bin/sqlplus" ] || { echo "ERROR: $ORACLE_HOME/bin/sqlplus can't run"; exit 1; }
"$ORACLE_HOME/bin/sqlplus" -s / as sysdba <<'EOF'
alter database end backup;
EOF
