#!/bin/bash
# $1 SID, $2 Oracle home (ORACLE_SID/ORACLE_HOME set by the caller), $3 s3fs directory with the RDS backup pieces.
# Recovers the restored staging CDB as far as the pieces go (ends with RMAN-06054).
"$ORACLE_HOME/bin/rman" target / <<EOF
catalog start with '$3/' noprompt;
recover database;
EOF
