#!/bin/bash
# $1 SID, $2 Oracle home (ORACLE_SID/ORACLE_HOME set by the caller), $3 s3fs directory with the new archived log backups.
# Catalogs the new pieces and recovers the mounted staging database with them (ends with RMAN-06054).
"$ORACLE_HOME/bin/rman" target / <<EOF
catalog start with '$3/' noprompt;
recover database;
EOF
