# Installs the SqlServer module when no version 22 or later (needed for Invoke-Sqlcmd -TrustServerCertificate) is present.
$ErrorActionPreference = 'Stop'
if (Get-Module -ListAvailable -Name SqlServer | Where-Object { $_.Version -ge [version]'22.0' }) {
    'SqlServer module is up to date.'
} else {
    [Net.ServicePointManager]::SecurityProtocol = [Net.ServicePointManager]::SecurityProtocol -bor [Net.SecurityProtocolType]::Tls12
    Install-PackageProvider -Name NuGet -MinimumVersion 2.8.5.201 -Force | Out-Null
    Install-Module -Name SqlServer -MinimumVersion 22.0 -Scope AllUsers -Force -AllowClobber
    'SqlServer module installed.'
}
