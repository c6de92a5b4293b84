/*
 * Builds a Swing form that collects a file path, workspace and table names, an import type with
 * optional matching columns, and an email with a password or auth token, then runs the upload on a
 * background thread. The Upload button calls uploadData, which swaps the buttons and starts
 * uploaderThread. That thread turns the widgets into a Properties map, sets the static
 * CSVUploader.authOption and statsHandler, and calls upload. A ServerException with code 10001
 * leads to a conflict dialog and an optional retry with ZOHO_CANOVERRIDE. Failures go to the
 * shared jTextArea error dialog and the static ErrorLog el; status text reaches statusLabel
 * through LabelStatusHandler.
 */
package com.adventnet.zoho.client.report.tool;

import com.adventnet.zoho.client.report.ImportResult;
import com.adventnet.zoho.client.report.ServerException;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Every widget is built and placed in initComponents; the remaining methods read those widgets or
 * react to their events, and the upload itself runs off the event thread in uploaderThread.
 */
public class InputGUI extends JFrame {

    /**
     * Copied from CSVUploader.rebrand in the constructor; initComponents and the error paths call
     * it directly, so it must be set before any of them run.
     */
    private Rebrand rebrand = null;

    /**
     * Creates new form InputGUI
     */
    public InputGUI() {
        // Assigned before initComponents because the panel titles and
        // showHelpLabelsOnlyForZRCustomers already call rebrand.
        rebrand = CSVUploader.rebrand;
        initComponents();
        setTitle("CSV Upload Utility - Version: 1.2");
        // These three strings must match, character for character, the literals compared in
        // typeComboBoxActionPerformed and uploadData. With the default model the first item added
        // becomes the selection, so the form starts on "Add at the end".
        typeComboBox.addItem("Add at the end");
        typeComboBox.addItem("Delete existing and add");
        typeComboBox.addItem("Add, Replace if already exists");
        // Each panel is given a 550-pixel preferred width, so no two fit on one row of a 560-wide
        // frame, and the five panels stack top to bottom in the order they were added.
        getContentPane().setLayout(new FlowLayout(FlowLayout.LEADING, 5, 5));
        // This overrides the size chosen by pack() in initComponents. The panel heights
        // 95+120+120+140+90 give 565, plus the 5-pixel flow gaps, which fits inside 620 with the
        // title bar.
        setSize(560, 620);
        setResizable(false);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */

    @SuppressWarnings("unchecked")

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
        filePanel = new JPanel();
        workspacePanel = new JPanel();
        importPropertiesPanel = new JPanel();
        authenticationPanel = new JPanel();
        buttonPanel = new JPanel();
        workspaceNameLabel = new JLabel();
        fileLabel = new JLabel();
        tableNameLabel = new JLabel();
        lblFileToUploadHelp = new JLabel();
        browseButton = new JButton();
        fileTxtFld = new JTextField();
        projNameTxtFld = new JTextField();
        revNameTxtFld = new JTextField();
        emailLabel = new JLabel();
        txtEmailAddress = new JTextField();
        passwordLabel = new JLabel();
        importTypeLabel = new JLabel();
        typeComboBox = new JComboBox();
        columnsToMatchLabel = new JLabel();
        colsToMatchField = new JTextField();
        statusLabel = new JLabel();
        okButton = new JButton();
        cancelButton = new JButton();
        rbtnPassword = new JRadioButton("Password", true);
        rbtnAuthToken = new JRadioButton("Auth Token");
        rbtnGroup = new ButtonGroup();
        lblGeneralHelp = new JLabel();
        lblImportPropertiesHelp = new JLabel();
        lblGenAuthtokenHelp = new JLabel();
        txtPassword = new JPasswordField();
        jTextArea = new JTextArea();

        // Closing the window exits the JVM, which also ends any upload thread still running.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        // With no layout manager, every child must get explicit setBounds coordinates relative to
        // its panel; a child added without bounds stays zero-sized and invisible.
        filePanel.setLayout(null);

        filePanel.setBorder(BorderFactory.createTitledBorder("File to Upload"));

        workspacePanel.setLayout(null);

        String dbInfo = "Workspace Information in Zoho Analytics";
        // The title text is passed through rebrand.replaceWithProdName, the same call used on
        // every user-visible and logged message in this class.
        workspacePanel.setBorder(BorderFactory.createTitledBorder(rebrand.replaceWithProdName(dbInfo)));

        importPropertiesPanel.setLayout(null);

        importPropertiesPanel.setBorder(BorderFactory.createTitledBorder("Import Properties"));

        authenticationPanel.setLayout(null);

        String authentication = "Zoho Analytics Authentication";
        authenticationPanel.setBorder(BorderFactory.createTitledBorder(rebrand.replaceWithProdName(authentication)));

        buttonPanel.setLayout(null);

        filePanel.setOpaque(false);

        workspaceNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        workspaceNameLabel.setText("Workspace Name");
        workspacePanel.add(workspaceNameLabel);
        // Every input widget in the panels sits at x=170 and is 240 wide, so the fields line up
        // across panels and end at x=410, leaving room for the help labels at x=420.
        workspaceNameLabel.setBounds(10, 30, 130, 30);

        fileLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        fileLabel.setText("File");
        filePanel.add(fileLabel);
        fileLabel.setBounds(20, 30, 120, 30);

        tableNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        tableNameLabel.setText("Table Name");
        workspacePanel.add(tableNameLabel);
        tableNameLabel.setBounds(20, 70, 120, 30);

        browseButton.setText("Browse...");
        browseButton.addActionListener(new java.awt.event.ActionListener() {

                                           public void actionPerformed(java.awt.event.ActionEvent evt) {
                                               browseButtonActionPerformed(evt);
                                           }
                                       });
        filePanel.add(browseButton);
        browseButton.setBounds(420, 30, 110, 30);


        // The file field is plain text, so a path can be typed in as well as picked with Browse;
        // nothing here checks the extension.
        lblFileToUploadHelp.setText("( Supported file formats: .CSV, .TSV and other text files )");
        lblFileToUploadHelp.setForeground(Color.GRAY);
        lblFileToUploadHelp.setBounds(170, 60, 450, 25);
        lblFileToUploadHelp.setFont(new Font(lblFileToUploadHelp.getFont().getFontName(),Font.PLAIN , 12));
        filePanel.add(lblFileToUploadHelp);

        filePanel.add(fileTxtFld);
        fileTxtFld.setBounds(170, 30, 240, 30);

        workspacePanel.add(projNameTxtFld);
        projNameTxtFld.setBounds(170, 30, 240, 30);
        workspacePanel.add(revNameTxtFld);
        revNameTxtFld.setBounds(170, 70, 240, 30);

        emailLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        emailLabel.setText("Email Address");
        authenticationPanel.add(emailLabel);
        emailLabel.setBounds(30, 30, 110, 30);
        authenticationPanel.add(txtEmailAddress);
        txtEmailAddress.setBounds(170, 30, 240, 30);

        rbtnPassword.setBounds(170,60,110,30);
        rbtnGroup.add(rbtnPassword);
        authenticationPanel.add(rbtnPassword);

        // An ItemListener runs on both selection and deselection, and neither listener checks
        // e.getStateChange(). Both clear the field so text typed for one credential kind is not
        // sent as the other.
        rbtnPassword.addItemListener(new ItemListener(){

                public void itemStateChanged(ItemEvent e){
                    txtPassword.setText("");
                    txtPassword.setEchoChar('*');
                }
            });

        rbtnAuthToken.setBounds(300,60,110,30);
        rbtnGroup.add(rbtnAuthToken);
        authenticationPanel.add(rbtnAuthToken);

        rbtnAuthToken.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    txtPassword.setText("");
                    // An echo char of 0 makes the password field show its text like a normal text
                    // field, so a token is readable while a password stays masked.
                    txtPassword.setEchoChar((char)0);
                }
            });


        passwordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        passwordLabel.setText("Password/AuthToken");
        authenticationPanel.add(passwordLabel);
        // The label sits on the row of the radio buttons (y=60) and the shared input field sits
        // one row below (y=90).
        passwordLabel.setBounds(5, 60, 150, 30);
        // Matches the initial state, since rbtnPassword is constructed already selected.
        txtPassword.setEchoChar('*');
        authenticationPanel.add(txtPassword);
        txtPassword.setBounds(170, 90, 240, 30);

        importTypeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        importTypeLabel.setText("Import Type");
        importPropertiesPanel.add(importTypeLabel);
        importTypeLabel.setBounds(30, 30, 110, 30);
        typeComboBox.setName("");
        typeComboBox.setOpaque(false);
        // Runs on every selection change and toggles colsToMatchField through
        // typeComboBoxActionPerformed.
        typeComboBox.addActionListener(new java.awt.event.ActionListener() {
                                           public void actionPerformed(java.awt.event.ActionEvent evt) {
                                               typeComboBoxActionPerformed(evt);
                                           }
                                       });
        importPropertiesPanel.add(typeComboBox);
        typeComboBox.setBounds(170, 30, 240, 30);

        columnsToMatchLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        columnsToMatchLabel.setText("Columns to match");
        importPropertiesPanel.add(columnsToMatchLabel);
        columnsToMatchLabel.setBounds(10, 70, 130, 30);
        colsToMatchField.addActionListener(new java.awt.event.ActionListener() {
                                               public void actionPerformed(java.awt.event.ActionEvent evt) {
                                                   colsToMatchFieldActionPerformed(evt);
                                               }
                                           });
        importPropertiesPanel.add(colsToMatchField);
        colsToMatchField.setBounds(170, 70, 240, 30);

        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        buttonPanel.add(statusLabel);
        // Left empty at start; LabelStatusHandler writes "Status : ..." here during an upload.
        statusLabel.setBounds(100, 10, 430, 30);

        okButton.setText("Upload");
        okButton.addActionListener(new java.awt.event.ActionListener() {


                                       public void actionPerformed(java.awt.event.ActionEvent evt) {
                                           okButtonActionPerformed(evt);
                                       }
                                   });
        buttonPanel.add(okButton);
        // Upload and Cancel both start enabled; only enableDisableBtn swaps them once an upload
        // begins.
        okButton.setBounds(170, 50, 110, 25);

        cancelButton.setText("Cancel Upload");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {


                                           public void actionPerformed(java.awt.event.ActionEvent evt) {
                                               cancelButtonActionPerformed(evt);
                                           }
                                       });
        buttonPanel.add(cancelButton);
        // Pressing Cancel before any upload does nothing, because cancelButtonActionPerformed
        // checks uploaderThread for null first.
        cancelButton.setBounds(300, 50, 130, 25);

        // Must run after importPropertiesPanel, authenticationPanel and buttonPanel exist, since
        // it adds the help labels to them. For other brands it adds nothing.
        showHelpLabelsOnlyForZRCustomers(); // adds the help links

        // A panel without a layout manager cannot size itself from its children, so the FlowLayout
        // of the content pane relies on these explicit preferred sizes.
        filePanel.setPreferredSize(new Dimension(550,95));
        workspacePanel.setPreferredSize(new Dimension(550,120));
        importPropertiesPanel.setPreferredSize(new Dimension(550,120));
        authenticationPanel.setPreferredSize(new Dimension(550,140));
        buttonPanel.setPreferredSize(new Dimension(550,90));
        add(filePanel);
        add(workspacePanel);
        add(importPropertiesPanel);
        add(authenticationPanel);
        add(buttonPanel);

        // One text area is reused as the body of every error dialog. Forty columns fix its width,
        // and word wrapping breaks long server messages over several lines instead of widening the
        // dialog.
        jTextArea.setColumns(40);
        jTextArea.setLineWrap(true);
        jTextArea.setWrapStyleWord(true);
        // The frame size computed here is replaced by the setSize call in the constructor.
        pack();

    }
    // </editor-fold>




    private void goToUrl ( String url ){
        try{
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
            }
            else{
                Runtime rt = Runtime.getRuntime();
                rt.exec( "xdg-open " + url);
            }
        }
        catch(Exception ex){}
    }


    /**
     * When rebrand.isZoho() is true, it adds three clickable "Help" labels, one each to the
     * import-properties, button and authentication panels. Each label gets link-like colouring and
     * a hand cursor, and a click passes a fixed page address to goToUrl. Under any other brand,
     * the labels are never given text or added to a panel.
     */
    private void showHelpLabelsOnlyForZRCustomers(){ // help links are shown only for the Zoho brand
        if(rebrand.isZoho()){
            // For help label 1
            lblImportPropertiesHelp.setText( "Help" );
            lblImportPropertiesHelp.setForeground(Color.decode("#5858FA"));

            lblImportPropertiesHelp.setCursor(new Cursor(Cursor.HAND_CURSOR));
            importPropertiesPanel.add(lblImportPropertiesHelp);

            // x=420 puts the label just right of the field column that ends at 410; the 35x20 size
            // fits the word "Help".
            lblImportPropertiesHelp.setBounds(420, 35, 35, 20);

            lblImportPropertiesHelp.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent evt) {
                    String url = "https://www.zoho.com/analytics/help/import-upload-data-into-zoho-reports/upload-tool/uploading-data-from-csv-files-gui-mode.html#Import%20Parameter";
                    goToUrl(url);
                }
            });

            // For help label 2
            lblGeneralHelp.setText( "Help" );
            lblGeneralHelp.setForeground(Color.decode("#5858FA"));

            lblGeneralHelp.setCursor(new Cursor(Cursor.HAND_CURSOR));
            buttonPanel.add(lblGeneralHelp);

            lblGeneralHelp.setBounds(10, 50, 35, 20);

            lblGeneralHelp.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent evt) {
                    String url = "https://www.zoho.com/analytics/help/import-upload-data-into-zoho-reports/upload-tool/uploading-data-from-csv-files-gui-mode.html";
                    goToUrl(url);
                }
            });

            // for help label 3

            lblGenAuthtokenHelp.setText( "Help" );
            lblGenAuthtokenHelp.setForeground(Color.decode("#5858FA"));

            lblGenAuthtokenHelp.setCursor(new Cursor(Cursor.HAND_CURSOR));
            authenticationPanel.add(lblGenAuthtokenHelp);

            lblGenAuthtokenHelp.setBounds(420, 95, 35, 20);

            lblGenAuthtokenHelp.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent evt) {
                    String url = "https://www.zoho.com/analytics/api/#auth-token";
                    goToUrl(url);
                }
            });

        } // if isZoho.
    } // showHelpLabelsOnlyForZRCustomers




    /**
     * Shows a modal chooser limited to files, with no parent frame. Only on approval is the chosen
     * file's absolute path written into fileTxtFld; cancelling leaves any typed path unchanged.
     */
    private void browseButtonActionPerformed(ActionEvent evt) {

        JFileChooser     jfc = new JFileChooser();

        jfc.setDialogTitle(" Specify file to be Imported");
        jfc.setApproveButtonText("ADD");
        jfc.setApproveButtonMnemonic('A');
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        int returnVal = jfc.showOpenDialog(null);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File typedFile = jfc.getSelectedFile();
            String typedFileName = typedFile.getAbsolutePath();

            fileTxtFld.setText(typedFileName);
        }

    }


    /**
     * The matching-columns field is enabled only for the "Add, Replace if already exists" option,
     * because that is the only import type for which uploadData sends ZOHO_MATCHING_COLUMNS. The
     * cast cannot see null here, since the combo box always holds its three items.
     */
    private void typeComboBoxActionPerformed(ActionEvent evt) {

        if ((((String) typeComboBox.getSelectedItem()).equals("Add, Replace if already exists"))) {
            colsToMatchField.setEnabled(true);
        } else {
            colsToMatchField.setEnabled(false);
        }
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        try{
            // stop() raises ThreadDeath in the worker, which its catch (Exception) does not take,
            // so the worker's trailing enableDisableBtn(true) is skipped. The buttons are reset
            // here for that reason, once stop() has not thrown; a runtime that refuses stop()
            // leaves them to the still running worker.
            if(uploaderThread != null){
                if(uploaderThread.isAlive()){
                    uploaderThread.stop();
                    enableDisableBtn(true);
                }
            }
        }catch(Exception ex){
            // The same reporting sequence is used in uploadData. Messages accumulate through
            // append, so setText(null) afterwards clears the area for the next error. Giving the
            // area a width before display lets its wrapped preferred height be worked out for that
            // width.
            jTextArea.append("Error Occurred. "+rebrand.replaceWithProdName(ex.getMessage())); //NO I18N
            jTextArea.setSize(jTextArea.getPreferredSize().width,1);
            JOptionPane.showMessageDialog(this, jTextArea, "Error", JOptionPane.ERROR_MESSAGE); //NO I18N
            jTextArea.setText(null);
            // Writes to the static ErrorLog el shared by every instance; the stack trace is
            // written both here and to standard output.
            el.logError("#################### ERROR OCCURRED WHILE USING CSV Upload Tool - GUI Mode ####################"); //NO I18N
            el.logError("Error Occurred !!! \n"+rebrand.replaceWithProdName(ex.getMessage())+"\n"); //NO I18N
            el.logError(rebrand.replaceWithProdName("More Information :: \n"+CSVUploader.getStackTrace( ex ))); //NO I18N
            el.logError("\n============================================================================================================================================"); //NO I18N

            System.out.println(rebrand.replaceWithProdName(CSVUploader.getStackTrace( ex )));
        }
    }

    /**
     * Delegates straight to uploadData, which does the work on its own thread so the event thread
     * stays free.
     */
    private void okButtonActionPerformed(ActionEvent evt) {

        uploadData();
    }

    private void colsToMatchFieldActionPerformed(ActionEvent evt) {


    }




    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws Exception {
        /* Create and display the form */
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                // The frame is created and shown on the event-dispatch thread through invokeLater.
                new InputGUI().setVisible(true);
            }
        });
    }
    // Variables declaration
    private javax.swing.JButton browseButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JTextField colsToMatchField;
    private javax.swing.JTextField fileTxtFld;
    private javax.swing.JLabel fileLabel;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel workspaceNameLabel;
    private javax.swing.JLabel tableNameLabel;
    private javax.swing.JLabel emailLabel;
    private javax.swing.JLabel passwordLabel;
    private javax.swing.JLabel importTypeLabel;
    private javax.swing.JLabel columnsToMatchLabel;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JLabel lblFileToUploadHelp;
    private javax.swing.JLabel lblGenAuthtokenHelp;
    private javax.swing.JPanel filePanel;
    private javax.swing.JPanel workspacePanel;
    private javax.swing.JPanel importPropertiesPanel;
    private javax.swing.JPanel authenticationPanel;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JButton okButton;
    private javax.swing.JPasswordField txtPassword;
    private javax.swing.JTextField projNameTxtFld;
    private javax.swing.JTextField revNameTxtFld;
    private javax.swing.JComboBox txtQualifierComboBox;
    private javax.swing.JComboBox typeComboBox;
    private javax.swing.JTextField txtEmailAddress;
    private JTextArea jTextArea;
    private JPanel fileBrowseGroupBox;
    private JPanel userCredentialsGroupBox;
    private JRadioButton rbtnPassword;
    private JRadioButton rbtnAuthToken;
    private ButtonGroup rbtnGroup;
    private JLabel lblGeneralHelp;
    private JLabel lblImportPropertiesHelp;
    // End of variables declaration

    private static CSVUploader.ErrorLog el = new CSVUploader.ErrorLog();

    /**
     * An inner class, so it can reach statusLabel of the enclosing frame. handleStatus may be
     * called from the worker thread: it prints to stdout at once on the caller's thread, but the
     * label update and the INFO log entry are queued to the event thread. The final copy m lets
     * the anonymous Runnable capture the message.
     */
    public class LabelStatusHandler implements CSVUploader.StatusHandler {

        public void handleStatus(String message) {
            System.out.println(message);
            final String m = message;
            Runnable msgRunnable = new Runnable() {

                public void run() {
                    statusLabel.setText("Status : " + m);
                    CSVUploader.LOGGER.log(Level.INFO, m + "\n");
                }
            };

            SwingUtilities.invokeLater(msgRunnable);
        }
    }

    /**
     * Holds the most recently started worker and is replaced on every upload;
     * cancelButtonActionPerformed reads it to find the thread to stop.
     */
    Thread uploaderThread = null;


    public void uploadData() {
        // Disabling Upload before the thread starts prevents a second click from launching a
        // second worker while the first one runs.
        enableDisableBtn(false);
        uploaderThread = new Thread() {

            public void run() {

                // :::::::::: Import Parameters ::::::::::::

                Properties       params = new Properties();

                // :::::::::::::::::::::::::::::::::::::::::

                try {
                    // The combo box always holds one of its three items, so importType is not
                    // null. These widget reads happen on the worker thread, not the event thread.
                    String importType = (String) typeComboBox.getSelectedItem();

                    // Maps the visible labels to import types: "Add at the end" → APPEND, "Delete
                    // existing and add" → TRUNCATEADD, any other text → UPDATEADD. For example,
                    // choosing "Add, Replace if already exists" with "id,name" typed in gives
                    // ZOHO_IMPORT_TYPE=UPDATEADD and ZOHO_MATCHING_COLUMNS=id,name.
                    if (importType.equalsIgnoreCase("Add at the end")) {
                        params.put("ZOHO_IMPORT_TYPE", "APPEND");
                    } else if (importType.equalsIgnoreCase("Delete existing and add")) {
                        params.put("ZOHO_IMPORT_TYPE", "TRUNCATEADD");
                    } else {
                        params.put("ZOHO_IMPORT_TYPE", "UPDATEADD");
                        params.put("ZOHO_MATCHING_COLUMNS", colsToMatchField.getText());
                    }

                    // Field texts are stored exactly as typed, without trimming or emptiness
                    // checks; an empty field goes through as an empty string.
                    params.put("FILENAME", fileTxtFld.getText());

                    params.put("WORKSPACENAME", projNameTxtFld.getText());
                    params.put("TABLENAME", revNameTxtFld.getText());

                    params.put("USER_EMAIL_ADDRESS", txtEmailAddress.getText());

                    // The one input field holds either a password or a token, depending on the
                    // radio button. The key used and the static CSVUploader.authOption are both
                    // set before upload is called.
                    if(rbtnPassword.isSelected()){
                        params.put("PASSWORD", new String(txtPassword.getPassword()));
                        CSVUploader.authOption = CSVUploader.AUTH_API;
                    }
                    else{
                        params.put("AUTHTOKEN", new String(txtPassword.getPassword()));
                        CSVUploader.authOption = CSVUploader.AUTH_A_CMDLINE;
                    }

                    CSVUploader.LOGGER.log(Level.INFO, "######## CSV Upload Tool - GUI Mode #########\n\n"); //NO I18N
                    // The static status handler is replaced on every run, so status messages go to
                    // this frame's label.
                    CSVUploader.statsHandler = new LabelStatusHandler();
                    upload(params);
                } catch (Exception e) {
                    //::::::::::::::::: Label Status Handler ::::::::::::::::::::::::
                    LabelStatusHandler lsh = new LabelStatusHandler();
                    // The status line is set to "Import Aborted" before anything is logged, so the
                    // user sees the outcome even while the dialog below is still being built.
                    lsh.handleStatus("Import Aborted");
                    //:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

                    el.logError("#################### ERROR OCCURRED WHILE USING CSV Upload Tool - GUI Mode ####################\n"); //NO I18N
                    // The logged parameter block holds the workspace, table, import type, email
                    // and file name; the password or token entry is not included.
                    el.logError(rebrand.replaceWithProdName("::::: ZOHO ANALYTICS IMPORT PARAMETERS :::::\n\nZoho Analytics Workspace Name :: "+params.get("WORKSPACENAME")+
                          "\n\nZoho Analytics Table Name :: "+params.get("TABLENAME")+"\n\nImport Type :: "+params.get("ZOHO_IMPORT_TYPE")+
                          "\n\nUSER_EMAIL_ADDRESS :: "+params.get("USER_EMAIL_ADDRESS")+"\n\nFilename to be imported :: "+params.get("FILENAME")+"\n"));
                    el.logError(rebrand.replaceWithProdName("Error !!! "+e.getMessage()+"\n"));
                    /* ::::: Suggesting error ::::: */
                    String suggestion = SuggestError.suggestException(e);
                    String filesToSend = SuggestError.filesToSend(); //error Files

                    /* ::::::::::::::::::::::::::::::::: */
                    if(suggestion == null){

                        if(filesToSend != null){
                            jTextArea.append("Error Occurred. "+rebrand.replaceWithProdName((e.getMessage()+"\n"+filesToSend))); // NO I18N
                        }
                        else{
                            jTextArea.append("Error Occurred. "+rebrand.replaceWithProdName(e.getMessage())); // NO I18N
                        }


                        jTextArea.setSize(jTextArea.getPreferredSize().width,1);

                        // A modal dialog opened from this worker thread blocks it until the user
                        // closes the dialog, so the buttons are only restored after the error has
                        // been acknowledged.
                        JOptionPane.showMessageDialog(InputGUI.this, jTextArea, "Error", JOptionPane.ERROR_MESSAGE); //NO I18N
                        jTextArea.setText(null);

                    }
                    else{

                        jTextArea.append("Error Occurred. "+rebrand.replaceWithProdName(e.getMessage())+"\nTroubleshooting Tips. \n"+rebrand.replaceWithProdName(suggestion)); // NO I18N
                        jTextArea.setSize(jTextArea.getPreferredSize().width,1);
                        JOptionPane.showMessageDialog(InputGUI.this, jTextArea, "Error", JOptionPane.ERROR_MESSAGE); //NO I18N
                        jTextArea.setText(null);
                        SuggestError.logSug(rebrand.replaceWithProdName(suggestion), el);

                    }



                    // Logging into detail log and the error log
                    CSVUploader.LOGGER.log(Level.SEVERE, rebrand.replaceWithProdName(CSVUploader.getStackTrace(e))); //NO I18N


                    el.logError(rebrand.replaceWithProdName("More Information :: \n"+CSVUploader.getStackTrace( e ))); //NO I18N
                    el.logError("\n============================================================================================================================================"); //NO I18N

                } finally {
                    // Closes the shared static guiLogger when it is non-null; a failure to close
                    // is ignored so it cannot replace the upload outcome.
                    if(guiLogger != null){
                        try{
                            guiLogger.close();
                        }catch (Exception e) {

                        }
                    }

                }

                // Reached after a successful upload and after any caught Exception; it re-enables
                // Upload and disables Cancel.
                enableDisableBtn(true);
            }
        };
        // The worker is started and uploadData returns at once, leaving the event thread free to
        // handle Cancel.
        uploaderThread.start();

    }

    /**
     * Runs one upload in mode "CSVGUI". A null result is ignored. A result with one or more rows
     * carrying warnings is logged to el together with the import parameters. A ServerException
     * goes to throwIfItIsNotImportStateEx; any other exception propagates to the worker's catch
     * block.
     */
    public void upload(Properties params) throws Exception {

            String mode = "CSVGUI";
            try{
                ImportResult ir = CSVUploader.upload(params, mode);
                if(ir != null){
                    long warningCount = ir.getRowsWithWarningsCount();
                    if(warningCount > 0L){
                        el.logError("#################### ERROR OCCURRED WHILE USING CSV Upload Tool - GUI Mode ###################\n"); //NO I18N
                        el.logError(rebrand.replaceWithProdName("::::: ZOHO ANALYTICS IMPORT PARAMETERS :::::\n\nZoho Analytics Workspace Name :: "+params.get("WORKSPACENAME")+
                                  "\n\nZoho Analytics Table Name :: "+params.get("TABLENAME")+"\n\nImport Type :: "+params.get("ZOHO_IMPORT_TYPE")+
                                  "\n\nUSER_EMAIL_ADDRESS :: "+params.get("USER_EMAIL_ADDRESS")+"\n\nFilename to be imported :: "+
                                  params.get("FILENAME")+"\n"));
                        el.logError("Import Error Occurred :: \n" + ir.toString());
                        el.logError("\n============================================================================================================================================"); //NO I18N

                    }
                }
            }catch(ServerException se){
                throwIfItIsNotImportStateEx(se,params,mode);
            }
        }

    /**
     * Only error code 10001 is handled here: the user is asked whether to override, and if the
     * answer is 0 the same params are uploaded again with ZOHO_CANOVERRIDE=true, logging warnings
     * as upload does. Any other answer, including a dialog closed without a choice, sets the
     * status to "Import Cancelled". Any other code is rethrown, and an exception from the retry is
     * not caught here either, so both reach the worker's error dialog.
     */
    void throwIfItIsNotImportStateEx(ServerException se, Properties params,String mode) throws ServerException , Exception{
        int err_code = se.getErrorCode();

        if(err_code == 10001){ // another import is already in progress for this table

            int canOverRide = getCanOverRideFromUser();
            if(canOverRide == 0){
                // The override flag is added to the same Properties object, so it stays in params
                // for the rest of this run.
                params.put("ZOHO_CANOVERRIDE", "true");
                    ImportResult ir = CSVUploader.upload(params, mode);
                    if(ir != null){
                        long warningCount = ir.getRowsWithWarningsCount();
                        if(warningCount > 0L){
                            el.logError("#################### ERROR OCCURRED WHILE USING CSV Upload Tool - GUI Mode ###################\n"); //NO I18N
                            el.logError(rebrand.replaceWithProdName("::::: ZOHO ANALYTICS IMPORT PARAMETERS :::::\n\nZoho Analytics Workspace Name :: "+params.get("WORKSPACENAME")+
                                      "\n\nZoho Analytics Table Name :: "+params.get("TABLENAME")+"\n\nImport Type :: "+params.get("ZOHO_IMPORT_TYPE")+
                                      "\n\nUSER_EMAIL_ADDRESS :: "+params.get("USER_EMAIL_ADDRESS")+"\n\nFilename to be imported :: "+
                                      params.get("FILENAME")+"\n"));
                            el.logError("Import Error Occurred :: \n" + ir.toString());
                            el.logError("\n============================================================================================================================================"); //NO I18N

                        }
                    }
            }
            else{
                LabelStatusHandler lsh = new LabelStatusHandler();
                lsh.handleStatus("Import Cancelled");
            }
        }
        else{
            throw se;
        }

    }

    /**
     * Returns the index of the chosen button: 0 for "Abort Import in-progress and proceed", 1 for
     * "Cancel my Import", or JOptionPane.CLOSED_OPTION (-1) if the dialog is closed. The default
     * button is the cancel option.
     */
    public int getCanOverRideFromUser(){
        String[] options = new String[] {"Abort Import in-progress and proceed", "Cancel my Import"};
        JPanel dialogPanel = createDialogToGetCanOverRide();
        return JOptionPane.showOptionDialog(InputGUI.this, dialogPanel,"Import Conflict",
                                            JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,null, options, options[1]);
    }

    /**
     * Builds the message body for the conflict dialog on a panel without a layout manager, so each
     * label is placed by setBounds and the panel is given a 450x100 preferred size. The table name
     * comes from revNameTxtFld and is shown in quotes in bold right after the first sentence.
     */
    public JPanel createDialogToGetCanOverRide(){

        JLabel l1 = new JLabel("Another import process is in-progress for this table ");
        JLabel l2 = new JLabel("(\""+revNameTxtFld.getText()+"\")");
        JLabel l3 = new JLabel();
        JLabel l4 = new JLabel("Would you like to abort the import in-progress and proceed with your import?");

        Font f = new Font("TimesNewRoman", Font.PLAIN, 12);
        l1.setFont(f);
        l2.setFont(new Font("TimesNewRoman", Font.BOLD, 12));
        l3.setFont(f);
        l4.setFont(f);

        JPanel dialogPanel = new JPanel(null);

        l1.setBounds(5, 0, 287, 50);
        l2.setBounds(287, 0, 65, 50);
        l4.setBounds(5, 55, 450, 20);

        dialogPanel.add(l1);
        dialogPanel.add(l2);

        dialogPanel.add(l4);
        dialogPanel.setPreferredSize(new Dimension(450,100));
        return dialogPanel;
    }

    /**
     * One call always sets the two buttons to opposite states: true enables Upload and disables
     * Cancel, false does the reverse. It is called from the event thread when an upload starts or
     * is cancelled, and from the worker thread when an upload finishes.
     */
    public void enableDisableBtn(boolean enable) {
        okButton.setEnabled(enable);
        cancelButton.setEnabled(!enable);
    }
    /**
     * Static writer closed in the worker's finally block whenever it is non-null.
     */
    private static PrintWriter guiLogger = null;

}
