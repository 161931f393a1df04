#!/bin/bash
# $1 port, $2 PostgreSQL home, $3 OS user, $4 OS group (may be missing). Run as root.
# Gives the data directory noted by stopPostgresLiveGi.sh back to $3 and starts the cluster as $3.
dir=$(cat "$(dirname "$0")/pgLiveGi_$1.dir") || { echo "ERROR: no data directory noted for port $1"; exit 1; }
chown -R "$3:$4" "$dir" && chmod 700 "$dir" || { echo "ERROR: could not give $dir to $3"; exit 1; }
cd "$dir" && sudo -u "$3" "$2/bin/pg_ctl" -D "$dir" -o "$(sed 's/^[^ ]*//; s/"-D" "[^"]*"//g' postmaster.opts)" \
    -l "$(dirname "$0")/pgLiveGi_$1.log" -w start || { echo "ERROR: pg_ctl start failed for $dir"; exit 1; }
