#!/bin/bash
# $1 SID, $2 Oracle home (ORACLE_SID/ORACLE_HOME set by the caller), $3 GI target.
# Renames the online redo logs of the staging CDB control file under $3/DB (created there by the next open resetlogs)
# and writes the script that re-creates this control file to $3/DB/create_controlfile.sql.
"$ORACLE_HOME/bin/sqlplus" -s / as sysdba <<EOF
set feedback off
variable d varchar2(4000)
exec :d := '$3/DB/'
begin
    for f in (select member from v\$logfile where member not like :d || '%') loop
        execute immediate 'alter database rename file ''' || f.member || ''' to '''
            || :d || substr(f.member, instr(f.member, '/', -1) + 1) || '''';
    end loop;
    execute immediate 'alter database backup controlfile to trace as ''' || :d || 'create_controlfile.sql'' reuse resetlogs';
end;
/
EOF
