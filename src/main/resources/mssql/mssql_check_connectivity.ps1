# Connects to database DbName on instance Instance and prints the result.
param([string]$DbName, [string]$Instance)
try {
    Invoke-Sqlcmd -TrustServerCertificate -ServerInstance $Instance -Database $DbName -Query 'SELECT 1' -ErrorAction Stop | Out-Null
    'Connection  : Succeeded'
} catch {
    "Error       : $($_.Exception.Message)"
    'Connection  : Failed'
}
