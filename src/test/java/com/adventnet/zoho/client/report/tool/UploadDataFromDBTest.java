/*
 * Runs the database uploader main against a SQLite shop file, an in-memory MongoDB server or an H2
 * database, with queries written to the XML by id. Each test checks the run result and then the
 * uploaded rows, the test-run output file, the status XML or the printed messages. The tests cover
 * value formatting, NULL handling, MongoDB field selection and aliases, ON_ERROR, encrypted
 * passwords, missing drivers and header names taken from aliases.
 */
package com.adventnet.zoho.client.report.tool;

import com.client.report.ToolHome;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;

import static com.client.report.ToolHome.OWNER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UploadDataFromDBTest {

    private static final String MAIN = "com.client.report.tool.UploadDataFromDB";
    private static final String CONN = "database_connection_params.conf";
    private static final String COMMON = "common_params.conf";

    private ToolHome home;

    @Before
    public void setUp() throws Exception {
        home = new ToolHome();
        home.workspace(OWNER, "Shop");
        // Raj has NULL city and joined values, which the first test checks are written
        // differently.
        sql("jdbc:sqlite:" + home.file("shop.db"),
                "CREATE TABLE customers (id INTEGER, name VARCHAR(20), city VARCHAR(20), joined TIMESTAMP)",
                "INSERT INTO customers VALUES (1, 'Ann', 'Boston', '2024-01-15 09:30:00'), (2, 'Raj', NULL, NULL)",
                "CREATE TABLE orders (id INTEGER, amount DECIMAL(8,2))",
                "INSERT INTO orders VALUES (10, 12.5), (11, 7)");
        home.set(CONN, "SQLITEFILENAME", "shop.db");
    }

    private static void sql(String url, String... statements) throws Exception {
        // Every connection uses the same user and password; the H2 test depends on them when it
        // connects later with an encrypted copy of the password.
        try (Connection conn = DriverManager.getConnection(url, "tool", "Secr3t!"); Statement st = conn.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        }
    }

    private static String query(int id, String table, String importType, String sql) {
        return "<Query id=\"" + id + "\" workspacename=\"Shop\" tablename=\"" + table + "\" importtype=\"" + importType + "\">" + sql + "</Query>";
    }

    @Test
    public void uploadsEachQueryIntoItsTable() throws Exception {
        home.queries(query(1, "Customers", "TRUNCATEADD", "SELECT id, name, city, joined FROM customers"),
                "<Query id=\"2\" workspacename=\"Shop\" tablename=\"Orders\" importtype=\"APPEND\" batchimport=\"false\">SELECT id, amount FROM orders</Query>");

        assertEquals(home.output, 0, home.run(MAIN, OWNER, "-A", "token"));

        // Timestamps come out as dd/MM/yyyy HH:mm:ss; a NULL VARCHAR appears as the text null,
        // while a NULL timestamp is left empty.
        assertEquals(Arrays.asList("id,name,city,joined", "1,Ann,Boston,15/01/2024 09:30:00", "2,Raj,null,"), home.table(OWNER, "Shop", "Customers"));
        assertEquals(Arrays.asList("id,amount", "10,12.5", "11,7"), home.table(OWNER, "Shop", "Orders"));
    }

    @Test
    public void uploadsAMongoDBCollection() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        try (MongoClient client = new MongoClient("localhost", address.getPort())) {
            DBCollection people = client.getDB("shop").getCollection("people");
            people.insert(new BasicDBObject("_id", new ObjectId(new Date(0L))).append("name", "Ann")
                    .append("address", new BasicDBObject("city", "Boston")).append("visits", 3));
            people.insert(new BasicDBObject("_id", new ObjectId(new Date(0L))).append("name", "Raj").append("visits", 0));
            home.mongoDB(address.getPort());
            // The Find filter keeps only documents with visits above 0, which leaves Ann;
            // FieldNames selects two fields, and the alias turns address.city into City.
            home.queries("<Query id=\"1\" workspacename=\"Shop\" tablename=\"People\" importtype=\"APPEND\" extractdatefromobjectid=\"true\" extracteddatecolumnname=\"Created\">"
                    + "<CollectionName>people</CollectionName><FieldNames>name, address.city</FieldNames>"
                    + "<FieldAliasMapping>address.city:City</FieldAliasMapping><Find>{\"visits\": {\"$gt\": 0}}</Find></Query>",
                    "<Query id=\"2\" workspacename=\"Shop\" tablename=\"All\" importtype=\"APPEND\"><CollectionName>people</CollectionName><Find>{}</Find></Query>");

            assertEquals(home.output, 0, home.run(MAIN));
        } finally {
            server.shutdownNow();
        }
        String created = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(0L));
        assertEquals(Arrays.asList("name,City,Created", "Ann,Boston," + created), home.table(OWNER, "Shop", "People"));
        // All holds the header and both documents; its header ends with the nested field in dotted
        // form.
        assertEquals(3, home.table(OWNER, "Shop", "All").size());
        assertTrue(home.table(OWNER, "Shop", "All").get(0).endsWith("name,address.city,visits"));
    }

    @Test
    public void testRunOnlyWritesTheFiles() throws Exception {
        home.queries(query(1, "Orders", "APPEND", "SELECT id, amount FROM orders"));
        home.testRun = "true";

        assertEquals(home.output, 0, home.run(MAIN));

        // A test run writes the result to temp/queryOutput_1.csv and uploads nothing.
        assertEquals(Arrays.asList("id,amount", "10,12.5", "11,7"), Files.readAllLines(home.file("temp/queryOutput_1.csv").toPath()));
        assertFalse(home.file("standin/" + OWNER + "/Shop/Orders.csv").exists());
    }

    @Test
    public void onErrorStopsOrSkipsAFailingQueryAndLogsTheStatus() throws Exception {
        home.queries(query(1, "Bad", "APPEND", "SELECT nope FROM missing"), query(2, "Orders", "APPEND", "SELECT id FROM orders"));
        // Turns on the upload status XML, where the failed query 1 is recorded with error code
        // 100001.
        home.set(COMMON, "LOG_UPLOAD_STATUS", "true");

        assertEquals(1, home.run(MAIN));
        assertFalse(home.file("standin/" + OWNER + "/Shop/Orders.csv").exists());
        assertTrue(home.read("uploadstatus/uploadstatus.xml").contains("<upload id=\"1\" status=\"failed\" errorcode=\"100001\""));

        // With ON_ERROR 1 query 2 still uploads, but run returns 1 and the rewritten status file
        // no longer holds an entry for query 1.
        home.set(COMMON, "ON_ERROR", "1");
        assertEquals(1, home.run(MAIN));
        assertEquals(3, home.table(OWNER, "Shop", "Orders").size());
        String status = home.read("uploadstatus/uploadstatus.xml");
        assertTrue(status, status.contains("<upload id=\"2\" status=\"success\" errorcode=\"\" cause=\"\"/>"));
        assertFalse(status, status.contains("id=\"1\""));
    }

    @Test
    public void clobLineBreaksBecomeSpaces() throws Exception {
        sql("jdbc:sqlite:" + home.file("shop.db"), "CREATE TABLE notes (id INTEGER, body CLOB)",
                "INSERT INTO notes VALUES (1, 'line one' || char(10) || 'line two')");
        home.queries(query(1, "Notes", "APPEND", "SELECT id, body FROM notes"));

        assertEquals(home.output, 0, home.run(MAIN));

        assertEquals(Arrays.asList("id,body", "1,line one line two"), home.table(OWNER, "Shop", "Notes"));
    }

    @Test
    public void missingWorkspaceTipNamesTheAccount() throws Exception {
        home.queries(query(1, "Orders", "APPEND", "SELECT id FROM orders").replace("Shop", "Nowhere"));

        assertEquals(1, home.run(MAIN));
        assertTrue(home.output, home.output.contains("not present in the account '" + OWNER + "'"));
    }

    @Test
    public void encryptedPasswordOpensTheDatabase() throws Exception {
        // Finds the H2 jar on the test classpath and copies it into lib, where the tool loads
        // drivers from.
        File h2 = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        home.file("lib").mkdirs();
        Files.copy(h2.toPath(), home.file("lib/h2.jar").toPath());
        String url = "jdbc:h2:file:" + home.file("h2db").getPath();
        sql(url, "CREATE TABLE items (id INT, name VARCHAR(20))", "INSERT INTO items VALUES (1, 'Pen')");
        home.set(CONN, "DBTYPE", "h2");
        home.set(CONN, "DRIVERCLASSNAME", "org.h2.Driver");
        home.set(CONN, "CONNECTIONURL", url);
        home.set(CONN, "USERNAME", "tool");
        home.set(COMMON, "DB_PASSWORD_ENCRYPTED", "true");
        home.queries(query(1, "Items", "APPEND", "SELECT id, name FROM items"));

        // The stored password is the output of PwdEncryptor.encrypt, which DB_PASSWORD_ENCRYPTED
        // tells the tool to reverse before connecting.
        home.set(CONN, "PASSWORD", ZohoReportUploadDataFromDB.PwdEncryptor.encrypt("Secr3t!"));
        assertEquals(home.output, 0, home.run(MAIN));
        // H2 upper-cases unquoted identifiers, so the header is ID,NAME.
        assertEquals(Arrays.asList("ID,NAME", "1,Pen"), home.table(OWNER, "Shop", "Items"));

        // An encrypted wrong password makes the connection fail with the database connection
        // message.
        home.set(CONN, "PASSWORD", ZohoReportUploadDataFromDB.PwdEncryptor.encrypt("wrong"));
        assertEquals(1, home.run(MAIN));
        assertTrue(home.output, home.output.contains("Exception occured while establishing connection to the database server"));
    }

    @Test
    public void missingDriverNamesTheLibFolder() throws Exception {
        // Oracle settings are given but no Oracle driver jar is in lib.
        home.set(CONN, "DBTYPE", "oracle");
        home.set(CONN, "HOSTNAME", "localhost");
        home.set(CONN, "PORT", "1521");
        home.set(CONN, "DBNAME", "shop");

        assertEquals(1, home.run(MAIN));

        assertTrue(home.output, home.output.contains("JDBC Driver is missing in " + home.dir.getPath() + "/lib directory"));
    }

    @Test
    public void helpdeskHeadersComeFromTheQueryAliases() throws Exception {
        // With HELPDESK the headers are the query's quoted aliases, and SET_EMPTY_FORNULL writes
        // Raj's NULL city as an empty value.
        home.set(COMMON, "INTEGRATED_FROM", "HELPDESK");
        home.set(COMMON, "SET_EMPTY_FORNULL", "true");
        home.queries(query(1, "Tickets", "APPEND", "SELECT name AS \"Customer Name\", city AS \"Town\" FROM customers"));

        assertEquals(home.output, 0, home.run(MAIN));

        assertEquals(Arrays.asList("Customer Name,Town", "Ann,Boston", "Raj,"), home.table(OWNER, "Shop", "Tickets"));
    }
}
