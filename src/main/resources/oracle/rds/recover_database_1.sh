#!/bin/bash
# $1 SID (DUMMY), $2 Oracle home (ORACLE_SID/ORACLE_HOME set by the caller), $3 s3fs directory with the RDS backup pieces,
# $4 backup piece holding the spfile, $5 temporary spfile, $6 pfile to create.
# With the DUMMY instance restores the RDS spfile to $5 and writes it as pfile $6.
"$ORACLE_HOME/bin/rman" target / <<EOF
startup nomount;
restore spfile to '$5' from '$3/$4';
sql "create pfile=''$6'' from spfile=''$5''";
shutdown abort;
EOF
