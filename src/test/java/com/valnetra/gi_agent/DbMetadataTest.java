/*
 * Integration tests that build known schemas on local PostgreSQL and MySQL servers, ask the agent
 * for their metadata, and compare the answer as a sorted set of text facts. createDatabases drops
 * leftovers, then creates tables, keys, indexes, views, functions, procedures and triggers with
 * fixed row counts, and dropDatabases removes them after the class. facts flattens the JSON into
 * lines so the comparison ignores order, and each test compares against the full expected set, so
 * any extra or missing object fails.
 */
package com.valnetra.gi_agent;

import static com.valnetra.gi_agent.AgentTestSupport.message;
import static com.valnetra.gi_agent.AgentTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * POST v1/db/dbMetadata against databases made here on the local PostgreSQL and MariaDB.
 */
@SuppressWarnings("unchecked")
class DbMetadataTest {

    /**
     * Shared name of the PostgreSQL database, the MySQL database and the MySQL user.
     */
    private static final String DB = "gi_meta_test";
    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
    private static final String MY = "jdbc:mysql://127.0.0.1:3306/";

    /**
     * Opens one connection, runs the statements in order and closes it; the first failing
     * statement throws and skips the rest.
     */
    private static void run(String url, String user, String password, String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, user, password); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    @BeforeAll
    static void createDatabases() throws SQLException {
        // Dropping first lets a run start clean after an earlier run died before @AfterAll.
        dropDatabases();
        run(PG + "postgres", "postgres", "", "CREATE DATABASE " + DB);
        // The table name Order is quoted, so it keeps its capital letter and the expected names
        // read Order_pkey and Order_customer_id_fkey.
        run(PG + DB, "postgres", "",
                "CREATE SCHEMA app", "CREATE SCHEMA sales",
                "CREATE TABLE app.customer (id int PRIMARY KEY, email text UNIQUE, name text NOT NULL)",
                "CREATE INDEX customer_name_idx ON app.customer (name)",
                "CREATE TABLE sales.\"Order\" (id int PRIMARY KEY, customer_id int REFERENCES app.customer (id), total numeric)",
                "CREATE VIEW sales.big_orders AS SELECT id, total FROM sales.\"Order\" WHERE total > 100",
                "CREATE FUNCTION app.touch() RETURNS trigger LANGUAGE plpgsql AS $$BEGIN NEW.name := upper(NEW.name); RETURN NEW; END$$",
                "CREATE TRIGGER customer_touch BEFORE INSERT ON app.customer FOR EACH ROW EXECUTE FUNCTION app.touch()",
                "INSERT INTO app.customer SELECT g, g || '@x', 'n' || g FROM generate_series(1, 3) g",
                "INSERT INTO sales.\"Order\" SELECT g, 1 + g % 3, g * 50 FROM generate_series(1, 5) g",
                // flush this session's counters, then zero them: only an exact count gives 3 and 5
                "SELECT pg_stat_force_next_flush()", "SELECT pg_stat_reset()");
        // A second database and a user granted on both let the test show that metadata comes only
        // from the named database, not from every database the user can reach.
        run(MY, "root", "", "CREATE DATABASE " + DB, "CREATE DATABASE " + DB + "_other",
                "CREATE USER " + DB + "@'%' IDENTIFIED BY 'Meta-Secret-1'",
                "GRANT ALL ON " + DB + ".* TO " + DB + "@'%'", "GRANT ALL ON " + DB + "_other.* TO " + DB + "@'%'");
        // Run as the test user with DB as the default database, so unqualified names land there
        // and only stray goes to the other database.
        run(MY + DB, DB, "Meta-Secret-1",
                "CREATE TABLE " + DB + "_other.stray (id int PRIMARY KEY)",
                "CREATE TABLE customer (id int PRIMARY KEY, email varchar(50) UNIQUE, name varchar(50) NOT NULL, KEY customer_name_idx (name))",
                "CREATE TABLE `order` (id int PRIMARY KEY, customer_id int, total decimal(10, 2), "
                        + "CONSTRAINT order_customer_fk FOREIGN KEY (customer_id) REFERENCES customer (id))",
                "CREATE VIEW big_orders AS SELECT id, total FROM `order` WHERE total > 100",
                "CREATE FUNCTION twice(x int) RETURNS int DETERMINISTIC RETURN x * 2",
                "CREATE PROCEDURE noop() SELECT 1",
                "CREATE TRIGGER customer_touch BEFORE INSERT ON customer FOR EACH ROW SET NEW.name = UPPER(NEW.name)",
                "INSERT INTO customer VALUES (1, 'a@x', 'a'), (2, 'b@x', 'b'), (3, 'c@x', 'c')",
                "INSERT INTO `order` VALUES (1, 1, 50), (2, 2, 100), (3, 3, 150), (4, 1, 200), (5, 2, 250)");
    }

