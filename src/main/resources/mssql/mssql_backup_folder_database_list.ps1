# Prints "name","version",sizeMb for each database with a full backup in BackupPath (local default instance).
param($SqlFile, $BackupPath, $BackupLogin, $BackupPassword)
$ErrorActionPreference = 'Stop'
$vars = @{ BackupPath = $BackupPath.TrimEnd('\'); BackupLogin = $BackupLogin; IsLocal = '0'; CopyOnly = '1'
    BackupPassword = [Text.Encoding]::Default.GetString([Convert]::FromBase64String($BackupPassword)) }
Invoke-Sqlcmd -TrustServerCertificate -InputFile $SqlFile -Variable @($vars.Keys | ForEach-Object { "$_=$($vars[$_] -replace "'", "''")" }) |
    ForEach-Object { '"{0}","{1}",{2}' -f $_.DatabaseName, $_.Version, $_.SizeMb }
