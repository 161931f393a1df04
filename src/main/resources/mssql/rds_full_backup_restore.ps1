# Restores the downloaded RDS full backup BackupDir+BackupFile as DbName (standby) on VolumePath for GI GiId.
# The seventh argument repeats DbName.
param($SqlFile, $Instance, $BackupFile, $BackupDir, $DbName, $VolumePath, $SameDbName, $GiId)
$ErrorActionPreference = 'Stop'
$vars = @{ BackupFile = $BackupFile; BackupDir = $BackupDir; DbName = $DbName; VolumePath = $VolumePath; GiId = $GiId }
Invoke-Sqlcmd -TrustServerCertificate -ServerInstance $Instance -InputFile $SqlFile -Verbose `
    -Variable @($vars.Keys | ForEach-Object { "$_=$($vars[$_] -replace "'", "''")" })
