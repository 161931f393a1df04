# Brings the disk of iSCSI target iqn online (initialised and formatted when new) as drive drvletter and gives userGroup
# full control of it. The storage credentials are accepted but not needed here.
param([string]$drvletter, [string]$iqn, [string]$userGroup, [string]$storageUser, [string]$storagePassword)
$ErrorActionPreference = 'Stop'
$disk = Get-IscsiSession | Where-Object TargetNodeAddress -eq $iqn | Get-Disk | Select-Object -First 1
if (-not $disk) { throw "No disk found for iSCSI target $iqn" }
if ($disk.IsOffline) { $disk | Set-Disk -IsOffline $false }
if ($disk.IsReadOnly) { $disk | Set-Disk -IsReadOnly $false }
if ($disk.PartitionStyle -eq 'RAW') {
    $disk | Initialize-Disk -PartitionStyle GPT -PassThru | New-Partition -UseMaximumSize -DriveLetter $drvletter |
        Format-Volume -FileSystem NTFS -Confirm:$false | Out-Null
} else {
    $partition = $disk | Get-Partition | Sort-Object Size | Select-Object -Last 1
    if ($partition.DriveLetter -ne $drvletter) { $partition | Set-Partition -NewDriveLetter $drvletter }
}
# LocalSystem (SYSTEM) already has full control of a new NTFS volume
if ($userGroup -ne 'LocalSystem') {
    icacls "${drvletter}:\" /grant "${userGroup}:(OI)(CI)F"
    if ($LASTEXITCODE) { throw "icacls failed with exit code $LASTEXITCODE" }
}
