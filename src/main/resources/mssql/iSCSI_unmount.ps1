# Takes the disk behind drive drvletter offline and logs out of iSCSI target iqn.
param([string]$drvletter, [string]$iqn)
$ErrorActionPreference = 'Stop'
Get-Partition -DriveLetter $drvletter | Get-Disk | Set-Disk -IsOffline $true
Disconnect-IscsiTarget -NodeAddress $iqn -Confirm:$false
