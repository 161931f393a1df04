/*
 * Holds the description of one data source as a mutable bean that Jackson can read and write: its
 * type, tag, connection parameters, Oracle PDB list, version, size, error and refresh state.
 * Setters return the same instance so calls can be chained, and a copy constructor makes a shallow
 * duplicate. The equals and hashCode methods build on the StorageRecord parts through super calls
 * and a canEqual hook. The wallet directory and the source file are left out of JSON, but they
 * still count in equality.
 */
package com.valnetra.gi_agent.acc_dbutils;

import com.valnetra.gi_agent.model.representation.OraclePdb;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * DataSource description, supports database sources  and data sources e.g. CSV files.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataSourceRecord extends StorageRecord {

    /**
     * These are sentinel sizes. The value -2 is what dataSourceSize holds until a size calculation
     * runs, and -1 records that the calculation failed, so callers can tell both states apart from
     * a measured size.
     */
    public static final long SIZE_CALCULATION_WAS_NOT_TRIED = -2;
    public static final long SIZE_CALCULATION_WAS_FAILED = -1;


    /**
     * Serialized under the JSON key dbType rather than the field name; the setter carries the same
     * annotation, so reading and writing agree.
     */
    @JsonProperty("dbType")
    private DataSourceType dataSourceType;

    /**
     * Mapped to the JSON key dbTag in the same way as the type.
     */
    @JsonProperty("dbTag")
    private String dataSourceTag;

    private DatabaseConnectionParameters dbParameters;

    /**
     * Protected, unlike the fields around it, so subclasses can assign it directly.
     */
    protected List<OraclePdb> oraclePdbParameters;

    private String version;

    /**
     * Starts at the not-tried sentinel, so a new or deserialized record with no size reads as -2.
     */
    private long dataSourceSize = SIZE_CALCULATION_WAS_NOT_TRIED;

    private String errorMessage;

    private Date lastRefreshDate;

    /**
     * Ignored by Jackson in both directions; it is set only in code, through setWalletDir.
     */
    @JsonIgnore
    private File walletDir;

    private boolean temporary = false;

    private Map<String, List<String>> schemasWithTableNames;

    @JsonIgnore
    private File sourceFile;


    /**
     * Sets the id and name inherited from StorageRecord, plus the type and connection parameters.
     * Every other field keeps its default: size -2, temporary false, and the rest null.
     */
    public DataSourceRecord(String id, String name, DataSourceType dataSourceType, DatabaseConnectionParameters dbParameters) {
        this.id = id;
        this.name = name;
        this.dataSourceType = dataSourceType;
        this.dbParameters = dbParameters;
    }

    /**
     * Same as the four-argument form, but dbParameters stays null.
     */
    public DataSourceRecord(String id, String name, DataSourceType dataSourceType)
    {
        this.id = id;
        this.name = name;
        this.dataSourceType = dataSourceType;
    }

    /**
     * Makes a shallow copy: the parameters object, the PDB list, the Date and the File are the
     * same references as in the source. A change made through either record is therefore seen by
     * both. Passing null throws NullPointerException.
     */
    public DataSourceRecord(DataSourceRecord dataSourceRecord)
    {
        this.id = dataSourceRecord.id;
        this.name = dataSourceRecord.name;
        this.dataSourceType = dataSourceRecord.dataSourceType;
        this.dataSourceTag = dataSourceRecord.dataSourceTag;
        this.dbParameters = dataSourceRecord.dbParameters;
        this.oraclePdbParameters = dataSourceRecord.oraclePdbParameters;
        this.version = dataSourceRecord.version;
        this.dataSourceSize = dataSourceRecord.dataSourceSize;
        this.errorMessage = dataSourceRecord.errorMessage;
        this.lastRefreshDate = dataSourceRecord.lastRefreshDate;
        this.walletDir = dataSourceRecord.walletDir;
        this.temporary = dataSourceRecord.temporary;
    }


    /**
     * Lists the type, tag, parameters, PDBs, version, size, refresh date, wallet directory and
     * temporary flag; the id, name and error message are not included.
     */
    @Override
    public String toString() {
        return "DataSourceRecord{" +
                "dataSourceType=" + dataSourceType +
                ", dataSourceTag=" + dataSourceTag +
                ", dbParameters=" + dbParameters +
                ", oraclePdbParameters=" + oraclePdbParameters +
                ", version='" + version + '\'' +
                ", dataSourceSize=" + dataSourceSize +
                ", lastRefreshDate='" + lastRefreshDate + '\'' +
                ", walletDir=" + walletDir +
                ", temporary=" + temporary +
                '}';
    }

    /**
     * No-argument constructor that Jackson uses to create the object before applying properties
     * through the setters.
     */
    public DataSourceRecord() {
    }

    public DataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public String getDataSourceTag() {
        return dataSourceTag;
    }

    public DatabaseConnectionParameters getDbParameters() {
        return dbParameters;
    }

    public List<OraclePdb> getOraclePdbParameters() {
        return oraclePdbParameters;
    }

    public String getVersion() {
        return version;
    }

    public long getDataSourceSize() {
        return dataSourceSize;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Date getLastRefreshDate() {
        return lastRefreshDate;
    }

    public File getWalletDir() {
        return walletDir;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public Map<String, List<String>> getSchemasWithTableNames() {
        return schemasWithTableNames;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    /**
     * Each setter returns this, so calls chain, for example new
     * DataSourceRecord().setVersion(v).setTemporary(true).
     */
    @JsonProperty("dbType")
    public DataSourceRecord setDataSourceType(DataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
        return this;
    }

    @JsonProperty("dbTag")
    public DataSourceRecord setDataSourceTag(String dataSourceTag) {
        this.dataSourceTag = dataSourceTag;
        return this;
    }

    public DataSourceRecord setDbParameters(DatabaseConnectionParameters dbParameters) {
        this.dbParameters = dbParameters;
        return this;
    }

    public DataSourceRecord setOraclePdbParameters(List<OraclePdb> oraclePdbParameters) {
        this.oraclePdbParameters = oraclePdbParameters;
        return this;
    }

    public DataSourceRecord setVersion(String version) {
        this.version = version;
        return this;
    }

    public DataSourceRecord setDataSourceSize(long dataSourceSize) {
        this.dataSourceSize = dataSourceSize;
        return this;
    }

    public DataSourceRecord setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public DataSourceRecord setLastRefreshDate(Date lastRefreshDate) {
        this.lastRefreshDate = lastRefreshDate;
        return this;
    }

    /**
     * Putting JsonIgnore on the setter as well keeps Jackson from filling walletDir from incoming
     * JSON.
     */
    @JsonIgnore
    public DataSourceRecord setWalletDir(File walletDir) {
        this.walletDir = walletDir;
        return this;
    }

    public DataSourceRecord setTemporary(boolean temporary) {
        this.temporary = temporary;
        return this;
    }

    public DataSourceRecord setSchemasWithTableNames(Map<String, List<String>> schemasWithTableNames) {
        this.schemasWithTableNames = schemasWithTableNames;
        return this;
    }

    @JsonIgnore
    public DataSourceRecord setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
        return this;
    }

    /**
     * Checks identity first. The other object must then be a DataSourceRecord whose canEqual
     * accepts this one, so a subclass that overrides canEqual stays unequal to a plain record in
     * both directions. The inherited StorageRecord state is compared next via super.equals, and
     * only after that the twelve fields declared here.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DataSourceRecord)) {
            return false;
        }
        DataSourceRecord other = (DataSourceRecord) o;
        if (!other.canEqual(this)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        return getDataSourceSize() == other.getDataSourceSize() &&
                isTemporary() == other.isTemporary() &&
                Objects.equals(getDataSourceType(), other.getDataSourceType()) &&
                Objects.equals(getDataSourceTag(), other.getDataSourceTag()) &&
                Objects.equals(getDbParameters(), other.getDbParameters()) &&
                Objects.equals(getOraclePdbParameters(), other.getOraclePdbParameters()) &&
                Objects.equals(getVersion(), other.getVersion()) &&
                Objects.equals(getErrorMessage(), other.getErrorMessage()) &&
                Objects.equals(getLastRefreshDate(), other.getLastRefreshDate()) &&
                Objects.equals(getWalletDir(), other.getWalletDir()) &&
                Objects.equals(getSchemasWithTableNames(), other.getSchemasWithTableNames()) &&
                Objects.equals(getSourceFile(), other.getSourceFile());
    }

    /**
     * Accepts any DataSourceRecord, subclasses included; a subclass that overrides this to require
     * its own type becomes unequal to plain records.
     */
    @Override
    protected boolean canEqual(Object other) {
        return other instanceof DataSourceRecord;
    }

    /**
     * Uses the same fields as equals. It starts from super.hashCode(), and each step multiplies by
     * 59 and adds the field's hash, with 43 for null and 79 or 97 for the flag; int overflow
     * simply wraps. For example, with a super hash of 1 and the default size -2, Long.hashCode(-2)
     * is 1, giving 1*59+1 = 60. A temporary flag of false then gives 60*59+97 = 3637.
     */
    @Override
    public int hashCode() {
        final int prime = 59;
        int result = super.hashCode();
        result = result * prime + Long.hashCode(getDataSourceSize());
        result = result * prime + (isTemporary() ? 79 : 97);
        result = result * prime + (getDataSourceType() == null ? 43 : getDataSourceType().hashCode());
        result = result * prime + (getDataSourceTag() == null ? 43 : getDataSourceTag().hashCode());
        result = result * prime + (getDbParameters() == null ? 43 : getDbParameters().hashCode());
        result = result * prime + (getOraclePdbParameters() == null ? 43 : getOraclePdbParameters().hashCode());
        result = result * prime + (getVersion() == null ? 43 : getVersion().hashCode());
        result = result * prime + (getErrorMessage() == null ? 43 : getErrorMessage().hashCode());
        result = result * prime + (getLastRefreshDate() == null ? 43 : getLastRefreshDate().hashCode());
        result = result * prime + (getWalletDir() == null ? 43 : getWalletDir().hashCode());
        result = result * prime + (getSchemasWithTableNames() == null ? 43 : getSchemasWithTableNames().hashCode());
        result = result * prime + (getSourceFile() == null ? 43 : getSourceFile().hashCode());
        return result;
    }
}
