# Restores the latest full backup of DbName found in BackupPath as SourceDbName (standby) on VolumePath for GI GiId.
param($SqlFile, $BackupPath, $BackupLogin, $BackupPassword, $VolumePath, $DbName, $Instance, $IsLocal, $CopyOnly, $SourceDbName, $GiId)
$ErrorActionPreference = 'Stop'
$vars = @{ BackupPath = $BackupPath.TrimEnd('\'); BackupLogin = $BackupLogin
    BackupPassword = [Text.Encoding]::Default.GetString([Convert]::FromBase64String($BackupPassword))
    VolumePath = $VolumePath; DbName = $DbName; IsLocal = $IsLocal; CopyOnly = $CopyOnly; SourceDbName = $SourceDbName; GiId = $GiId }
Invoke-Sqlcmd -TrustServerCertificate -ServerInstance $Instance -InputFile $SqlFile -Verbose `
    -Variable @($vars.Keys | ForEach-Object { "$_=$($vars[$_] -replace "'", "''")" })
