# Prints "name","version",sizeMb for each database whose full backup in BackupPath can seed a GI.
param($SqlFile, $BackupPath, $BackupLogin, $BackupPassword, $Instance, $IsLocal, $CopyOnly)
$ErrorActionPreference = 'Stop'
$vars = @{ BackupPath = $BackupPath.TrimEnd('\'); BackupLogin = $BackupLogin; BackupPassword = $BackupPassword; IsLocal = $IsLocal; CopyOnly = $CopyOnly }
Invoke-Sqlcmd -TrustServerCertificate -ServerInstance $Instance -InputFile $SqlFile -Variable @($vars.Keys | ForEach-Object { "$_=$($vars[$_] -replace "'", "''")" }) |
    ForEach-Object { '"{0}","{1}",{2}' -f $_.DatabaseName, $_.Version, $_.SizeMb }