    @AfterAll
    static void dropDatabases() throws SQLException {
        // WITH (FORCE) ends other sessions on the database, which would otherwise make the drop
        // fail.
        run(PG + "postgres", "postgres", "", "DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
        run(MY, "root", "", "DROP DATABASE IF EXISTS " + DB, "DROP DATABASE IF EXISTS " + DB + "_other", "DROP USER IF EXISTS " + DB + "@'%'");
    }

    /**
     * Sends host, port, database name and credentials; the database name is always DB.
     */
    private static Response metadata(String dbType, int port, String user, String password) {
        return post("v1/db/dbMetadata", Map.of("dbType", dbType, "dbParameters",
                Map.of("host", "127.0.0.1", "port", port, "dbName", DB, "username", user, "password", password)));
    }

    /**
     * One line per schema, table, row count, column list, key, index, foreign key and SQL object
     * (with whether its SQL text came back), sorted.
     */
    private static Set<String> facts(Response response) {
        assertEquals(200, response.getStatus());
        List<Map<String, Object>> definitions = response.readEntity(List.class);
        // Only the first definition in the answer is read, and it must be named DB.
        assertEquals(DB, definitions.get(0).get("dbName"));
        // TreeSet sorts the lines and merges duplicates, so the comparison ignores the order of
        // the JSON.
        Set<String> facts = new TreeSet<>();
        for (Map<String, Object> schema : (List<Map<String, Object>>) definitions.get(0).get("schemas")) {
            String s = (String) schema.get("name");
            facts.add("schema " + s);
            for (Map<String, Object> table : (List<Map<String, Object>>) schema.get("tables")) {
                String t = s + "." + table.get("name");
                facts.add(t + " rows " + table.get("rowCount"));
                // Column names keep their answer order inside the line, so a changed column order
                // fails the test.
                facts.add(t + " columns " + ((List<Map<String, Object>>) table.get("columns")).stream().map(c -> c.get("name")).toList());
                for (Map<String, Object> index : (List<Map<String, Object>>) table.get("indices")) {
                    facts.add(t + " " + index.get("type") + " " + index.get("name") + " " + index.get("columns"));
                }
                for (Map<String, Object> key : (List<Map<String, Object>>) table.get("foreignKeys")) {
                    facts.add(t + " FK " + key.get("name") + " " + key.get("columns") + " -> "
                            + key.get("referencedSchema") + "." + key.get("referencedTable") + " " + key.get("referencedColumns"));
                }
            }
            for (Map<String, Object> object : (List<Map<String, Object>>) schema.get("sqlBasedObjects")) {
                String sql = (String) object.get("sql");
                // An object whose SQL comes back null or blank gets " without SQL", which no
                // expected line has, so missing SQL text fails the tests.
                facts.add(s + " " + object.get("type") + " " + object.get("name") + (sql == null || sql.isBlank() ? " without SQL" : ""));
            }
        }
        return facts;
    }

    @Test
    void postgresMetadataHasEveryObjectAndExactRowCounts() {
        // The empty public schema must be listed too; customer_pkey, customer_email_key and
        // Order_customer_id_fkey are PostgreSQL's generated constraint names.
        assertEquals(new TreeSet<>(List.of("schema app", "schema public", "schema sales",
                "app.customer rows 3", "app.customer columns [id, email, name]",
                "app.customer PRIMARY KEY customer_pkey [id]", "app.customer UNIQUE customer_email_key [email]",
                "app.customer INDEX customer_name_idx [name]",
                "sales.Order rows 5", "sales.Order columns [id, customer_id, total]", "sales.Order PRIMARY KEY Order_pkey [id]",
                "sales.Order FK Order_customer_id_fkey [customer_id] -> app.customer [id]",
                "app TRIGGER customer_touch", "app FUNCTION touch", "sales VIEW big_orders")),
                facts(metadata("POSTGRESQL", 5432, "postgres", "secret")));
    }

    @Test
    void mysqlMetadataCoversTheNamedDatabaseOnly() {
        // Table facts are prefixed with DB because the MySQL database is reported as the schema.
        String t = DB + ".";
        // No line for the other database's stray table may appear; MySQL names the primary key
        // PRIMARY, names the unique key after its column email, and adds an index named
        // order_customer_fk for the foreign key, so that index is expected.
        assertEquals(new TreeSet<>(List.of("schema " + DB,
                t + "customer rows 3", t + "customer columns [id, email, name]", t + "customer PRIMARY KEY PRIMARY [id]",
                t + "customer UNIQUE email [email]", t + "customer INDEX customer_name_idx [name]",
                t + "order rows 5", t + "order columns [id, customer_id, total]", t + "order PRIMARY KEY PRIMARY [id]",
                t + "order INDEX order_customer_fk [customer_id]", t + "order FK order_customer_fk [customer_id] -> " + t + "customer [id]",
                DB + " TRIGGER customer_touch", DB + " FUNCTION twice", DB + " PROCEDURE noop", DB + " VIEW big_orders")),
                facts(metadata("MYSQL", 3306, DB, "Meta-Secret-1")));
    }

    @Test
    void mariadbTypeIsNotSupported() {
        // MARIADB must be refused with a 400 answer whose message names the type.
        assertTrue(message(metadata("MARIADB", 3306, DB, "Meta-Secret-1")).contains("The Database type 'MARIADB' is not supported"));
    }
}
