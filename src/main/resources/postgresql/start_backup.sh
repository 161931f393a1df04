#!/bin/bash
# $1 port, $2 dbUser, $3 dbPassword, $4 lock file (0 = hold the backup, 1 = end it), $5 PostgreSQL home
# Holds a non-exclusive base backup open in one psql session until the lock file stops reading 0.
if [ "$("$5/bin/psql" -V | awk '{print int($3)}')" -ge 15 ]; then
    start="pg_backup_start('gi_agent', true)"; stop="pg_backup_stop()"
else
    start="pg_start_backup('gi_agent', true, false)"; stop="pg_stop_backup(false)"
fi
{
    echo "SELECT $start;"
    while [ "$(cat "$4" 2>/dev/null)" = 0 ] && echo; do sleep 1; done
    echo "SELECT $stop;"
} | PGPASSWORD="$3" "$5/bin/psql" -h localhost -p "$1" -U "$2" -t -v ON_ERROR_STOP=1 \
    || echo "ERROR: PostgreSQL backup session on port $1 failed"
