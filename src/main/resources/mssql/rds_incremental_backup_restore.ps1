# Applies the downloaded RDS log backups in BackupDir to DbName (standby) for GI GiId. The sixth argument repeats DbName.
param($SqlFile, $Instance, $BackupDir, $DbName, $VolumePath, $SameDbName, $GiId)
$ErrorActionPreference = 'Stop'
$vars = @{ BackupDir = $BackupDir; DbName = $DbName; VolumePath = $VolumePath; GiId = $GiId }
Invoke-Sqlcmd -TrustServerCertificate -ServerInstance $Instance -InputFile $SqlFile -Verbose `
    -Variable @($vars.Keys | ForEach-Object { "$_=$($vars[$_] -replace "'", "''")" })
