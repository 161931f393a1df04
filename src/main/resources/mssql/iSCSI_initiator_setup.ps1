# Adds the GI server as iSCSI target portal and logs in persistently to target iqn (one-way CHAP when a user is given).
param([string]$giserver, [string]$iqn, [string]$storageUser, [string]$storagePassword)
$ErrorActionPreference = 'Stop'
Set-Service -Name MSiSCSI -StartupType Automatic
Start-Service -Name MSiSCSI
$chap = @{}
if ($storageUser) { $chap = @{ AuthenticationType = 'ONEWAYCHAP'; ChapUsername = $storageUser; ChapSecret = $storagePassword } }
if (Get-IscsiTargetPortal | Where-Object TargetPortalAddress -eq $giserver) {
    Update-IscsiTargetPortal -TargetPortalAddress $giserver | Out-Null
} else {
    New-IscsiTargetPortal -TargetPortalAddress $giserver @chap | Out-Null
}
if (-not (Get-IscsiTarget -NodeAddress $iqn).IsConnected) {
    Connect-IscsiTarget -NodeAddress $iqn -TargetPortalAddress $giserver -IsPersistent $true @chap
}
