/*
 * Runs a manual end-to-end check of the upload client using six command-line arguments: file,
 * workspace, table, import type, login email and password. It prepares a StandAloneClient with
 * CSVUploader's loadParams and setConnectionConfig, then uploads the file. It then adds, updates
 * and deletes rows and exports the table, all through one table URI.
 */
package com.adventnet.zoho.client.report.qa;

import com.adventnet.zoho.client.report.tool.CSVUploader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;

public class TestAPI {

    /*
     * args: [0] - "filename",
     * 
     * [1] - "DataBaseName",
     * 
     * [2] - "TableName",
     * 
     * [3] - Import type
     * 
     * [4] - User name
     * 
     * [5] - Password
     */

    public static void main(String args[]) throws Exception {

        Properties params = new Properties();

        params.put("FILENAME", args[0]);
        params.put("WORKSPACENAME", args[1]);
        params.put("TABLENAME", args[2]);
        params.put("ZOHO_IMPORT_TYPE", args[3]);
        params.put("USER_EMAIL_ADDRESS", args[4]);
        params.put("PASSWORD", args[5]);

        CSVUploader.StandAloneClient rc = new CSVUploader.StandAloneClient(
                params);
        CSVUploader.loadParams(rc);
        CSVUploader.setConnectionConfig(rc);
        // The login email also serves as the workspace owner here, and every call that follows
        // reuses this URI.
        String uri = rc.getURI(args[4], args[1], args[2]);
        CSVUploader.upload(rc);

        HashMap hm = new HashMap();
        hm.put("Market", "Hello");
        hm.put("State", "Hai");
        hm.put("Market Size", "Minor");

        System.out.println(rc.addRow(uri, hm, null));

        hm.clear();

        hm.put("State", "Peeer");

        rc.updateData(uri, hm, null, null);

        // hm still holds State from the step before, so this update sets both State and Market
        // Size, but only in rows whose Market Size is 'Major Market'.
        hm.put("Market Size", "P111");

        rc.updateData(uri, hm, "\"Market Size\" = 'Major Market'", null);
        rc.deleteData(uri, "\"Market Size\" = 'Small Market'", null);

        rc.exportData(uri, "XML", new File("Test.csv"), null, null);
        
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream("Test1.csv"))) {
            rc.exportData(uri, "XML", out, null, null);
        }
    }

}
