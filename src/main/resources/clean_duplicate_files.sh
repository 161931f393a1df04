#!/bin/bash
# $1 parallel processes, $2 SID, $3 Oracle home, $4 GI target, $5 RMAN target connect string.
# Registers the files in $4/DB with RMAN, then deletes the data file copies there of data files the database no longer
# has (dropped tablespaces, re-used file numbers) and copies a newer copy of the same data file replaces.
# RMAN log: $4/logs/clean_duplicate_files.log.
export ORACLE_SID="$2" ORACLE_HOME="$3" PATH="$3/bin:$PATH"
log="$4/logs/clean_duplicate_files.log"
rm -f "$log"
"$3/bin/rman" target "$5" log "$log" <<EOF
catalog start with '$4/DB/' noprompt;
EOF
del=$("$3/bin/sqlplus" -s "$5 as sysdba" <<EOF
set pagesize 0 feedback off linesize 32767
variable d varchar2(4000)
exec :d := '$4/DB/'
select 'delete noprompt datafilecopy ''' || name || ''';' from (
    select c.name, (select count(*) from v\$datafile f where f.file# = c.file# and f.creation_change# = c.creation_change#) k,
        row_number() over (partition by c.file#, c.creation_change# order by c.checkpoint_change# desc, c.recid desc) n
    from v\$datafile_copy c where c.status = 'A' and c.file# > 0 and c.name like :d || '%')
where k = 0 or n > 1;
EOF
)
"$3/bin/rman" target "$5" log "$log" append <<EOF
$del
EOF
