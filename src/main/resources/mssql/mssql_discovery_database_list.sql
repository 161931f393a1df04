-- Lists every database with a full backup in BackupPath (copy-only ones only when CopyOnly = 1): its name, the version of the
-- SQL Server that wrote the latest such backup, and the size in MB of the files a restore of it creates.
-- a share is opened with the given login inside the SQL Server service's own logon session, so that the server can read it
DECLARE @dir nvarchar(1024) = N'$(BackupPath)', @rc int, @xp int, @cmd nvarchar(4000);
IF $(IsLocal) = 0
BEGIN
    SELECT @xp = CAST(value_in_use AS int) FROM sys.configurations WHERE name = N'xp_cmdshell';
    EXEC sp_configure 'show advanced options', 1; RECONFIGURE;
    EXEC sp_configure 'xp_cmdshell', 1; RECONFIGURE;
    SET @cmd = N'net use "' + @dir + N'" "$(BackupPassword)" /user:"$(BackupLogin)"';
    EXEC @rc = master.sys.xp_cmdshell @cmd, no_output;
    EXEC sp_configure 'xp_cmdshell', @xp; RECONFIGURE;
    IF @rc <> 0
    BEGIN
        RAISERROR(N'net use %s failed with exit code %d', 16, 1, @dir, @rc);
        RETURN;
    END
END
IF RIGHT(@dir, 1) <> N'\' SET @dir += N'\';
CREATE TABLE #f (name nvarchar(260), depth int, isfile int);
INSERT #f EXEC master.sys.xp_dirtree @dir, 1, 1;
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
CREATE TABLE #b (FileName nvarchar(1024), Position smallint, DatabaseName nvarchar(128), Version nvarchar(32), BackupFinishDate datetime);
DECLARE c CURSOR LOCAL FAST_FORWARD FOR SELECT @dir + name FROM #f WHERE isfile = 1;
OPEN c;
FETCH c INTO @f;
WHILE @@FETCH_STATUS = 0
BEGIN
    BEGIN TRY
        INSERT #h EXEC sp_executesql N'RESTORE HEADERONLY FROM DISK = @f', N'@f nvarchar(1024)', @f;
        INSERT #b SELECT @f, Position, DatabaseName, CONCAT(SoftwareVersionMajor, '.', SoftwareVersionMinor, '.', SoftwareVersionBuild),
            BackupFinishDate FROM #h WHERE BackupType = 1 AND (IsCopyOnly = 0 OR $(CopyOnly) = 1);
    END TRY
    BEGIN CATCH
        PRINT N'Skipped ' + @f + N': ' + ERROR_MESSAGE();
    END CATCH
    TRUNCATE TABLE #h;
    FETCH c INTO @f;
END
CREATE TABLE #fl (LogicalName nvarchar(128), PhysicalName nvarchar(260), Type char(1), FileGroupName nvarchar(128),
    Size numeric(20,0), MaxSize numeric(20,0), FileId bigint, CreateLSN numeric(25,0), DropLSN numeric(25,0),
    UniqueId uniqueidentifier, ReadOnlyLSN numeric(25,0), ReadWriteLSN numeric(25,0), BackupSizeInBytes bigint,
    SourceBlockSize int, FileGroupId int, LogGroupGUID uniqueidentifier, DifferentialBaseLSN numeric(25,0),
    DifferentialBaseGUID uniqueidentifier, IsReadOnly bit, IsPresent bit, TDEThumbprint varbinary(32));
IF @v >= 13 ALTER TABLE #fl ADD SnapshotUrl nvarchar(360);
SET XACT_ABORT ON;
CREATE TABLE #r (DatabaseName nvarchar(128), Version nvarchar(32), SizeMb bigint);
DECLARE @file nvarchar(1024), @pos smallint, @name nvarchar(128), @ver nvarchar(32);
DECLARE d CURSOR LOCAL FAST_FORWARD FOR SELECT FileName, Position, DatabaseName, Version FROM
    (SELECT *, ROW_NUMBER() OVER (PARTITION BY DatabaseName ORDER BY BackupFinishDate DESC) rn FROM #b) x WHERE rn = 1;
OPEN d;
FETCH d INTO @file, @pos, @name, @ver;
WHILE @@FETCH_STATUS = 0
BEGIN
    INSERT #fl EXEC sp_executesql N'RESTORE FILELISTONLY FROM DISK = @f WITH FILE = @p', N'@f nvarchar(1024), @p smallint', @file, @pos;
    INSERT #r SELECT @name, @ver, CEILING(SUM(Size) / 1048576.0) FROM #fl;
    TRUNCATE TABLE #fl;
    FETCH d INTO @file, @pos, @name, @ver;
END
SELECT DatabaseName, Version, SizeMb FROM #r ORDER BY DatabaseName;
