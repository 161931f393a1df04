#!/bin/bash
# $1 port, $2 PostgreSQL home. Stops the cluster on port $1, notes and prints its data directory.
for pid in $(pgrep -u "$(id -u)" -x 'postgres|postmaster'); do
    dir=$(readlink "/proc/$pid/cwd")
    [ "$(sed -n 4p "$dir/postmaster.pid" 2>/dev/null)" = "$1" ] && break
    dir=
done
[ -n "$dir" ] || { echo "ERROR: no PostgreSQL server of $(id -un) runs on port $1"; exit 1; }
echo "$dir" > "$(dirname "$0")/pgLiveGi_$1.dir"
"$2/bin/pg_ctl" -D "$dir" -m fast -w stop || { echo "ERROR: pg_ctl stop failed for $dir"; exit 1; }
echo "$dir"
