-- RDS auto sync: applies to DbName, in standby, the unbroken chain of downloaded log backups in BackupDir and its subfolders that follows the
-- backups recorded for GiId, and records each.
IF OBJECT_ID(N'master.dbo.BackupHeader') IS NULL
    CREATE TABLE master.dbo.BackupHeader (giId nvarchar(128) NOT NULL, FileName nvarchar(1024) NOT NULL, Position smallint,
        BackupType smallint, DatabaseName nvarchar(128), IsCopyOnly bit, FirstLSN numeric(25,0), LastLSN numeric(25,0),
        CheckpointLSN numeric(25,0), DatabaseBackupLSN numeric(25,0), BackupFinishDate datetime);
IF OBJECT_ID(N'master.dbo.BackupsInfo') IS NULL
    CREATE TABLE master.dbo.BackupsInfo (giId nvarchar(128) NOT NULL, DatabaseName nvarchar(128), FileName nvarchar(1024),
        Position smallint, BackupType smallint, FirstLSN numeric(25,0), LastLSN numeric(25,0), CheckpointLSN numeric(25,0),
        RestoreDate datetime NOT NULL DEFAULT GETDATE());
DECLARE @dir nvarchar(1024) = N'$(BackupDir)';
-- RDS copies the log backups of each database into a subfolder of their own: BackupDir is walked folder by folder
CREATE TABLE #f (name nvarchar(260), depth int, isfile int);
CREATE TABLE #p (path nvarchar(1024), isfile int, walked bit NOT NULL DEFAULT 0);
DECLARE @d nvarchar(1024) = @dir;
WHILE @d IS NOT NULL
BEGIN
    UPDATE #p SET walked = 1 WHERE path = @d;
    TRUNCATE TABLE #f;
    INSERT #f EXEC master.sys.xp_dirtree @d, 1, 1;
    INSERT #p (path, isfile) SELECT @d + name + CASE isfile WHEN 1 THEN N'' ELSE N'\' END, isfile FROM #f;
    SET @d = NULL;
    SELECT TOP 1 @d = path FROM #p WHERE isfile = 0 AND walked = 0;
END
-- RESTORE HEADERONLY returns 53 columns up to SQL Server 2012, 56 from 2014 and 59 from 2022
DECLARE @v int = PARSENAME(CONVERT(nvarchar(32), SERVERPROPERTY('ProductVersion')), 4), @f nvarchar(1024);
CREATE TABLE #h (BackupName nvarchar(128), BackupDescription nvarchar(255), BackupType smallint, ExpirationDate datetime,
    Compressed bit, Position smallint, DeviceType tinyint, UserName nvarchar(128), ServerName nvarchar(128),
    DatabaseName nvarchar(128), DatabaseVersion int, DatabaseCreationDate datetime, BackupSize numeric(20,0),
    FirstLSN numeric(25,0), LastLSN numeric(25,0), CheckpointLSN numeric(25,0), DatabaseBackupLSN numeric(25,0),
    BackupStartDate datetime, BackupFinishDate datetime, SortOrder smallint, CodePage smallint, UnicodeLocaleId int,
    UnicodeComparisonStyle int, CompatibilityLevel tinyint, SoftwareVendorId int, SoftwareVersionMajor int,
    SoftwareVersionMinor int, SoftwareVersionBuild int, MachineName nvarchar(128), Flags int, BindingID uniqueidentifier,
    RecoveryForkID uniqueidentifier, Collation nvarchar(128), FamilyGUID uniqueidentifier, HasBulkLoggedData bit,
    IsSnapshot bit, IsReadOnly bit, IsSingleUser bit, HasBackupChecksums bit, IsDamaged bit, BeginsLogChain bit,
    HasIncompleteMetaData bit, IsForceOffline bit, IsCopyOnly bit, FirstRecoveryForkID uniqueidentifier,
    ForkPointLSN numeric(25,0), RecoveryModel nvarchar(60), DifferentialBaseLSN numeric(25,0),
    DifferentialBaseGUID uniqueidentifier, BackupTypeDescription nvarchar(60), BackupSetGUID uniqueidentifier,
    CompressedBackupSize bigint, Containment tinyint);
IF @v >= 12 ALTER TABLE #h ADD KeyAlgorithm nvarchar(32), EncryptorThumbprint varbinary(20), EncryptorType nvarchar(32);
IF @v >= 16 ALTER TABLE #h ADD LastValidRestoreTime datetime, TimeZone nvarchar(32), CompressionAlgorithm nvarchar(32);
DELETE master.dbo.BackupHeader WHERE giId = N'$(GiId)';
DECLARE c CURSOR LOCAL FAST_FORWARD FOR SELECT path FROM #p WHERE isfile = 1;
OPEN c;
FETCH c INTO @f;
WHILE @@FETCH_STATUS = 0
BEGIN
    BEGIN TRY
        INSERT #h EXEC sp_executesql N'RESTORE HEADERONLY FROM DISK = @f', N'@f nvarchar(1024)', @f;
        INSERT master.dbo.BackupHeader SELECT N'$(GiId)', @f, Position, BackupType, DatabaseName, IsCopyOnly, FirstLSN, LastLSN,
            CheckpointLSN, DatabaseBackupLSN, BackupFinishDate FROM #h;
    END TRY
    BEGIN CATCH
        PRINT N'Skipped ' + @f + N': ' + ERROR_MESSAGE();
    END CATCH
    TRUNCATE TABLE #h;
    FETCH c INTO @f;
END
SET XACT_ABORT ON;
DECLARE @file nvarchar(1024), @pos smallint, @type smallint, @first numeric(25,0), @last numeric(25,0), @ckp numeric(25,0),
    @lsn numeric(25,0) = (SELECT MAX(LastLSN) FROM master.dbo.BackupsInfo WHERE giId = N'$(GiId)');
SELECT TOP 1 @ckp = CheckpointLSN FROM master.dbo.BackupsInfo WHERE giId = N'$(GiId)' AND BackupType = 1 ORDER BY RestoreDate DESC;
IF @lsn IS NULL
BEGIN
    RAISERROR(N'No restored backup is recorded for GI %s', 16, 1, N'$(GiId)');
    RETURN;
END
WHILE 1 = 1
BEGIN
    SET @file = NULL;
    SELECT TOP 1 @file = FileName, @pos = Position, @first = FirstLSN, @last = LastLSN FROM master.dbo.BackupHeader
    WHERE giId = N'$(GiId)' AND BackupType = 2 AND FirstLSN <= @lsn AND LastLSN > @lsn ORDER BY LastLSN DESC;
    IF @file IS NULL BREAK;
    EXEC sp_executesql N'RESTORE LOG @db FROM DISK = @f WITH FILE = @p, STATS = 5, STANDBY = @u',
        N'@db sysname, @f nvarchar(1024), @p smallint, @u nvarchar(1024)', N'$(DbName)', @file, @pos, N'$(VolumePath)$(GiId).tuf';
    INSERT master.dbo.BackupsInfo (giId, DatabaseName, FileName, Position, BackupType, FirstLSN, LastLSN, CheckpointLSN)
    VALUES (N'$(GiId)', N'$(DbName)', @file, @pos, 2, @first, @last, @ckp);
    SET @lsn = @last;
END
