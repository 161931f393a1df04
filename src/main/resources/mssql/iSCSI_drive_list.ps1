# Prints <drive letter>===<target iqn> for every lettered volume on an iSCSI disk.
$ErrorActionPreference = 'Stop'
foreach ($session in Get-IscsiSession) {
    $session | Get-Disk -ErrorAction SilentlyContinue | Get-Partition -ErrorAction SilentlyContinue |
        Where-Object { $_.DriveLetter -match '[A-Z]' } | ForEach-Object { "$($_.DriveLetter)===$($session.TargetNodeAddress)" }
}
