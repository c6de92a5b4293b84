/*
 * Drives a single InputGUI window, shared by all tests, against a ToolHome with workspace Sales.
 * The helpers work through the component tree: upload picks the import type and secret kind, fills
 * the text fields in tree order and presses Upload, and then finish or waitForDialog polls until
 * the background upload hands back control. All changes to Swing components go through
 * invokeAndWait, so they run on the event thread while the test thread blocks.
 */
package com.adventnet.zoho.client.report.tool;

import com.client.report.ToolHome;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.client.report.ToolHome.OWNER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Drives the real window; it needs a display (xvfb-run in .ci/run).
 */
public class InputGUITest {

    private static final String HEADER = "Market,State,Market Size";
    private static ToolHome home;
    private static InputGUI gui;

    @BeforeClass
    public static void openWindow() throws Exception {
        home = new ToolHome();
        home.workspace(OWNER, "Sales");
        home.write("markets.csv", HEADER + "\nEast,Ohio,Major Market\nWest,Utah,Small Market\n");
        // These properties are set before the window is created below.
        System.setProperty("TOOLHOME", home.dir.getPath());
        System.setProperty("CONFFILE", "conf/common_params.conf");
        System.setProperty("standin.dir", home.file("standin").getPath());
        // invokeAndWait returns only after the window has been built and shown on the event
        // thread.
        SwingUtilities.invokeAndWait(() -> {
            gui = new InputGUI();
            gui.setVisible(true);
        });
    }

    /**
     * Depth-first and in component order, so the position of a field in the list follows the
     * window layout that upload relies on.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /**
     * Clicks the first button whose text matches exactly and fails the test if there is none.
     */
    private static void press(Container root, String text) throws Exception {
        for (AbstractButton button : find(root, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                SwingUtilities.invokeAndWait(button::doClick);
                return;
            }
        }
        fail("no button " + text);
    }

    /** Fills the fields in the window's order: file, workspace, table, columns to match, email, secret. */
    private static void upload(int importType, boolean token, String... fields) throws Exception {
        // The tests rely on index 0 adding rows, 1 replacing the table and 2 updating by the
        // matching column.
        SwingUtilities.invokeAndWait(() -> find(gui, JComboBox.class).get(0).setSelectedIndex(importType));
        // Chooses whether the last field is treated as a token or a password.
        press(gui, token ? "Auth Token" : "Password");
        // The fields are looked up after the secret kind is switched, so the list matches the
        // layout at that moment.
        List<JTextField> textFields = find(gui, JTextField.class);
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < fields.length; i++) {
                textFields.get(i).setText(fields[i]);
            }
        });
        press(gui, "Upload");
    }

    /** Waits until the upload gives the Upload button back, and returns the status it shows. */
    private static String finish() throws Exception {
        AbstractButton upload = find(gui, AbstractButton.class).stream().filter(b -> "Upload".equals(b.getText())).findFirst().get();
        // Polls every 100 ms for at most 30 seconds; if the button is still disabled after that,
        // the method goes on without failing.
        for (int i = 0; i < 300 && !upload.isEnabled(); i++) {
            Thread.sleep(100);
        }
        // An empty task queued behind pending events makes sure the status label has been updated
        // before it is read.
        SwingUtilities.invokeAndWait(() -> { });
        return find(gui, JLabel.class).stream().map(JLabel::getText).filter(t -> t != null && t.startsWith("Status : ")).findFirst().get();
    }

    private static JDialog waitForDialog() throws Exception {
        // Same 30-second bound as finish; at most the first showing JDialog found is returned.
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    // JOptionPane clears its value when its "shown" event arrives; a click before that is lost
                    Thread.sleep(300);
                    SwingUtilities.invokeAndWait(() -> { });
                    return (JDialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void uploadsTheFileWithEachImportType() throws Exception {
        String file = home.file("markets.csv").getPath();
        upload(0, true, file, "Sales", "Markets", "", OWNER, "token");
        assertEquals("Status : Successfully uploaded(Total Lines: 2, Warning Count: 0)", finish());
        assertEquals(Arrays.asList(HEADER, "East,Ohio,Major Market", "West,Utah,Small Market"), home.table(OWNER, "Sales", "Markets"));

        home.write("markets.csv", HEADER + "\nWest,Utah,Major Market\nNorth,Iowa,Small Market\n");
        // Index 2 matching on State updates West,Utah, adds North,Iowa and keeps East,Ohio.
        upload(2, false, file, "Sales", "Markets", "State", OWNER, "secret");
        assertTrue(finish().startsWith("Status : Successfully uploaded"));
        assertEquals(Arrays.asList(HEADER, "East,Ohio,Major Market", "West,Utah,Major Market", "North,Iowa,Small Market"),
                home.table(OWNER, "Sales", "Markets"));

        // Index 1 leaves only the file's two rows under the header.
        upload(1, true, file, "Sales", "Markets", "", OWNER, "token");
        assertTrue(finish().startsWith("Status : Successfully uploaded"));
        assertEquals(3, home.table(OWNER, "Sales", "Markets").size());
    }

    @Test
    public void anErrorOpensADialogWithTheTips() throws Exception {
        upload(0, true, home.file("markets.csv").getPath(), "Nowhere", "Markets", "", OWNER, "token");

        JDialog dialog = waitForDialog();
        String message = find(dialog, JTextArea.class).get(0).getText();
        assertTrue(message, message.startsWith("Error Occurred. Workspace Nowhere not present in the account " + OWNER));
        assertTrue(message, message.contains("Troubleshooting Tips."));
        assertTrue(message, message.contains("DBOWNER_EMAIL_ADDRESS"));
        // The upload ends only once the dialog is dismissed.
        press(dialog, "OK");
        assertEquals("Status : Import Aborted", finish());
        assertTrue(home.read("logs/error0.log").contains("Workspace Nowhere not present"));
    }

    @Test
    public void anImportInProgressAsksWhetherToOverrideIt() throws Exception {
        // A live process whose pid goes into the lock file, so the lock belongs to a running
        // process; it is destroyed in the finally block.
        Process other = new ProcessBuilder("sleep", "60").start();
        try {
            home.write("standin/" + OWNER + "/Sales/Locked.lock", "other-import " + other.pid());
            String file = home.file("markets.csv").getPath();

            upload(0, true, file, "Sales", "Locked", "", OWNER, "token");
            // Cancelling leaves the lock holder alone; the second attempt overrides it and uploads
            // the three lines.
            press(waitForDialog(), "Cancel my Import");
            assertEquals("Status : Import Cancelled", finish());

            upload(0, true, file, "Sales", "Locked", "", OWNER, "token");
            press(waitForDialog(), "Abort Import in-progress and proceed");
            String status = finish();
            assertTrue(status, status.startsWith("Status : Successfully uploaded"));
            assertEquals(3, home.table(OWNER, "Sales", "Locked").size());
        } finally {
            other.destroy();
        }
    }
}
