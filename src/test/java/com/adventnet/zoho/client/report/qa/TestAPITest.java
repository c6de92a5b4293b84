/*
 * Runs the qa TestAPI main on a three-row market CSV in workspace Sales and compares both files it
 * writes against one expected XML document. In the expected rows West is gone, East and North have
 * their State and Market Size changed, and a Hello row has been added.
 */
package com.adventnet.zoho.client.report.qa;

import com.client.report.ToolHome;

import org.junit.Test;

import static com.client.report.ToolHome.OWNER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TestAPITest {

    @Test
    public void uploadsAddsUpdatesDeletesAndExports() throws Exception {
        ToolHome home = new ToolHome();
        home.workspace(OWNER, "Sales");
        home.write("markets.csv", "Market,State,Market Size\nEast,Ohio,Major Market\nWest,Utah,Small Market\nNorth,Iowa,Major Market\n");

        assertEquals(home.output, 0, home.run("com.adventnet.zoho.client.report.qa.TestAPI",
                home.file("markets.csv").getPath(), "Sales", "Markets", "APPEND", OWNER, "secret"));

        // Template for a single row element; the three format calls below fill in its Market,
        // State and Market Size values.
        String row = "  <row><column name=\"Market\">%s</column><column name=\"State\">%s</column><column name=\"Market Size\">%s</column></row>\n";
        String expected = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<table name=\"Markets\">\n"
                + String.format(row, "East", "Peeer", "P111") + String.format(row, "North", "Peeer", "P111")
                + String.format(row, "Hello", "Peeer", "Minor") + "</table>\n";
        assertEquals(expected, home.read("Test.csv"));
        assertEquals(expected, home.read("Test1.csv"));
        // The printed map shows the Hello row with a State value that differs from the one in the
        // exported files.
        assertTrue(home.output, home.output.contains("{Market=Hello, State=Hai, Market Size=Minor}"));
    }
}
