#!/bin/bash
# $1 parallel processes, $2 SID, $3 Oracle home, $4 GI target, $5 volume type, $6 RMAN target connect string,
# $7 TDE wallet directory or NA, $8 compression true/false, $9 PITR retention days (NA or null: none), $10 wallet source or NA,
# $11 PDB list or NA (then the whole database).
# Creates or updates the GI in $4/DB: image copies updated by level 1 incrementals (merged up to $9 days ago), archived
# logs (from the previous run on when $9 is set), a control file copy and a pfile; copies the wallet to $4/wallet.
# RMAN log: $4/logs/gi_backup.log.
export ORACLE_SID="$2" ORACLE_HOME="$3" PATH="$3/bin:$PATH"
rm -f "$4/logs/gi_backup.log"
comp= switch= channels=
tag=GI_$(printf %s "$4" | cksum | cut -d' ' -f1)
case $9 in *[!0-9]* | "") days=0 ;; *) days=$9 ;; esac
spec=database; [ "${11}" = NA ] || spec="(database root) (pluggable database \"PDB\$SEED\",${11})"
[ "$8" = true ] && comp="as compressed backupset"
[ "$5" = GI_RMAN_STANDBY ] || switch="sql 'alter system archive log current';"
for ((i = 1; i <= $1; i++)); do channels="$channels allocate channel c$i device type disk;"; done
scn=$("$3/bin/sqlplus" -s "$6 as sysdba" <<'EOF'
set pagesize 0 feedback off
select to_char(current_scn) from v$database;
EOF
)
[[ $scn =~ ^[0-9]+$ ]] || { echo "$scn" > "$4/logs/gi_backup.log"; exit 1; }
from=$scn; [ "$days" = 0 ] || from=$(cat "$4/logs/gi_backup.scn" 2>/dev/null || echo "$scn")
"$3/bin/rman" target "$6" log "$4/logs/gi_backup.log" <<EOF && echo "$scn" > "$4/logs/gi_backup.scn"
run {
$channels
backup $comp incremental level 1 for recover of copy with tag $tag format '$4/DB/%U' $spec;
recover copy of database with tag $tag until time 'sysdate-$days';
delete noprompt backup tag $tag completed before 'sysdate-$days';
crosscheck archivelog all;
$switch
backup $comp tag $tag format '$4/DB/%U' archivelog from scn $from;
backup as copy reuse format '$4/DB/control.ctl' current controlfile;
sql "create pfile=''$4/DB/init$2.ora'' from spfile";
}
EOF
[ "$7" = NA ] || cp -rp "$7/." "$4/wallet/" || echo "ERROR: wallet copy from $7 failed" >> "$4/logs/gi_backup.log"
