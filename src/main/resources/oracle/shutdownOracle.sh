#!/bin/bash
# $1 SID, $2 Oracle base, $3 Oracle home (ORACLE_SID/ORACLE_HOME set by the caller).
# Stops the live instance if it runs.
ps -eo args | grep -qxF "ora_pmon_$ORACLE_SID" || exit 0
[ -x "$ORACLE_HOME/bin/sqlplus" ] || { echo "ERROR: $ORACLE_HOME/bin/sqlplus can't run"; exit 1; }
"$ORACLE_HOME/bin/sqlplus" -s / as sysdba <<'EOF'
shutdown immediate
EOF
