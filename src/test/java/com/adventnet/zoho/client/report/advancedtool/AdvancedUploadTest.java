/*
 * Runs the advanced database uploader end to end against a SQLite file of 250 rows, using a fresh
 * ToolHome per test with workspace W. Each test writes the queries XML through home.queries, runs
 * the main class, and then checks the uploaded table rows, the temporary and log files, or the
 * status lines printed in home.output. Between them the tests cover batching, ordering of queries
 * on the same or related tables, test runs, error handling, MongoDB input, CLOB text, thread
 * limits and missing connection settings.
 */
package com.adventnet.zoho.client.report.advancedtool;

import com.client.report.ToolHome;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static com.client.report.ToolHome.OWNER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AdvancedUploadTest {

    /**
     * Class name given as a string for home.run to start; the test does not reference that class
     * directly.
     */
    private static final String MAIN = "com.client.report.advancedtool.UploadDataFromDB";
    private static final String COMMON = "common_params.conf";

    private ToolHome home;

    @Before
    public void setUp() throws Exception {
        home = new ToolHome();
        home.workspace(OWNER, "W");
        // Builds table t holding ids 1 to 250 and names name1 to name250. Auto-commit is switched
        // off so all 250 inserts go in a single commit.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + home.file("big.db")); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE t (id INTEGER, name VARCHAR(20))");
            conn.setAutoCommit(false);
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO t VALUES (?, ?)")) {
                for (int i = 1; i <= 250; i++) {
                    insert.setInt(1, i);
                    insert.setString(2, "name" + i);
                    insert.executeUpdate();
                }
            }
            conn.commit();
        }
        // Points the database connection settings at the SQLite file just created.
        home.set("database_connection_params.conf", "SQLITEFILENAME", "big.db");
    }

    /**
     * The SQL is inserted into the XML unescaped, so callers must write < as &lt;, as the later
     * queries do.
     */
    private static String query(String table, String importType, String attributes, String sql) {
        return "<Query workspacename=\"W\" tablename=\"" + table + "\" importtype=\"" + importType + "\" " + attributes + ">" + sql + "</Query>";
    }

    @Test
    public void uploadsEveryRowOnceInBatches() throws Exception {
        // Seeds the table with a row that TRUNCATEADD has to remove.
        home.write("standin/" + OWNER + "/W/Big.csv", "id,name\n0,stale\n");
        // 250 rows with batchsize 40 give seven batch files, and queuesize 2 lets the writer run
        // at most two files ahead of the import.
        home.queries(query("Big", "TRUNCATEADD", "batchsize=\"40\" queuesize=\"2\"", "SELECT id, name FROM t"));

        assertEquals(home.output, 0, home.run(MAIN, OWNER, "-A", "token"));

        List<String> rows = home.table(OWNER, "W", "Big");
        // 251 is the header plus 250 rows; the set size of 250 in the next line shows no row was
        // uploaded twice.
        assertEquals(251, rows.size());
        assertEquals(250, new HashSet<String>(rows.subList(1, 251)).size());
        assertFalse(rows.contains("0,stale"));
        // The run's temporary folder is the entry in logs whose name starts with tmp_.
        File tmp = home.file("logs").listFiles((dir, name) -> name.startsWith("tmp_"))[0];
        assertTrue(new File(tmp, "info.txt").exists());
        assertTrue(new File(tmp, "Query_1_write_stats.txt").exists());
        assertTrue(new File(tmp, "Query_1_import_stats.txt").exists());
        assertTrue(home.read("logs/tool0.log").contains("Query 1: 250/250 records uploaded to the W(DB) in Big(Table) - Upload Success"));
    }

    @Test
    public void queriesOnTheSameOrARelatedTableWaitForTheEarlierOne() throws Exception {
        home.write("standin/" + OWNER + "/W/related.properties", "Big=Other\n");
        // Query 2 targets the same table as query 1, and query 3 targets Other, which
        // related.properties ties to Big.
        home.queries(query("Big", "TRUNCATEADD", "batchsize=\"25\"", "SELECT id, name FROM t"),
                query("Big", "APPEND", "", "SELECT id + 1000 AS id, name FROM t WHERE id &lt;= 5"),
                query("Other", "TRUNCATEADD", "", "SELECT id FROM t WHERE id &lt;= 3"));

        assertEquals(home.output, 0, home.run(MAIN));

        // 256 is the header, 250 rows from query 1 and the 5 rows appended by query 2.
        assertEquals(256, home.table(OWNER, "W", "Big").size());
        assertTrue(home.table(OWNER, "W", "Big").contains("1005,name5"));
        // Matches the status table row for query 2, which shows it waiting for query 1; the next
        // line checks that query 3 waits for both 1 and 2.
        assertTrue(home.output, home.output.matches("(?s).*\\|\\s+2\\s+\\|[^\n]*Waiting for 1 \\|.*"));
        assertTrue(home.output, home.output.matches("(?s).*\\|\\s+3\\s+\\|[^\n]*Waiting for 1,2 \\|.*"));
    }

    @Test
    public void testRunOnlyWritesTheFiles() throws Exception {
        home.queries(query("Big", "APPEND", "batchsize=\"20\" queuesize=\"2\"", "SELECT id, name FROM t"));
        home.testRun = "true";

        assertEquals(home.output, 0, home.run(MAIN));

        File[] written = home.file("temp").listFiles()[0].listFiles();
        // 250 rows in batches of 20 give 13 files: twelve full ones and a last one of 10 rows.
        assertEquals(13, written.length);
        // In a test run nothing reaches the table, so its file is never created.
        assertFalse(home.file("standin/" + OWNER + "/W/Big.csv").exists());
    }

    @Test
    public void aFailingQueryStopsTheRunOrIsSkipped() throws Exception {
        home.queries(query("Bad", "APPEND", "", "SELECT nope FROM missing"), query("Small", "APPEND", "", "SELECT id FROM t WHERE id &lt;= 3"));

        // Without ON_ERROR the failing first query stops the run, so Small is never uploaded.
        assertEquals(1, home.run(MAIN));
        assertTrue(home.output, home.output.contains("Error in executing your query."));
        assertFalse(home.file("standin/" + OWNER + "/W/Small.csv").exists());

        // ON_ERROR 1 makes the run skip a failed query and go on, yet run still returns 1.
        home.set(COMMON, "ON_ERROR", "1");
        // the UPDATEADD without matching columns fails on the service; the APPEND on its table waits for it
        home.queries(query("Bad", "APPEND", "", "SELECT nope FROM missing"), query("Small", "APPEND", "", "SELECT id FROM t WHERE id &lt;= 3"),
                query("Dep", "UPDATEADD", "", "SELECT id FROM t WHERE id &lt;= 3"), query("Dep", "APPEND", "", "SELECT id FROM t WHERE id &lt;= 3"));
        Thread.sleep(1100); // a second start within the same second finds its log folder taken
        assertEquals(1, home.run(MAIN));
        // Four lines: the header and the three rows with id up to 3.
        assertEquals(4, home.table(OWNER, "W", "Small").size());
        // Neither Dep query leaves a file for that table.
        assertFalse(home.file("standin/" + OWNER + "/W/Dep.csv").exists());
    }

    @Test
    public void aDocumentThatCannotBeWrittenFailsItsQuery() throws Exception {
        // An in-memory MongoDB server bound to a free port, so the test needs no external
        // database.
        MongoServer server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        try (MongoClient client = new MongoClient("localhost", address.getPort())) {
            DBCollection odd = client.getDB("shop").getCollection("odd");
            odd.insert(new BasicDBObject("name", "A"));
            // This document's _id is a plain string rather than an ObjectId, so no creation date
            // can be taken from it.
            odd.insert(new BasicDBObject("_id", "plain-id").append("name", "B"));
            odd.insert(new BasicDBObject("name", "C"));
            home.mongoDB(address.getPort());
            home.set(COMMON, "ON_ERROR", "1");
            // With batchsize 1 each document is written on its own.
            home.queries(query("Odd", "APPEND", "batchsize=\"1\" extractdatefromobjectid=\"true\" extracteddatecolumnname=\"Created\"",
                    "<CollectionName>odd</CollectionName><Find>{}</Find>"));

            assertEquals(1, home.run(MAIN));
        } finally {
            server.shutdownNow();
        }
        // Takes the output from the last status row for query 1 and checks that the row itself
        // reports Error.
        String lastRow = home.output.substring(home.output.lastIndexOf("|     1    |"));
        assertTrue(home.output, lastRow.substring(0, lastRow.indexOf('\n')).contains("Error"));
    }

    @Test
    public void clobLineBreaksBecomeSpaces() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + home.file("big.db")); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE notes (id INTEGER, body CLOB)");
            // char(10) puts a line feed inside the CLOB value.
            st.execute("INSERT INTO notes VALUES (1, 'line one' || char(10) || 'line two')");
        }
        home.queries(query("Notes", "APPEND", "", "SELECT id, body FROM notes"));

        assertEquals(home.output, 0, home.run(MAIN));

        // The stored row shows that the line feed was written as a single space.
        assertEquals(Arrays.asList("id,body", "1,line one line two"), home.table(OWNER, "W", "Notes"));
    }

    @Test
    public void maxThreadsBelowTheBoundStillRunsOneAtATime() throws Exception {
        // A thread limit of 0 still lets the run finish both queries, one after the other.
        home.set(COMMON, "MAX_THREADS", "0");
        home.queries(query("A", "APPEND", "", "SELECT id FROM t WHERE id &lt;= 2"), query("B", "APPEND", "", "SELECT id FROM t WHERE id &lt;= 3"));

        assertEquals(home.output, 0, home.run(MAIN));

        assertEquals(3, home.table(OWNER, "W", "A").size());
        assertEquals(4, home.table(OWNER, "W", "B").size());
    }

    @Test
    public void missingConnectionSettingsAreReported() throws Exception {
        // Switches to mysql while giving none of the host settings that type needs.
        home.set("database_connection_params.conf", "DBTYPE", "mysql");

        assertEquals(1, home.run(MAIN));

        assertTrue(home.output, home.output.contains("Required database connection parameter is not present"));
    }
}
