# Restores the differential and log backups of DbName in BackupPath that follow those already applied to SourceDbName for GI GiId.
param($SqlFile, $BackupPath, $BackupLogin, $BackupPassword, $VolumePath, $DbName, $Instance, $IsLocal, $SourceDbName, $GiId)
$ErrorActionPreference = 'Stop'
$vars = @{ BackupPath = $BackupPath.TrimEnd('\'); BackupLogin = $BackupLogin
    BackupPassword = [Text.Encoding]::Default.GetString([Convert]::FromBase64String($BackupPassword))
    VolumePath = $VolumePath; DbName = $DbName; IsLocal = $IsLocal; SourceDbName = $SourceDbName; GiId = $GiId }
Invoke-Sqlcmd -TrustServerCertificate -ServerInstance $Instance -InputFile $SqlFile -Verbose `
    -Variable @($vars.Keys | ForEach-Object { "$_=$($vars[$_] -replace "'", "''")" })
