/*
 * Describes a database connection target: its type, host, port, name, credentials, Oracle wallet
 * and PDB details, built through the nested Builder. The private constructor lets only the Builder
 * create instances. build validates the staged values and copies them into a new Database; after
 * that, only the wallet name and directory can still change, through their setters.
 */
package com.valnetra.gi_agent.acc_dbutils;

import com.valnetra.gi_agent.model.representation.OraclePdb;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Database {

    protected DatabaseType type;

    protected String host;

    protected int port;

    protected String dbName;

    protected String username;

    /**
     * Defaults to an empty string, so a built Database whose password was never set returns ""
     * rather than null.
     */
    protected String password = "";

    protected String wallet;

    protected List<OraclePdb> oraclePdbParameters;

    /**
     * The Builder does not set this and build does not copy it; it is filled in afterwards through
     * setWalletName, and walletDir is handled the same way.
     */
    private String walletName;

    private File walletDir;

    protected String customProperty;

    private Database() {
    }

    public DatabaseType getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getDbName() {
        return dbName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getWallet() {
        return wallet;
    }

    public List<OraclePdb> getOraclePdbParameters() {
        return oraclePdbParameters;
    }

    public String getWalletName() {
        return walletName;
    }

    public File getWalletDir() {
        return walletDir;
    }

    public String getCustomProperty() {
        return customProperty;
    }


    public void setWalletName(String walletName) {
        this.walletName = walletName;
    }


    public void setWalletDir(File walletDir) {
        this.walletDir = walletDir;
    }

    /**
     * The builder is itself a Database subclass that stages values in the inherited protected
     * fields. Each setter returns the builder for chaining, and being nested lets it call the
     * private constructor.
     */
    public static class Builder extends Database {

        public Builder(DatabaseType type){
            super();
            this.type = type;
        }

        public Builder setHost(String host){
            this.host = host;
            return this;
        }

        public Builder setPort(int port){
            this.port = port;
            return this;
        }

        public Builder setDbName(String dbName){
            this.dbName = dbName;
            return this;
        }

        public Builder setUsername(String username){
            this.username = username;
            return this;
        }

        public Builder setPassword(String password){
            this.password = password;
            return this;
        }

        /**
         * The wallet is kept only when the builder's type is ORACLE; for any other type the call
         * is silently ignored and wallet stays null.
         */
        public Builder setWallet(String wallet){
            if (type == DatabaseType.ORACLE){
                this.wallet = wallet;
            }
            return this;
        }

        public Builder setCustomProperty(String customProperty){
            this.customProperty = customProperty;
            return this;
        }

        public Builder setOraclePdbParameters(List<OraclePdb> oraclePdbParameters) {
            this.oraclePdbParameters = oraclePdbParameters;
            return this;
        }

        /**
         * Throws IllegalArgumentException for an empty or null host, a port of zero or below (e.g.
         * 0 or -1), or an empty username; dbName, password and type are not checked. The result is
         * a fresh object, so later builder calls do not change it, although it shares the same PDB
         * list reference.
         */
        public Database build(){
            if (StringUtils.isEmpty(host)){
                throw new IllegalArgumentException("host cannot be empty");
            }
            if (port <= 0){
                throw new IllegalArgumentException("port must be greater than 0");
            }
            if (StringUtils.isEmpty(username)){
                throw new IllegalArgumentException("username cannot be empty");
            }

            Database database = new Database();
            database.type = type;
            database.host = host;
            database.port = port;
            database.dbName = dbName;
            database.username = username;
            database.password = password;
            database.wallet = wallet;
            database.customProperty = customProperty;
            database.oraclePdbParameters = oraclePdbParameters;

            return database;
        }
    }
}
