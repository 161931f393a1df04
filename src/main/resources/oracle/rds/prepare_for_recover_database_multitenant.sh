#!/bin/bash
# $1 SID, $2 Oracle home (ORACLE_SID/ORACLE_HOME set by the caller), $3 s3fs directory with the RDS backup pieces,
# $4 backup piece holding the control file.
# Starts the staging CDB instance with its spfile, restores the control file and the database into db_create_file_dest;
# recover_database_multitenant.sh recovers it.
"$ORACLE_HOME/bin/rman" target / <<EOF
startup nomount;
restore controlfile from '$3/$4';
alter database mount;
catalog start with '$3/' noprompt;
crosscheck backup;
crosscheck archivelog all;
run {
    set newname for database to new;
    restore database;
    switch datafile all;
    switch tempfile all;
}
EOF
