/*
 * Entry point of the tool. It creates a timestamped temporary log folder, records the system,
 * common, command-line and database properties in its info.txt, and then hands all three property
 * sets to AdvancedUploader.startUpload. The folder name is registered with InfoFromXML, where
 * worker threads read it to place their stats files. LOGGER is the shared logger that the monitor
 * and the error suggestions also log through.
 */
package com.adventnet.zoho.client.report.advancedtool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Main class of Advanced Upload Tool. <br/>
 * Initiates the process of writing and importing the data by invoking the {@code startUpload()} method of AdvancedUploader Class.
 * <p> Temporary logs are written to "logs/tmp_[ timestamp ]" under the TOOLHOME system property, or under user.dir when it is not set. </p>
 *
 */
public class ZohoReportUploadDataFromDB {
    /**
     * Opened by main on info.txt; it stays null if the log folder could not be created.
     */
    public static BufferedWriter logWriter = null;
    public static final Logger LOGGER = Logger.getLogger(ZohoReportUploadDataFromDB.class.getName());
    
    public static void main(String[] args) throws Exception {

        AdvancedUploader ut = new AdvancedUploader();
        String tsFormat = "yyyyMMdd_HHmmss";
        // The stamp has one-second resolution, so two runs started in the same second share a
        // folder name; mkdirs then returns false and the second run stops.
        String timeStamp = new SimpleDateFormat(tsFormat).format(Calendar.getInstance().getTime());
        
        String folderName = System.getProperty("TOOLHOME");
        // When TOOLHOME is set, it replaces the working directory as the root of the logs folder.
        if (folderName == null)
            folderName = System.getProperty("user.dir") + File.separator;
        else
            folderName = folderName + File.separator;
        
        folderName = folderName + "logs"+File.separator+"tmp_"+timeStamp; 
        InfoFromXML.setTempLogFolderName(folderName);
        
        File f = new File(folderName);
        // mkdirs returns false both when the folder already exists and when it cannot be created;
        // either way nothing is uploaded and only a message is printed.
        if (f.mkdirs()) {
            LOGGER.log(Level.INFO, " OS : " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
            LOGGER.log(Level.INFO, " JVM Version : " + System.getProperty("java.version"));
            	
            String logFileName = folderName + File.separator + "info.txt";
            logWriter = new BufferedWriter(new FileWriter(logFileName));
            String message = new Date() + ut.getLine() + "\nAdvanced Upload Tool" + ut.getLine() + "\n";
            logWriter.write(message);

            /* SYSTEM properties */
            Properties sysProperties = ut.getSystemProperties();
            message = "System Properties" + ut.getLine() + "\n" + ut.getInfoFromProperties(sysProperties) + "\n";
            logWriter.write(message);

            /* COMMON properties */
            String confFilePath = sysProperties.getProperty("user.dir") + File.separator + sysProperties.getProperty("CONFFILE");
            Properties commonProperties = ut.getPropertiesFromFile(confFilePath);
            /* Command line properties */
            ut.getCommandLineArgs(args, commonProperties);
            message = "Common Properties and Command Line Arguments" + ut.getLine() + "\n" + ut.getInfoFromProperties(commonProperties) + "\n";
            logWriter.write(message);
            
            /* DATABASE properties */
            String dbConfFilePath = sysProperties.getProperty("user.dir") + File.separator + sysProperties.getProperty("CONN_PARAMS_FILE");
            Properties dbProperties = ut.getPropertiesFromFile(dbConfFilePath);
            message = "Database Properties" + ut.getLine() + "\n" + ut.getInfoFromProperties(dbProperties) + "\n";
            logWriter.write(message);
            
            ut.startUpload(sysProperties, commonProperties, dbProperties);
            
            // info.txt is flushed and closed only after startUpload returns.
            logWriter.flush();
            logWriter.close();
        }
        else
            System.out.println("Persmission denied to create temporary folders");
    }
}
