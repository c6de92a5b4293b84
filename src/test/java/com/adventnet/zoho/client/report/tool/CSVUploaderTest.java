/*
 * Runs the CSV uploader on a two-row markets file in workspace Sales and checks the result code,
 * console text, table rows, status file and logs. The tests cover each import type, the ways the
 * account and owner are chosen, missing credentials or workspace, rows with warnings, proxy
 * settings, and the Rebrand name mapping.
 */
package com.adventnet.zoho.client.report.tool;

import com.client.report.ToolHome;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import static com.client.report.ToolHome.OWNER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CSVUploaderTest {

    private static final String MAIN = "com.client.report.tool.CSVUploader";
    private static final String HEADER = "Market,State,Market Size";

    private ToolHome home;

    @Before
    public void setUp() throws Exception {
        home = new ToolHome();
        home.workspace(OWNER, "Sales");
        home.write("markets.csv", HEADER + "\nEast,Ohio,Major Market\nWest,Utah,Small Market\n");
    }

    private int upload(String... more) throws Exception {
        // The file path, workspace and table always come first, and the extra arguments are copied
        // in after them.
        String[] args = Arrays.copyOf(new String[] {home.file("markets.csv").getPath(), "Sales", "Markets"}, 3 + more.length);
        System.arraycopy(more, 0, args, 3, more.length);
        return home.run(MAIN, args);
    }

    @Test
    public void uploadsTheFileIntoTheTable() throws Exception {
        assertEquals(0, upload("APPEND", OWNER, "-A", "token"));

        assertTrue(home.output, home.output.contains("Successfully uploaded(Total Lines: 2, Warning Count: 0)"));
        assertEquals(Arrays.asList(HEADER, "East,Ohio,Major Market", "West,Utah,Small Market"), home.table(OWNER, "Sales", "Markets"));
        assertEquals("Success", home.read("UploadStatus.txt"));
        assertTrue(home.read("logs/tool0.log").contains("Upload process completed for table : Markets"));
    }

    @Test
    public void importTypesReplaceOrUpdateTheRows() throws Exception {
        upload("APPEND", OWNER, "-A", "token");
        upload("APPEND", OWNER, "-A", "token");
        // Two APPENDs give 5 lines: the header and two copies of each row.
        assertEquals(5, home.table(OWNER, "Sales", "Markets").size());

        assertEquals(0, upload("TRUNCATEADD", OWNER, "-A", "token"));
        // TRUNCATEADD empties the table first, leaving the header and the two file rows.
        assertEquals(3, home.table(OWNER, "Sales", "Markets").size());

        home.write("markets.csv", HEADER + "\nEast,Ohio,Minor Market\nNorth,Iowa,Small Market\n");
        // Matching on Market and State updates East,Ohio, adds North,Iowa and leaves West,Utah
        // untouched; the matching columns come from the -OTHERPROPS JSON.
        assertEquals(0, upload("UPDATEADD", "-OTHERPROPS", "{\"ZOHO_MATCHING_COLUMNS\":\"Market,State\",\"ZOHO_SKIPTOP\":0}"));
        assertEquals(Arrays.asList(HEADER, "East,Ohio,Minor Market", "West,Utah,Small Market", "North,Iowa,Small Market"),
                home.table(OWNER, "Sales", "Markets"));

        home.write("markets.csv", HEADER + "\nWest,Utah,Major Market\n");
        // With no arguments after the import type, the matching column comes from
        // REPORTS_MATCHING_COLUMNS; matching on State updates the Utah row, so the count stays at
        // 4.
        home.set("common_params.conf", "REPORTS_MATCHING_COLUMNS", "State");
        assertEquals(0, upload("UPDATEADD"));
        assertTrue(home.table(OWNER, "Sales", "Markets").contains("West,Utah,Major Market"));
        assertEquals(4, home.table(OWNER, "Sales", "Markets").size());
    }

    @Test
    public void argumentFormsChooseTheAccountAndTheOwner() throws Exception {
        // The email-and-password form logs in and logs out again around the upload.
        assertEquals(0, upload("APPEND", OWNER, "secret"));
        assertTrue(home.output, home.output.contains("Logged in successfully..."));
        assertTrue(home.output, home.output.contains("Successfully logged out"));

        home.workspace("boss@example.com", "Sales");
        assertEquals(0, upload("APPEND", OWNER, "-A", "token", "-D", "boss@example.com"));
        assertEquals(3, home.table("boss@example.com", "Sales", "Markets").size());
        assertFalse(home.output.contains("Logged in"));

        home.set("common_params.conf", "USER_EMAIL_ADDRESS", "boss@example.com");
        assertEquals(0, upload("APPEND"));
        assertEquals(5, home.table("boss@example.com", "Sales", "Markets").size());
    }

    @Test
    public void failsWithoutEmailOrToken() throws Exception {
        // Blanking AUTHTOKEN, with no account on the command line, leaves no credentials.
        home.set("common_params.conf", "AUTHTOKEN", "");

        assertEquals(1, upload("APPEND"));

        assertTrue(home.output, home.output.contains("Not found USER_EMAIL_ADDRESS or AUTHTOKEN values"));
        assertEquals("Failed", home.read("UploadStatus.txt"));

        home.file("UploadStatus.txt").delete();
        // Deleting the config file entirely produces the same message and status.
        home.file("conf/common_params.conf").delete();
        assertEquals(1, upload("APPEND"));
        assertTrue(home.output, home.output.contains("Not found USER_EMAIL_ADDRESS or AUTHTOKEN values"));
        assertEquals("Failed", home.read("UploadStatus.txt"));
    }

    @Test
    public void uploadsWithoutTheLogsFolder() throws Exception {
        // The upload still succeeds when the logs folder is missing at the start.
        home.file("logs").delete();

        assertEquals(home.output, 0, upload("APPEND", OWNER, "-A", "token"));

        assertEquals(3, home.table(OWNER, "Sales", "Markets").size());
    }

    @Test
    public void missingWorkspaceGivesTheTroubleshootingTips() throws Exception {
        assertEquals(1, home.run(MAIN, home.file("markets.csv").getPath(), "Nowhere", "Markets", "APPEND"));

        assertTrue(home.output, home.output.contains("Error!!! Workspace Nowhere not present in the account " + OWNER));
        assertTrue(home.output, home.output.contains("Troubleshooting Tips:"));
        assertTrue(home.output, home.output.contains("please specify the DBOWNER_EMAIL_ADDRESS property"));
        assertTrue(home.read("logs/error0.log").contains("Workspace Nowhere not present"));
        assertEquals("Failed", home.read("UploadStatus.txt"));

        // An empty workspace name also fails with the tips, and so does an empty table name in the
        // next call.
        assertEquals(1, home.run(MAIN, home.file("markets.csv").getPath(), "", "Markets", "APPEND"));
        assertTrue(home.output, home.output.contains("Troubleshooting Tips:"));
        assertEquals(1, home.run(MAIN, home.file("markets.csv").getPath(), "Sales", "", "APPEND"));
        // Neither failed call leaves a file under the owner's folder or inside the Sales folder.
        assertEquals(0, home.file("standin/" + OWNER).listFiles(File::isFile).length);
        assertEquals(0, home.file("standin/" + OWNER + "/Sales").list().length);
    }

    @Test
    public void rowsWithWarningsExitWith65() throws Exception {
        // The second data row has only two values.
        home.write("markets.csv", HEADER + "\nEast,Ohio,Major Market\nWest,Utah\n");

        // Rows with warnings make run return 65, not 0.
        assertEquals(65, upload("APPEND", OWNER, "-A", "token"));

        // Two lines: the header and the one complete row.
        assertEquals(2, home.table(OWNER, "Sales", "Markets").size());
        assertTrue(home.read("logs/error0.log").contains("Row 2: 2 values where the header has 3"));
        // A run with warnings is still recorded as Success.
        assertEquals("Success", home.read("UploadStatus.txt"));
    }

    @Test
    public void proxySettingsAreChecked() throws Exception {
        home.set("common_params.conf", "USEPROXY", "true");
        home.set("common_params.conf", "PROXYHOST", "localhost");
        home.set("common_params.conf", "PROXYPORT", "3128");
        // A valid Base64 value, so the proxy settings pass.
        home.set("common_params.conf", "PROXYPASSWORD", "c2VjcmV0");
        assertEquals(0, upload("APPEND"));

        // Encoder.convertFromBase throws on this value, which the tool reports as a wrong proxy
        // password.
        home.set("common_params.conf", "PROXYPASSWORD", "not base64!");
        assertEquals(1, upload("APPEND"));
        assertTrue(home.output, home.output.contains("Please check the proxy password"));

        // A port that is not a number gives a different message from a bad password.
        home.set("common_params.conf", "PROXYPORT", "31x8");
        assertEquals(1, upload("APPEND"));
        assertTrue(home.output, home.output.contains("Please check and configure the proxy settings"));
    }

    @Test
    public void rebrandNamesTheProductAndMapsItsKeys() {
        Properties props = new Properties();
        props.setProperty("REPORT_SERVER_URL", "https://analytics.acme.com");
        // The product name is taken from the server URL; keys with that prefix map back to ZOHO_
        // keys, and the default product words are replaced case by case.
        Rebrand fromUrl = new Rebrand(props);
        assertEquals("acme", fromUrl.prodName);
        assertEquals("ZOHO_DELIMITER", fromUrl.keyReplaceToZoho("ACME_DELIMITER"));
        assertEquals("Acme Analytics in acme/ACME", fromUrl.replaceWithProdName("Zoho Analytics in zoho/ZOHO"));

        // PRODUCT_NAME takes precedence over the name derived from the URL.
        props.setProperty("PRODUCT_NAME", "Reports");
        assertEquals("Reports", new Rebrand(props).prodName);

        props.setProperty("REPORT_SERVER_URL", "https://analytics.zoho.com");
        props.remove("PRODUCT_NAME");
        // With the default URL and no PRODUCT_NAME the text is left unchanged.
        assertEquals("Zoho Analytics", new Rebrand(props).replaceWithProdName("Zoho Analytics"));
    }
}
