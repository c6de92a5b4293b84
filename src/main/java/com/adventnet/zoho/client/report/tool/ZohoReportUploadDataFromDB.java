/*
 * Runs each query listed in an import options XML against a JDBC database or MongoDB, writes each
 * result to a UTF-8 CSV file, and uploads that file to a table on the report server through
 * CSVUploader.StandAloneClient. main reads the connection properties and upload settings from
 * files named by system properties, and it applies the command-line credentials. It then builds a
 * JDBC URL for the configured DBTYPE and passes everything to parseXMLAndImportData, which loops
 * over the Query elements. Per-run state lives in static fields: authOption decides whether a
 * login session is created and later deleted, colsHasDateType carries the presence of date columns
 * from CSV generation to the upload's date format, and throwError decides whether a failing query
 * stops the run or is logged and skipped. exitStatus collects the outcome and is passed to
 * System.exit at the end of main.
 */
package com.adventnet.zoho.client.report.tool;

import com.adventnet.zoho.client.report.BaseClient;
import com.adventnet.zoho.client.report.ImportResult;
import com.adventnet.zoho.client.report.ServerException;
import com.mongodb.DB;
import com.mongodb.DBCollection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.Base64;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;

public class ZohoReportUploadDataFromDB extends BaseClient {

    public static final Logger LOGGER;

    /**
     * ON_ERROR from the upload configuration overwrites this value. When it equals needToExit (0,
     * also the starting value), a failing query stops the run; any other number logs the error
     * through handleError and moves on to the next query.
     */
    private static int throwError; 
    private static int needToExit;
    /**
     * Built in main from the upload configuration before any other step. Most printed and logged
     * messages pass through its replaceWithProdName, and getImportParams reads its prodName, so it
     * must be set before either of them runs.
     */
    private static Rebrand rebrand;
    /**
     * Set by fetchCmdLineArgs: AUTH_F_FILE with no arguments, AUTH_API for email-plus-password
     * arguments, and AUTH_A_CMDLINE for the -A token form or any other shape. Only AUTH_API leads
     * to the login in parseXMLAndImportData and the logout in its shutdown hook.
     */
    private static int authOption;
    /**
     * authOption values.
     */
    private static final int AUTH_A_CMDLINE = 0;
    private static final int AUTH_F_FILE = 1;
    private static final int AUTH_API = 2;

    /**
     * Error log shared by every stage. Callers write the banner through checkAndLogInfo before a
     * group of logError calls, and main calls checkAndLogInfo once more with no argument just
     * before exiting.
     */
    private static CSVUploader.ErrorLog el;
    /**
     * Set by getQueryAsCSV when any column is TIMESTAMP or DATE, and by fetchFromMongoDB after
     * each extraction. parseXMLAndImportData reads it to choose ZOHO_DATE_FORMAT for the upload
     * and then clears it, so it describes only the CSV generated most recently.
     */
    private static boolean colsHasDateType;

    private static String uploadConfFilePath;
    /**
     * Process exit code handed to System.exit. It stays 0 when everything works, becomes 1 on a
     * handled or fatal error, and becomes 65 when an import reports rows with warnings; a later
     * assignment replaces an earlier one.
     */
    private static int exitStatus;
    /**
     * Maps a Query element's id to the column aliases that constructCSVHeader found in its SQL.
     * getQueryAsCSV looks up the current moduleId here when isHeaderChangeRequired is set.
     */
    private static HashMap<String, ArrayList> csvHeaderMap;
    /**
     * True only when INTEGRATED_FROM is HELPDESK in any case. Then CSV header names come from
     * csvHeaderMap instead of the result set's column labels.
     */
    private static boolean isHeaderChangeRequired;
    /**
     * id attribute of the Query element being processed. The loop in parseXMLAndImportData sets it
     * before getQueryAsCSV reads it.
     */
    private static String moduleId;

    static {
        LOGGER = Logger.getLogger(ZohoReportUploadDataFromDB.class.getName());
        // throwError and needToExit both start at 0, so without ON_ERROR the first failing query
        // ends the run.
        throwError = 0;
        needToExit = 0;
        rebrand = null;
        authOption = AUTH_A_CMDLINE;
        el = new CSVUploader.ErrorLog();
        colsHasDateType = false;
        uploadConfFilePath = null;
        exitStatus = 0;
        csvHeaderMap = new HashMap<String, ArrayList>();
        isHeaderChangeRequired = false;
        moduleId = ""; 
    }

    /**
     * Setup follows a fixed order. ExtractDataFromMongoDB.initialize resolves the three file
     * paths, the upload configuration is read so that rebrand exists before any message, then
     * connection properties are read and driver jars are loaded. Any exception from argument
     * parsing onward is caught here, reported with a SuggestError hint, and turned into exit
     * status 1. The MongoDB client is closed and the error log finished before System.exit, and
     * System.exit also starts the logout shutdown hook.
     */
    public static void main(String[] args) throws Exception {
        String uploadToolDir = System.getProperty("user.dir") + File.separator;

        String connParamFile = System.getProperty("CONN_PARAMS_FILE");
        String impConfFile = System.getProperty("IMPORT_OPTIONS_FILE");
        String uploadConfFile = System.getProperty("CONFFILE");

        ExtractDataFromMongoDB.initialize(uploadToolDir, connParamFile, impConfFile);
        // CONFFILE is appended to the working directory, so it is read as a path relative to where
        // the tool was started.
        uploadConfFilePath = uploadToolDir + uploadConfFile;

        Properties impParams = getProps(uploadConfFilePath);

        rebrand = new Rebrand(impParams);

        String tempDir = System.getProperty("TEMP_DIR");
        String testRunStr = System.getProperty("TESTRUN");
        // Only the exact lower-case text true enables a test run, and a missing property means
        // false. In a test run the CSV files are still written, but the upload step is skipped for
        // every query.
        Boolean isTestRun = "true".equals(testRunStr);

        LOGGER.log(Level.INFO, " OS : " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
        LOGGER.log(Level.INFO, " JVM Version : " + System.getProperty("java.version"));
        LOGGER.log(Level.INFO, "TESTRUN :: " + isTestRun + "\n");

        if(isTestRun) {
            LOGGER.log(Level.INFO, "##################### TEST RUN #######################\n");
            LOGGER.log(Level.INFO, rebrand.replaceWithProdName("### Only CSV files will be generated. Upload into Zoho Analytics will not be done ###\n"));
        }

        // Read through getConnProps instead of getProps so that single backslashes in Windows
        // paths such as MDBFILENAME are not swallowed as Properties escapes.
        Properties props = getConnProps(ExtractDataFromMongoDB.connParamFilePath);

        String dbType = (String) props.get("DBTYPE");
        String driverClassName = (String) props.get("DRIVERCLASSNAME");
        String connectionUrl = (String) props.get("CONNECTIONURL");

        String hostName = (String) props.get("HOSTNAME");
        String userName = (String) props.get("USERNAME");
        String passWord = (String) props.get("PASSWORD");
        String dbName = (String) props.get("DBNAME");
        String port = (String) props.get("PORT");
        String mdbFileName = (String) props.get("MDBFILENAME");
        String sqliteFileName = (String) props.get("SQLITEFILENAME");
        String fbFileName =(String) props.get("FIREBIRDFILENAME");
        String connectionArguments =(String) props.get("CONNECTIONARGUMENTS");
        
        // Unless LOAD_JAR is set to something other than true, every file in the lib folder under
        // the working directory is added to the system class loader. This lets Class.forName find
        // JDBC drivers placed there.
        boolean loadJar = Boolean.valueOf(System.getProperty("LOAD_JAR", "true"));
        
        if(loadJar){
            File[] files = new File(uploadToolDir + "lib").listFiles();
            loadJARToClassPath(files);
        }

        LOGGER.log(Level.INFO, new Timestamp(System.currentTimeMillis()) + " :: Connection Props are :\n");
        LOGGER.log(Level.INFO, "DBTYPE :: " + dbType + "\n");
        LOGGER.log(Level.INFO, "DRIVER CLASS NAME :: " + driverClassName + "\n");
        LOGGER.log(Level.INFO, "MDBFILENAME :: " + mdbFileName + "\n");
        LOGGER.log(Level.INFO, "SQLITEFILENAME :: " + sqliteFileName + "\n");
        LOGGER.log(Level.INFO, "FIREBIRDFILENAME :: " + fbFileName + "\n");
        
        try {
            // Must run before getImportParams and the connection step. It can overwrite
            // USER_EMAIL_ADDRESS, PASSWORD, AUTHTOKEN and DBOWNER_EMAIL_ADDRESS in impParams, and
            // it sets authOption.
            fetchCmdLineArgs(args, impParams);

            HashMap csvParams = getImportParams(impParams);

            initErrSugVar(props, impParams, csvParams);

            // Decryption applies to the database password from the connection file, not to the
            // upload PASSWORD. If decryption fails, passWord becomes null.
            String encryptedPsd = impParams.getProperty("DB_PASSWORD_ENCRYPTED");
            if("true".equalsIgnoreCase(encryptedPsd)) {
                passWord = PwdEncryptor.decrypt(passWord);
            }

            if (impParams.getProperty("INTEGRATED_FROM")!=null && impParams.getProperty("INTEGRATED_FROM").equalsIgnoreCase("HELPDESK")) {
                isHeaderChangeRequired = true;
                LOGGER.log(Level.INFO, "\nIs Header Change Required:" + isHeaderChangeRequired + "\n");
            }

            String zUserEmailId = impParams.getProperty("USER_EMAIL_ADDRESS");
            LOGGER.log(Level.INFO, "USER_EMAIL_ADDRESS :: " + zUserEmailId + "\n");
            LOGGER.log(Level.INFO, "DBOWNER_EMAIL_ADDRESS :: " + impParams.getProperty("DBOWNER_EMAIL_ADDRESS") + "\n");
            // A non-empty PASSWORD, from the file or the command line, is only reported here as
            // password authentication. Whether a login actually happens is decided from authOption
            // in parseXMLAndImportData.
            String zPassWord = impParams.getProperty("PASSWORD", "");
            if((zPassWord != null) && !zPassWord.equals("")) {
                LOGGER.log(Level.INFO, "AUTHENTICATION WAY :: PASSWORD\n");
            }
            else {
                LOGGER.log(Level.INFO, "AUTHENTICATION WAY :: AUTHTOKEN\n");
            }

            String connUrl = "";

            // An explicit DRIVERCLASSNAME takes precedence: CONNECTIONURL is used exactly as
            // given, and DBTYPE only needs to be non-empty. Without it, the URL is built from the
            // separate fields according to DBTYPE, and MongoDB skips JDBC and passes a DB handle
            // instead of a URL.
            if(driverClassName != null && !driverClassName.equals("")) {
                loadDriverClass(dbType, connectionUrl, driverClassName);
                LOGGER.log(Level.INFO, "CONNECTION URL :: " + connectionUrl + "\n");
                parseXMLAndImportData(dbType, connectionUrl, userName, passWord, tempDir, zUserEmailId, zPassWord, false, isTestRun, impParams, csvParams, connectionArguments);
            }
            else {
                if ("msaccess".equalsIgnoreCase(dbType)) {
                    connUrl = getConnectionURLForAccess(mdbFileName);
                    LOGGER.log(Level.INFO, "CONNECTION URL :: " + connUrl + "\n");
                    parseXMLAndImportData(dbType, connUrl, userName, passWord, tempDir, zUserEmailId, zPassWord, true, isTestRun, impParams, csvParams, connectionArguments);
                }
                else if ("sqlite".equalsIgnoreCase(dbType)) { 
                    connUrl = getConnectionURLForSQLite(sqliteFileName);
                    LOGGER.log(Level.INFO, "CONNECTION URL :: " + connUrl + "\n");
                    parseXMLAndImportData(dbType, connUrl, userName, passWord, tempDir, zUserEmailId, zPassWord, true, isTestRun, impParams, csvParams, connectionArguments);
                }
                else if ("firebird".equalsIgnoreCase(dbType)) {
                	connUrl = getConnectionURL(dbType, hostName, port, fbFileName);
                    LOGGER.log(Level.INFO, "CONNECTION URL :: " + connUrl + "\n");
                    parseXMLAndImportData(dbType, connUrl, userName, passWord, tempDir, zUserEmailId, zPassWord, false, isTestRun, impParams, csvParams, connectionArguments);
                }
                else if ("sqlazure".equalsIgnoreCase(dbType)) {
                	connUrl = getConnectionURLForSQLAzure(hostName, dbName);
                    LOGGER.log(Level.INFO, "CONNECTION URL :: " + connUrl + "\n");
                    parseXMLAndImportData(dbType, connUrl, userName, passWord, tempDir, zUserEmailId, zPassWord, false, isTestRun, impParams, csvParams, connectionArguments);
                }
                else if ("mongodb".equalsIgnoreCase(dbType)) {
                    String mechanism = (String) props.get("MECHANISM");
                    LOGGER.log(Level.INFO, "MECHANISM :: " + mechanism + "\n");
                    // MongoDB has no JDBC URL. The handle is opened here with MECHANISM passed on
                    // to getDB, and fetchFromMongoDB then uses it for every query.
                    DB db = ExtractDataFromMongoDB.getDB(hostName, port, dbName, userName, passWord, mechanism);
                    parseXMLAndImportData(dbType, null, userName, passWord, tempDir, zUserEmailId, zPassWord, false, isTestRun, impParams, db, csvParams, connectionArguments);
                }
                else {
                    connUrl = getConnectionURL(dbType, hostName, port, dbName);
                    LOGGER.log(Level.INFO, "CONNECTION URL :: " + connUrl + "\n");
                    parseXMLAndImportData(dbType, connUrl, userName, passWord, tempDir, zUserEmailId, zPassWord, false, isTestRun, impParams, csvParams, connectionArguments);
                }
            }

            if(!isTestRun) {
                LOGGER.log(Level.FINEST, "{0} :: All the queries have been uploaded into Zoho Analytics online workspace!!!\n", new Timestamp(System.currentTimeMillis()).toString());
            }
        }
        catch(Exception e) {
            // ClassNotFoundException gets a short message about the driver class name or a missing
            // jar. Every other failure prints its message and cause, asks SuggestError for advice,
            // and logs the full stack trace.
            exitStatus = 1;
            String cause = "";

            el.checkAndLogInfo("####################  ERROR OCCURRED WHILE USING UpladFromDB Tool ####################\n");
            if(e instanceof ClassNotFoundException) {
                String errMsg = "Error during import. It may occur due to driver class name is specified wrongly or JDBC Driver is missing in "+uploadToolDir+"lib directory. Kindly check this and try the upload process. For further assistance, refer to the Upload tool help documentation.";
                CSVUploader.statsHandler.handleStatus(errMsg);
                el.logError(rebrand.replaceWithProdName(errMsg + "\n"));
            }
            else {
                if(e.getCause() != null) {
                    cause = e.getCause().getMessage();
                }

                System.out.println(rebrand.replaceWithProdName("Error !!! \n" + e.getMessage() + "\n" + cause));
                System.out.println("Kindly check the logs for more details!");
                el.logError(rebrand.replaceWithProdName("Error !!! \n" + e.getMessage() + "\n" + cause + "\n\n"));
                SuggestError.printAndLogSug(e, rebrand, el);
                el.logError(rebrand.replaceWithProdName("More Information :: \n" + CSVUploader.getStackTrace(e)));
                LOGGER.log(Level.SEVERE, rebrand.replaceWithProdName(CSVUploader.getStackTrace(e)));
            }
        }

        // Runs after both success and failure. The System.exit call that follows starts the
        // shutdown hook registered in parseXMLAndImportData.
        ExtractDataFromMongoDB.closeMongoClientObj();
        el.checkAndLogInfo();
        System.exit(exitStatus);
    }

    /**
     * Calls the protected URLClassLoader.addURL method through reflection on the system class
     * loader, so each jar stays visible to Class.forName for the rest of the run. The system
     * loader must be a URLClassLoader and the array must not be null; a missing lib folder or any
     * reflective failure becomes a RuntimeException, which main raises before its try block.
     */
    private static void loadJARToClassPath(File[] jars) {
        try {
            URLClassLoader loader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);

            for (int i = 0; i < jars.length; i++) {
                URL url = jars[i].toURI().toURL();
                method.invoke(loader, url);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads a standard properties file and trims every value. Any read or parse failure is
     * rethrown with the file name in the message. Backslashes follow normal Properties escape
     * rules here, unlike getConnProps.
     */
    private static Properties getProps(String fileName)throws Exception {
        Properties props = new Properties();
        InputStream is = null;

        try {
            is = new FileInputStream(fileName);
            props.load(is);
            props = trimProps(props);
        }
        catch (Exception e) {
            throw new RuntimeException("Exception in getting parameters from "+fileName+" file...", e);
        }
        finally {
            if(is != null) {
                try {
                    is.close();
                }
                catch (Exception e){
                }
            }
        }
        return props;
    }

    /**
     * Reads the connection file line by line, rewrites the backslashes in each line, and then
     * loads the rebuilt text as properties. The file must use the platform's default encoding,
     * because Scanner is created without a charset.
     */
    private static Properties getConnProps(String fileName)throws Exception {
        Properties props = new Properties();
        InputStream is = null;
        Scanner scanner = null;

        try {
            is = new FileInputStream(fileName);
            scanner = new Scanner(is);

            StringBuilder sb = new StringBuilder();
            while(scanner.hasNextLine()){
                final String nextLine = scanner.nextLine();
                // Double backslashes are first reduced to one, then every backslash is doubled.
                // Both C:\data\x.mdb and C:\\data\\x.mdb therefore become C:\\data\\x.mdb, which
                // loads as C:\data\x.mdb. Without this step, Properties.load would treat a single
                // backslash as an escape and drop it.
                String temp = nextLine.replaceAll("\\\\\\\\", "\\\\");
                temp = temp.replaceAll("\\\\", "\\\\\\\\");
                sb.append(temp);
                sb.append("\n");
            }

            props.load(new StringReader(sb.toString()));
            props = trimProps(props);
        }
        catch (Exception e) {
            throw new RuntimeException("Exception in getting parameters from "+fileName+" file...", e);
        }
        finally {
            if(is != null) {
                try {
                    is.close();
                }
                catch (Exception e){
                }
            }

            if(scanner != null) {
                try {
                    scanner.close();
                }
                catch (Exception e){
                }
            }
        }
        return props;
    }

    /**
     * Trims each value in place through the entry view, so the same Properties object is returned.
     * Keys are left untouched.
     */
    private static Properties trimProps(Properties props) throws Exception {
        Set set = props.entrySet();
        Map.Entry entry;
        Iterator it = set.iterator();
        while(it.hasNext()) {
            entry = (Map.Entry)it.next();
            String entryValue =entry.getValue().toString();
            entryValue = entryValue.trim();
            entry.setValue(entryValue);
        }
        return props;
    }

    /**
     * Checks only DBTYPE and CONNECTIONURL, not the user name or password, then loads the named
     * class so DriverManager can find it. A wrong class name surfaces as ClassNotFoundException,
     * which main reports with its own hint about the lib folder.
     */
    private static void loadDriverClass(String dbType, String connectionUrl, String driverClassName) throws Exception {
        if ((dbType == null) || dbType.equals("")) {
            throw new RuntimeException("Please specify DBTYPE in "+ExtractDataFromMongoDB.connParamFilePath+"\n");
        }
        else if((connectionUrl == null) || connectionUrl.equals("")) {
            throw new RuntimeException("Please specify CONNECTIONURL in " + ExtractDataFromMongoDB.connParamFilePath + ".\n");
        }

        Class.forName(driverClassName);
    }

    /**
     * Builds a jTDS URL by appending the Azure SQL domain to the host, with port 1433 and
     * ssl=require; PORT from the file is not used. For example, host myserver and database sales
     * give myserver on that domain, port 1433, database sales. The validation exception is caught
     * by the same try, so the caller sees the generic SQL Azure message with the specific one as
     * its cause.
     */
    private static String getConnectionURLForSQLAzure(String hostName, String dbName) throws Exception {
        try {
        	if((hostName == null) || hostName.equals("") || (dbName == null) || dbName.equals("")) {
        		LOGGER.log(Level.INFO, "Please provide necessary connection parameters in "+ExtractDataFromMongoDB.connParamFilePath+".\n");
        		throw new RuntimeException("Please provide necessary connection parameters in "+ExtractDataFromMongoDB.connParamFilePath);
        	}
        	
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            String connUrl = "jdbc:jtds:sqlserver://" + hostName+".database.windows.net:1433"+"/"+dbName+";ssl=require";
            return connUrl;
        }
        catch(Exception e) {
            throw new RuntimeException("Exception occured while getting the connection url for SQLAzure DB.", e);
        }
    }
    
    /**
     * Returns jdbc:sqlite: followed by the path as written, so data/app.db gives
     * jdbc:sqlite:data/app.db. A missing path prints a hint and fails. That failure and a missing
     * driver are both wrapped in the same SQLite message.
     */
    private static String getConnectionURLForSQLite(String sqliteFileName) throws Exception {
        try {
            if((sqliteFileName == null) || sqliteFileName.equals("")) {
                System.out.println(".db file is not specified. Please specify the .db filepath in "+ExtractDataFromMongoDB.connParamFilePath+" file, if the database type is SQLite.");
                LOGGER.log(Level.INFO, "Database type is SQLite. But .db file not specified.\n");
                throw new RuntimeException("db file missing");
            }
            Class.forName("org.sqlite.JDBC");
           
            return "jdbc:sqlite:" + sqliteFileName;
        }
        catch(Exception e) {
            throw new RuntimeException("Exception occured while getting the connection url for SQLite DB.", e);
        }
    }
    
    /**
     * Returns a UCanAccess URL around the .mdb or .accdb path as written. A missing path prints a
     * hint first, and both that failure and a missing driver are wrapped in one MS Access message.
     */
    private static String getConnectionURLForAccess(String mdbFileName) throws Exception {
        try {
        	if((mdbFileName == null) || mdbFileName.equals("")) {
        		System.out.println(".mdb or .accdb file is not specified. Please specify the .mdb or .accdb filepath in "+ExtractDataFromMongoDB.connParamFilePath+" file, if the database type is MS Access.");
                LOGGER.log(Level.INFO, "Database type is MS Access. But .mdb or .accdb file not specified.\n");
                throw new RuntimeException("mdb/accdb file missing");
            }
        	
            Class.forName("net.ucanaccess.jdbc.UcanaccessDriver");
            
            return "jdbc:ucanaccess://" + mdbFileName;
        }
        catch(Exception e) {
            throw new RuntimeException("Exception occured while getting the connection url for MS Access DB.", e);
        }
    }
    

    /**
     * All four fields must be non-empty, even where the URL does not use one, such as the port in
     * the AS400 form. DBTYPE is matched without regard to case. Each branch loads its driver class
     * first, so a missing jar fails here with ClassNotFoundException and not at connect time. An
     * unknown DBTYPE fails with the same message as missing fields.
     */
    private static String getConnectionURL(String dbType, String hostName, String port, String dbName) throws Exception {
        String connUrl = "";

        if((dbType == null) || dbType.equals("") || (hostName == null) || hostName.equals("") || (port == null) || port.equals("") || (dbName == null) || dbName.equals("")) {
            LOGGER.log(Level.INFO, "Please provide necessary connection parameters in "+ExtractDataFromMongoDB.connParamFilePath+".\n");
            throw new RuntimeException("Please provide necessary connection parameters in "+ExtractDataFromMongoDB.connParamFilePath+".");
        }

        if("mysql".equalsIgnoreCase(dbType)) {
            Class.forName("org.gjt.mm.mysql.Driver");
            connUrl = "jdbc:mysql://" + hostName+":"+port+"/"+dbName+"?useUnicode=true&characterEncoding=UTF-8";
        }
        else if(("sqlserver".equalsIgnoreCase(dbType)) || ("sql server".equalsIgnoreCase(dbType)) || ("mssql".equalsIgnoreCase(dbType))) {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            String instanceName = "";

            if(hostName.indexOf("\\") > -1) {
                String[] sqlServerHost = hostName.split("\\\\");
                hostName = sqlServerHost[0];
                instanceName  = ";instance=" + sqlServerHost[1];
            }

            connUrl = "jdbc:jtds:sqlserver://" + hostName+":"+port+"/"+dbName+instanceName;
        }
        else if("sybase".equalsIgnoreCase(dbType)) {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            connUrl = "jdbc:jtds:sybase://" + hostName+":"+port+"/"+dbName;
        }
        else if("oracle".equalsIgnoreCase(dbType)) {
            Class.forName("oracle.jdbc.driver.OracleDriver");
            connUrl = "jdbc:oracle:thin:@//" + hostName+":"+port+"/"+dbName;
        }
        else if("postgresql".equalsIgnoreCase(dbType)) {
            Class.forName("org.postgresql.Driver");
            connUrl = "jdbc:postgresql://" + hostName+":"+port+"/"+dbName;
        }
        else if("db2".equalsIgnoreCase(dbType)) {
            Class.forName("com.ibm.db2.jcc.DB2Driver");
            connUrl = "jdbc:db2://" + hostName+":"+port+"/"+dbName;
        }
        else if("DB2AS400".equalsIgnoreCase(dbType)) {
            Class.forName("com.ibm.as400.access.AS400JDBCDriver");
            // The AS400 URL has no port, although the check above still requires PORT.
            connUrl = "jdbc:as400://" + hostName + "/" + dbName;
        }
        else if("firebird".equalsIgnoreCase(dbType)) {
            Class.forName("org.firebirdsql.jdbc.FBDriver");
            connUrl = "jdbc:firebirdsql://" + hostName+":"+port+"/"+dbName;
        }
        else {
            LOGGER.log(Level.INFO, "Please provide necessary connection parameters in "+ExtractDataFromMongoDB.connParamFilePath+".\n");
            throw new RuntimeException("Please provide necessary connection parameters in "+ExtractDataFromMongoDB.connParamFilePath);
        }
        return connUrl;
    }

    /**
     * Runs one query on the shared Statement and streams its rows to fw as comma-separated CSV
     * with a header row; the caller owns and closes fw and the statement. Returns true when the
     * query failed and ON_ERROR says to continue, which makes the caller skip the upload. With the
     * default ON_ERROR the failure is rethrown instead.
     */
    private static boolean getQueryAsCSV(Connection conn, Statement stmt, String query, Writer fw, Properties impParams, String tableName, String nodeAsStr) throws Exception {
        boolean skipQuery = false;
        ResultSet rs = null;
        CSVPrinter writer = new CSVPrinter(fw);
        // Comma as separator, double quote as encapsulator, and # as the comment marker for the
        // Commons CSV printer.
        CSVStrategy strategy = new CSVStrategy(',', '"', '#');
        writer.setStrategy(strategy);

        // Null VARCHAR, CLOB and other values become the literal text null unless
        // SET_EMPTY_FORNULL is true. Null DATE and TIMESTAMP values are written as empty text in
        // both cases.
        String emptyForNull = "null";
        String setEmptyForNull = (String) impParams.get("SET_EMPTY_FORNULL");
        // Newline folding is on by default. CR and LF inside values become spaces unless
        // SET_SPACE_FOR_NEWLINE is false.
        String setSpaceForNewLine = impParams.getProperty("SET_SPACE_FOR_NEWLINE", "true");
        boolean convertNewLineToSpace = Boolean.parseBoolean(setSpaceForNewLine);
        if("true".equalsIgnoreCase(setEmptyForNull)) {
            emptyForNull = "";
        }

        try {
            rs = stmt.executeQuery(query);
            LOGGER.log(Level.INFO, "\n"+ new Timestamp(System.currentTimeMillis()).toString() + " :: Query Executed... Generating CSV File...\n");
            System.out.println("Generating CSV File...");
            ResultSetMetaData metaData = rs.getMetaData();
            int colCount = metaData.getColumnCount();
            // Indexed from 1 to match JDBC column numbers, so slot 0 stays empty.
            Integer[] colTypes = new Integer[colCount+1];
            int intVal = 0;
            
            /**
             * For Helpdesk integration, the CSV header is retrieved from the map
             * for the particular modID
             */
            ArrayList<String> colNamesForHeader=null;
            if(isHeaderChangeRequired) {
            	colNamesForHeader = csvHeaderMap.get(moduleId);
            }
            
            for(int c=1;c<=colCount;c++) {
            	String colName =  metaData.getColumnLabel(c);
            	
            	// The alias list for this query must hold at least colCount names in select order;
            	// column c takes alias c-1. A query id missing from csvHeaderMap gives a null
            	// list, which fails here.
            	if(isHeaderChangeRequired) {
            		colName = colNamesForHeader.get(c-1);	
                }
            	colTypes[c] = metaData.getColumnType(c);
                intVal = colTypes[c];
                // Any date or timestamp column marks the CSV, so the upload declares the pattern
                // used below. The flag is not cleared in this method when the query succeeds.
                if(intVal == Types.TIMESTAMP || intVal == Types.DATE) {
                    colsHasDateType = true;
                }
                writer.print(colName);
            }
            writer.println();
            // DATE and TIMESTAMP values both use this day-first pattern, and parseXMLAndImportData
            // sends the same text as ZOHO_DATE_FORMAT. The two must stay identical.
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            while(rs.next()) {
                for(int i=1;i<=colCount;i++) {
                    int type = colTypes[i];
                    // Only VARCHAR is read with getString. CHAR, numeric and all other types fall
                    // through to getObject().toString(), so their text depends on the Java types
                    // the driver returns.
                    if(type == Types.VARCHAR) {
                        String s = rs.getString(i);
                        if(s == null) {
                            s = emptyForNull;
                        }
                        if(convertNewLineToSpace) {
                            s = s.replaceAll("\r"," ").replaceAll("\n"," ");
                        }
                        writer.print(s);
                    }
                    else if(type == Types.TIMESTAMP) {
                        Timestamp t = rs.getTimestamp(i);
                        String formattedDate = (t == null) ? "" :df.format(t);
                        writer.print(formattedDate);
                    }
                    else if(type == Types.DATE) {
                        Date t = rs.getDate(i);
                        String formattedDate = (t == null) ? "" :df.format(t);
                        writer.print(formattedDate);
                    }
                    else if(type == Types.CLOB) {
                        // The whole CLOB is read into memory through its character stream and
                        // printed as a single CSV field. The reader is closed even when reading
                        // fails.
                        Clob clob = rs.getClob(i);
                        if(clob == null) {
                            writer.print(emptyForNull);
                        }
                        else {
                            BufferedReader br = null;
                            try {
                                Reader read = clob.getCharacterStream();
                                br = new BufferedReader(read);
                                String line = null;
                                StringBuilder sb = new StringBuilder();
                                // readLine drops the line breaks, so the lines of a CLOB are
                                // joined with a space, or with a line break when the flag is off.
                                String lineBreak = "";
                                while ((line = br.readLine()) != null) {
                                    if(convertNewLineToSpace) {
                                        line = line.replaceAll("\r", " ").replaceAll("\n", " ");
                                    }
                                    sb.append(lineBreak).append(line);
                                    lineBreak = convertNewLineToSpace ? " " : "\n";
                                }
                                writer.print(sb.toString());
                            }
                            finally {
                                if(br != null) {
                                    br.close();
                                }
                            }
                        }
                    }
                    else {
                        Object obj = rs.getObject(i);
                        String objAsStr = (obj == null) ? emptyForNull : obj.toString();
                        if(convertNewLineToSpace) {
                            objAsStr = objAsStr.replaceAll("\r", " ").replaceAll("\n", " ");
                        }
                        writer.print(objAsStr);
                    }
                }
                // Ends the CSV record, giving one line per result row even when values contain
                // folded newlines.
                writer.println();
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.INFO, "Exception in fetching data from db server\n");
            el.checkAndLogInfo("####################  ERROR OCCURRED WHILE USING UpladFromDB Tool ####################\n");
            el.logError("Query Node :: "+nodeAsStr+"\n");

            // A failure in the middle of the rows leaves a partial file on disk. In continue mode
            // the date flag is reset so the next query does not inherit it, and the true return
            // value stops this file from being uploaded.
            if(throwError == needToExit) {
                throw new RuntimeException("Exception in fetching data from db server for query \n" + query, e);
            }
            else {
                handleError(e.getMessage(), e);
                skipQuery = true;
                colsHasDateType = false;
            }
        }
        finally {
            try {
            	if(rs != null) {
            		rs.close();
            	}
            }
            catch (Exception e){
            }
        }
        System.out.println("CSV file generated...\n");
        return skipQuery;
    }
    
    /**
     * For each Query element, collects the double-quoted aliases that follow an upper-case AS in
     * its SQL and stores them under the element's id. Splitting on double quotes makes outside and
     * inside text alternate: SELECT a AS "Ticket Id", b AS "Subject" FROM t gives the tokens
     * SELECT a AS , Ticket Id, , b AS , Subject, FROM t, and so the list [Ticket Id, Subject].
     * Elements without a tablename attribute get an empty list. Parse errors are printed and not
     * rethrown, so the map may be only partly filled.
     */
    public static void constructCSVHeader() {
    	LOGGER.log(Level.INFO,"Inside Constructing CSV Header\n");
    	try {
    		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    		Document doc= docBuilder.parse(new File(ExtractDataFromMongoDB.impConfFilePath));
    		
    		NodeList workList = doc.getElementsByTagName("Query");
    		for (int i=0;i<workList.getLength();i++) {
    			ArrayList<String> header = new ArrayList<String>();
    			String moduleName = workList.item(i).getAttributes().getNamedItem("id").getNodeValue();
    			if(workList.item(i).getAttributes().getNamedItem("tablename") != null) {
    				NodeList tables = workList.item(i).getChildNodes();
    				String query = tables.item(0).getNodeValue();

    				StringTokenizer st = new StringTokenizer(query,"\"");
 		    	   	while(st.hasMoreTokens())
 		    	   	{
    					String temp = st.nextToken();
			           	if(st.hasMoreTokens())
			           	{
			           		// The match is case-sensitive and needs exactly one space on each side
			           		// of AS. Text such as as "x" or AS"x" does not add an alias.
			           		if(temp.endsWith(" AS "))
			           		{	
			           			header.add(st.nextToken());
			           		}
			           	}
    				}
    			}
    			csvHeaderMap.put(moduleName, header);
    		}
    		LOGGER.log(Level.INFO,"Constructing CSV Header finished\n");
    	}catch(ParserConfigurationException e) {
    		e.printStackTrace();
    	}catch(IOException e) {
    		e.printStackTrace();
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * JDBC form of the import loop. It forwards every argument and passes a null MongoDB handle.
     */
    private static void parseXMLAndImportData(String dbType, String connUrl, String userName, String passWord, String tempDir, String zUserEmailId, String zPassWord, boolean isAccessDB, boolean isTestRun, Properties impParams, HashMap csvParams, String connectionArguments) throws Exception {
        parseXMLAndImportData(dbType, connUrl, userName, passWord, tempDir, zUserEmailId, zPassWord, isAccessDB, isTestRun, impParams, null, csvParams, connectionArguments);
    }

    /**
     * Parses the Query list, applies ON_ERROR, logs in when needed, and opens one JDBC connection
     * and Statement that all queries share. For each Query it then writes queryOutput_N.csv under
     * tempDir and uploads it, unless this is a test run or the query was skipped. Per-query
     * outcomes go into uploadLogMap, which the finally block writes out when LOG_UPLOAD_STATUS is
     * true, and the connection is closed there as well. Any exception that escapes a query stops
     * the remaining queries.
     */
    private static void parseXMLAndImportData(String dbType, String connUrl, String userName, String passWord, String tempDir, String zUserEmailId, String zPassWord, boolean isAccessDB, boolean isTestRun, Properties impParams, DB db, HashMap csvParams, String connectionArguments) throws Exception {
        if(isTestRun) {
            LOGGER.log(Level.INFO, "Execute process started \n");
        }
        else {
            LOGGER.log(Level.INFO, "Execute and Upload process started \n");
        }

        Element rootEl = null;
        NodeList impConfigNodes = null;
        String logFileName = null;
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are turned off before the import options
            // file is parsed.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new File(ExtractDataFromMongoDB.impConfFilePath));
            rootEl = doc.getDocumentElement();
            logFileName = System.getProperty("user.dir") + File.separator + "uploadstatus" + File.separator + "uploadstatus.xml";
            impConfigNodes = rootEl.getElementsByTagName("Query");
        }
        catch(Exception e1) {
        	SuggestError.errOnParseXML = true;
            throw new RuntimeException("Exception occured while parsing the import options XML.", e1);
        }

        LOGGER.log(Level.INFO, "TOTAL NUMBER OF QUERIES :: "+impConfigNodes.getLength());
        LOGGER.log(Level.INFO, "\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n\n");

        String throwErrorFromConf = (String) impParams.get("ON_ERROR");
        // A non-numeric ON_ERROR makes Integer.parseInt throw here, before any query runs.
        throwError = (throwErrorFromConf != null) ? Integer.parseInt(throwErrorFromConf) : throwError;

        CSVUploader.StandAloneClient rc = new CSVUploader.StandAloneClient(impParams);
        CSVUploader.setConnectionConfig(rc);
        DefaultStatusHandler statusHandler = new DefaultStatusHandler();
        CSVUploader.statsHandler = statusHandler;

        boolean doLogin=false;
        // A login session is created only for the email-plus-password form (AUTH_API),
        // and only when no auth token is configured.
        if(authOption == AUTH_API && (rc.getAuthToken() == null || rc.getAuthToken().equalsIgnoreCase(""))){
            doLogin=true;
        }

        if(doLogin){
            System.out.println("Logging in...");
            LOGGER.log(Level.INFO, "Logging in...\n");
            try {
                rc.create(zUserEmailId, zPassWord, rebrand.getScopeName());
            }
            catch (Exception e) {
                SuggestError.errOnUpload = true;
                throw new RuntimeException("Login User Email Address :: "+zUserEmailId,e);
            }
            System.out.println("Logged in successfully...");
            LOGGER.log(Level.INFO, "Logged in successfully...\n\n");

        }

        // The hook runs when the JVM exits, including the System.exit at the end of main, and
        // deletes the session only for AUTH_API. It is registered on each call of this method,
        // whether or not a login took place.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run(){
                try{
                    if(authOption == AUTH_API){
                        rc.delete();
                        statusHandler.handleStatus("Logged Out successfully");
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        String reportServerURL =(String) impParams.get("REPORT_SERVER_URL");
        // LINES_TO_SEND must be present and numeric, or Integer.parseInt throws a
        // NumberFormatException here. It is the size passed to batched imports.
        int linesToSend=Integer.parseInt((String) impParams.get("LINES_TO_SEND"));

        String dbOwnerEmailId =(String) impParams.get("DBOWNER_EMAIL_ADDRESS");
        boolean logUploadStatus = "true".equalsIgnoreCase(impParams.getProperty("LOG_UPLOAD_STATUS"));

        // When DBOWNER_EMAIL_ADDRESS is set, it replaces the user email used to build table URIs,
        // so uploads target the owner's workspace. Otherwise the user's own email is used.
        if(dbOwnerEmailId != null && !dbOwnerEmailId.equalsIgnoreCase("")){
            zUserEmailId=dbOwnerEmailId;
        }

        if(dbOwnerEmailId == null || dbOwnerEmailId.equalsIgnoreCase("")){
            dbOwnerEmailId=zUserEmailId;
        }

        // Tags every upload with the source type as written in DBTYPE, for example DBMS_mysql.
        csvParams.put("_IMPORT_SOURCE", "DBMS_"+dbType);

        // Captured once before the loop, because the loop overwrites ZOHO_DATE_FORMAT for queries
        // with date columns. A later query without dates gets the configured format back; when
        // none was configured, the last value written stays in the map.
        String customDateFormat = (String) csvParams.get("ZOHO_DATE_FORMAT");
        Connection conn = null;
        Statement stmt = null;
        try {
            if(!"mongodb".equalsIgnoreCase(dbType)) {
            	Properties conInfo = null;
            	if(connectionArguments != null && !connectionArguments.isEmpty()) {
                	conInfo = new Properties();
                	// CONNECTIONARGUMENTS has the form key:value##key:value, e.g.
                	// user:sa##password:pw gives {user=sa, password=pw}. Each item must contain a
                	// colon, and the value keeps any further colons.
                	String[] connArgArr = connectionArguments.split("##");
                	for(String connArgItr: connArgArr) {
                		String[] connArgKeyVal = connArgItr.split(":", 2);
                		conInfo.put(connArgKeyVal[0], connArgKeyVal[1]);
                	}
                }
            	// CONNECTIONARGUMENTS take precedence over USERNAME and PASSWORD, which are then
            	// not passed. When neither is given, the URL alone must carry any credentials.
            	if(((userName != null && !userName.isEmpty())) || conInfo != null) {
            		if(conInfo != null) {
            			conn = DriverManager.getConnection(connUrl, conInfo);
            		}else {
            			conn = DriverManager.getConnection(connUrl, userName, passWord);
            		}                	
                }
            	else {
            		conn = DriverManager.getConnection(connUrl);
                }
                // MySQL's driver streams rows one at a time only with a forward-only, read-only
                // statement and a fetch size of Integer.MIN_VALUE, so large results are not held
                // in memory.
                if(dbType.equalsIgnoreCase("mysql")){
                    stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    stmt.setFetchSize(Integer.MIN_VALUE);
                }
                else if(dbType.equalsIgnoreCase("postgresql")){
                    // PostgreSQL honours the fetch size with a cursor only when auto-commit is
                    // off. Here 1000 rows are fetched per round trip.
                    conn.setAutoCommit(false);
                    stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    stmt.setFetchSize(1000);
                }
                else{
                    stmt = conn.createStatement();
                }
            }
        }
        catch(Exception e2) {
        	SuggestError.errOnDBCon = true;
            LOGGER.log(Level.INFO, "Exception occured while establishing connection to the database server\n");
            throw new RuntimeException("Exception occured while establishing connection to the database server\nPlease provide necessary connection parameters in "+ExtractDataFromMongoDB.connParamFilePath+" file correctly.", e2);
        }

        String tableName = null;
        boolean skipQuery = false;
        HashMap<String, String[]> uploadLogMap = new HashMap<String, String[]>();
        try {
        	// Headers are rebuilt from the XML once per run, before any query, because
        	// getQueryAsCSV reads them by moduleId.
        	if(isHeaderChangeRequired) {
        		constructCSVHeader();
        	}
            for(int i=0;i<impConfigNodes.getLength();i++) {
            	
            	// The loop pauses for 60 seconds before query indexes 30, 60 and so on, so at most
            	// 30 queries run between pauses. With 31 queries, the single pause comes just
            	// before the last one.
            	if( i > 0 && i %30 == 0) {
            		LOGGER.log(Level.INFO,"API count reached 30. So putting sleep for 60 seconds");
            		Thread.sleep(60000);
            	}
            	
                Node node = impConfigNodes.item(i);
                Element impConfigEl = (Element) node;
                // The three slots hold status, error code and cause. uploadData fills them, or the
                // catch below does when the query fails.
                String[] uploadLog = new String[3];
                String uploadId = impConfigEl.getAttribute("id");
                try {
                    String nodeAsStr = nodeToString(node);

                    String dbNameFromXML = impConfigEl.getAttribute("workspacename");
                    String tableNameFromXML = impConfigEl.getAttribute("tablename");
                    moduleId = impConfigEl.getAttribute("id");
                    // getAttribute returns an empty string for a missing attribute. The workspace
                    // name therefore falls back from workspacename to zohoreports_workspace to
                    // dbname, and the table name from tablename to zohoreports_tablename.
                    String dbName = (dbNameFromXML != null && !dbNameFromXML.equalsIgnoreCase("")) ? dbNameFromXML : impConfigEl.getAttribute("zohoreports_workspace");
                    if(dbName == null || dbName.isEmpty()) {
                        dbName = impConfigEl.getAttribute("dbname");
                    }
                    tableName = (tableNameFromXML != null && !tableNameFromXML.equalsIgnoreCase("")) ? tableNameFromXML : impConfigEl.getAttribute("zohoreports_tablename");
                    String importType = impConfigEl.getAttribute("importtype");
                    String matchCols = impConfigEl.getAttribute("matchingcols");
                    String skipTop = impConfigEl.getAttribute("skiptop");
                    String selCols = impConfigEl.getAttribute("selectcols");
                    String batchImport = impConfigEl.getAttribute("batchimport");

                    // Files are numbered from 1 in XML order and overwritten on each run.
                    // createDirIfNeeded makes sure tempDir exists first.
                    String fileName = tempDir+"/queryOutput_"+(i+1)+".csv";
                    createDirIfNeeded(fileName);

                    LOGGER.log(Level.INFO, rebrand.replaceWithProdName(":::::::: ZOHO ANALYTICS IMPORT PARAMETERS :::::::::\n\n"));
                    LOGGER.log(Level.INFO, rebrand.replaceWithProdName("Zoho Analytics Workspace Name :: "+dbName+"\n"));
                    LOGGER.log(Level.INFO, rebrand.replaceWithProdName("Zoho Analytics Table Name :: "+tableName+"\n"));
                    LOGGER.log(Level.INFO, "Import Type :: "+importType+"\n");
                    LOGGER.log(Level.INFO, "Matching Columns :: "+matchCols+"\n");
                    LOGGER.log(Level.INFO, "Skip Top :: "+skipTop+"\n");
                    LOGGER.log(Level.INFO, "Selected Columns :: "+selCols+"\n");

                    File file =  new File(fileName);
                    System.out.println("\nExecuting query #"+(i+1)+"\n");
                    System.out.println(rebrand.replaceWithProdName("Zoho Analytics Workspace Name = "+dbName));
                    System.out.println(rebrand.replaceWithProdName("Zoho Analytics Table Name = "+tableName+"\n"));
                    LOGGER.log(Level.INFO, "\n"+ new Timestamp(System.currentTimeMillis()).toString() + " :: Executing query #"+(i+1)+"...\n");
                    LOGGER.log(Level.FINEST, "Query Node :: \n" + nodeAsStr + "\n");

                    // The writer is closed, and the CSV flushed, before the upload reads the file.
                    try (Writer fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {

                        if("mongodb".equalsIgnoreCase(dbType)) {
                            skipQuery = fetchFromMongoDB(impConfigEl, db, fw, impParams, nodeAsStr);
                        }
                        else {
                            Node queryNode = impConfigEl.getFirstChild();
                            // The SQL is taken from the first child node of the Query element, so
                            // the query text must come before any child element or comment. A
                            // Query with no child fails here and is handled below as an unexpected
                            // error.
                            String query = queryNode.getNodeValue().trim();
                            if((query == null) || (query.equals(""))) { 
                                throw new RuntimeException("Please specify query in the database_sql_queries.xml file ");
                            }

                            LOGGER.log(Level.INFO, "Query to be exectuted on local database :: \n" + query + "\n");

                            skipQuery = getQueryAsCSV(conn, stmt, query, fw, impParams, tableName, nodeAsStr);
                        }
                    }

                    if(!skipQuery) {
                        LOGGER.log(Level.INFO, "\n{0} :: CSV File Generated - {1}\n", new Object[]{new Timestamp(System.currentTimeMillis()).toString(), file.getName()});

                        if(isTestRun) {
                            LOGGER.log(Level.INFO, "This is a TESTRUN. So, skipping the upload process.\n");
                        }
                        else {
                            // csvParams is one map reused across queries. Matching columns are set
                            // only when given, so an earlier query's value stays for later queries
                            // that omit it. Selected columns and skip top are always set, as empty
                            // text when the attribute is absent.
                            if((matchCols != null) && !matchCols.equals("")) {
                                csvParams.put("ZOHO_MATCHING_COLUMNS", matchCols);
                            }

                            if(selCols != null) {
                                csvParams.put("ZOHO_SELECTED_COLUMNS", selCols);
                            }

                            if(skipTop != null) {
                                csvParams.put("ZOHO_SKIPTOP", skipTop);
                            }

                            csvParams.put("ZOHO_AUTO_IDENTIFY", "false");

                            if(csvParams.get("ZOHO_DELIMITER") == null) {
                                // Delimiter and quote settings are filled in only when the
                                // configuration did not supply them.
                                csvParams.put("ZOHO_DELIMITER", 0);
                            }

                            if(csvParams.get("ZOHO_QUOTED") == null) {
                                csvParams.put("ZOHO_QUOTED", 2);
                            }
							
                            // Declares the writer's date pattern for this CSV and clears the flag,
                            // so the next query starts fresh.
                            if(colsHasDateType) {
                                csvParams.put("ZOHO_DATE_FORMAT", "dd/MM/yyyy HH:mm:ss");
                                colsHasDateType = false;
                            }
                            else {
                                if(customDateFormat != null) {
                                    csvParams.put("ZOHO_DATE_FORMAT", customDateFormat);
                                } 
                            }
                            csvParams.put("ZOHO_UPLOADTOOL", "true");
                            try {
                                System.out.println(rebrand.replaceWithProdName("Uploading Query #" + (i + 1) + " data into Zoho Analytics..."));
                                LOGGER.log(Level.INFO, rebrand.replaceWithProdName(new Timestamp(System.currentTimeMillis()) + " :: Upload started for Query #" + (i + 1) + " data into Zoho Analytics...\n"));
                                uploadData(rc, reportServerURL, zUserEmailId, dbName, tableName, importType, fileName, csvParams, linesToSend, batchImport, nodeAsStr, uploadLog);
                                LOGGER.log(Level.INFO, new Timestamp(System.currentTimeMillis()) + " :: Upload completed for Query #" + (i + 1) + "\n");
                                System.out.println("=========================================================");
                                LOGGER.log(Level.INFO, "=========================================================\n");

                                uploadLogMap.put(uploadId, uploadLog);

                            }
                            catch(NullPointerException npe) {
                                // A NullPointerException during upload is reported as an empty
                                // result. It leaves no uploadLogMap entry for this id and never
                                // stops the run, whatever ON_ERROR says.
                                exitStatus = 1;
                                LOGGER.log(Level.INFO, new Timestamp(System.currentTimeMillis()) + " :: \n");
                                LOGGER.log(Level.INFO, "Please check whether the file is empty.\n");
                                el.checkAndLogInfo("####################  ERROR OCCURRED WHILE USING UpladFromDB Tool ####################\n");
                                el.logError("Please check whether the file is empty.\n");
                                el.logError("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                                System.out.println("The query result cannot be uploaded since the result set is empty!\n");
                            }
                            catch(Exception e) {
                                String errMsg = e.getMessage();
                                LOGGER.log(Level.INFO, new Timestamp(System.currentTimeMillis()) + " :: \n");
                                SuggestError.errOnUpload = true;
                                el.checkAndLogInfo("####################  ERROR OCCURRED WHILE USING UpladFromDB Tool ####################\n");

                                // In continue mode the failure is logged and the loop goes on. In
                                // the default mode the exception escapes to the per-query catch
                                // below.
                                if(throwError == needToExit) {
                                    throw new RuntimeException("Exception occured while uploading data: " + errMsg, e);
                                }
                                else {
                                    handleError(errMsg, e);
                                }
                            }
                        }
                    }
                }
                catch(Exception e) {
                    // Any exception that leaves a query records it as failed with code 100001 and
                    // is rethrown, which ends the whole loop. The outer catch then wraps it for
                    // main.
                    uploadLog[0] = "failed";
                    uploadLog[1] = "100001";
                    uploadLog[2] = "Unexpeced Error while uploading data. Please check whether all the configurations are proper. \nTrace:\n"+e.getMessage();
                    uploadLogMap.put(uploadId, uploadLog);
                    throw e;
                }
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.INFO, "Exception occured while executing queries and uploading data\n");
            throw new RuntimeException("Exception occured while executing queries and uploading data", e);
        }
        finally {
            try {
                if(stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception e) {
                // ignore
            }

            try {
                if(conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                // ignore
            }

            // Written after the connection is closed, whether or not the loop finished. The status
            // file therefore also lists the query that stopped the run.
            if(logUploadStatus) {
                try{
                    logUploadStatus(uploadLogMap, logFileName);
                }
                catch(Exception e){
                    LOGGER.log(Level.INFO, "Error in logging upload status logs!");
                }
            }
        }
    }

    /**
     * Replaces the status file with an XML document holding one upload element per query id, for
     * example <upload id="q1" status="success" errorcode="" cause=""/>. HashMap iteration gives no
     * fixed order. A missing parent folder is created, and write failures propagate to the caller,
     * which only logs them.
     */
    private static void logUploadStatus(HashMap<String, String[]> uploadLogsMap, String logFileName) throws Exception {

        if(logFileName == null){
            logFileName = "upload.log";
        }
        File f = new File(logFileName);
        // Any earlier status file is deleted, so the file lists only this run's results.
        f.delete();

        String parent = f.getParent();
        if(parent != null){
            File parentFile = new File(parent);
            if(!parentFile.exists()){
                System.err.println(parent + " not present. Trying to create one");
                parentFile.mkdirs();
            }
        }

        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFileName), "UTF-8"));
        try{
            StringBuilder logs = new StringBuilder();
            Iterator<String> itr = uploadLogsMap.keySet().iterator();
            logs.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
            logs.append("<result>").append("\n");
            while(itr.hasNext()){
                String uploadId = itr.next();
                String[] uploadLog = uploadLogsMap.get(uploadId);
                // Causes often hold quotes, ampersands and line breaks. The first three are
                // escaped, while line breaks stay inside the attribute text.
                logs.append("\t<upload id=\"").append(escapeXmlAttr(uploadId)).append("\" ").append("status=\"").append(escapeXmlAttr(uploadLog[0])).append("\" ")
                        .append("errorcode=\"").append(escapeXmlAttr(uploadLog[1])).append("\" ").append("cause=\"").append(escapeXmlAttr(uploadLog[2])).append("\"/>").append("\n");
            }
            logs.append("</result>");
            out.write(logs.toString());
        }
        finally{
            try{out.close();}
            catch(Exception e){}
        }

    }

    // Escapes characters that would break an XML attribute value
    private static String escapeXmlAttr(String value) {
        if(value == null) {
            return null;
        }
        // & is replaced first so the entities added after it are not escaped again: a<b & "c"
        // becomes a&lt;b &amp; &quot;c&quot;. A null result is appended as the text null by
        // StringBuilder.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Copies into a new map each configuration entry whose key starts with rebrand's upper-cased
     * product name, with the key passed through keyReplaceToZoho. The AUTO_IDENTIFY entry is left
     * out, and the upload sets ZOHO_AUTO_IDENTIFY to false itself. Values are copied as they are,
     * already trimmed by getProps.
     */
    private static HashMap getImportParams(Properties params) throws Exception {
        try{
            HashMap csvParams = new HashMap();
            String prodName=rebrand.prodName.toUpperCase();
            Iterator ite = params.entrySet().iterator();
            while(ite.hasNext()) {
                Map.Entry en = (Map.Entry)ite.next();
                if(((String)en.getKey()).startsWith(prodName) && !((String)en.getKey()).equals(prodName+"_AUTO_IDENTIFY")) {
                    csvParams.put(rebrand.keyReplaceToZoho((String)en.getKey()),en.getValue());
                }
            }
            return csvParams;
        }
        catch(Exception e) {
            LOGGER.log(Level.INFO, "Exception while preparing to send import parameters to the server\n");
            throw new RuntimeException("Exception while preparing to send import parameters to the server", e);
        }
    }

    /**
     * Resolves the table URI from owner email, workspace and table. It sends the whole file
     * through importData when batchimport is false in any case, and otherwise, including an empty
     * attribute, through importDataInBatches with linesToSend. Rows with warnings are logged and
     * set exit status 65, but still count as success in uploadLogs. A ServerException records its
     * code and message and is then rethrown or handled per ON_ERROR; other exceptions, including
     * any from getURI, go to the caller.
     */
    private static void uploadData(CSVUploader.StandAloneClient rc, String reportServerURL, String dbOwnerEmailId, String dbName, String tableName, String importType, String file, HashMap csvParams, int linesToSend, String batchImport, String nodeAsStr, String[] uploadLogs) throws Exception {
        String tableURI = rc.getURI(dbOwnerEmailId, dbName, tableName);
        try {
            ImportResult ir=null;
            if(batchImport.equalsIgnoreCase("false")) {
                ir = rc.importData(tableURI, importType, new File(file).getAbsoluteFile(), csvParams, true);
            }
            else {
                ir = rc.importDataInBatches(tableURI, importType, new File(file).getAbsoluteFile(), csvParams, linesToSend);
            }
            if(ir != null) {
                long warningCount=ir.getRowsWithWarningsCount();
                if(warningCount>0) {
                    el.checkAndLogInfo("####################  ERROR OCCURRED WHILE USING UpladFromDB Tool ####################\n");
                    el.logError("Query Node :: "+nodeAsStr+"\n");
                    el.logError("Import Error Occurred :: \n"+ir.getImportErrors());
                    el.logError("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                    exitStatus = 65;
                }
                CSVUploader.statsHandler.handleStatus("Successfully uploaded(Total Lines: "+ir.getSuccessRowCount()+", Warning Count: "+ir.getRowsWithWarningsCount()+")");
            }
            uploadLogs[0] = "success";
            uploadLogs[1] = "";
            uploadLogs[2] = "";
        }
        catch (ServerException se) {
            int err_Code = se.getErrorCode();
            String err_msg = rebrand.replaceWithProdName(se.getMessage());
            // Error code 10001 gets a longer message that names the table and the workspace.
            if(err_Code == 10001) {
                err_msg = "\nSorry, you cannot upload data now into this table (\""+tableName+"\").\n\n" + err_msg + ". Please try again after some time or contact the Reporting Workspace (\"" + dbName + "\") Administrator.";
            }
            uploadLogs[0] = "failed";
            uploadLogs[1] = ""+err_Code;
            uploadLogs[2] = err_msg;
            LOGGER.log(Level.INFO, "Error Occured in uploadData. Error Code: " + err_Code + ", Error Message: " + err_msg);
            el.checkAndLogInfo("####################  ERROR OCCURRED WHILE USING UpladFromDB Tool ####################\n");
            el.logError("Query Node :: "+nodeAsStr+"\n");

            if(throwError == needToExit) {
                throw new RuntimeException(err_msg, se);
            }
            else {
                handleError(err_msg, se);
            }
        }
    }

    /**
     * Accepted forms are: no arguments (credentials from the upload configuration file); email -A
     * authtoken [-D owneremail]; email password; email password -D owneremail. Any other shape
     * only replaces the email and leaves authOption at its initial AUTH_A_CMDLINE. Afterwards an
     * email plus a non-blank auth token or password is required, or an exception is thrown.
     */
    private static void fetchCmdLineArgs(String[] args, Properties impParams) throws Exception {
        if(args.length == 0) {
            // With no arguments, the email and credentials must all come from the upload
            // configuration file.
            authOption = AUTH_F_FILE;
        }
        else if(args.length > 0) {
            impParams.put("USER_EMAIL_ADDRESS", args[0]);
            // The -A form needs three or more arguments: email -A token sets AUTH_A_CMDLINE and
            // AUTHTOKEN=token.
            if(args.length >= 3 && args[1].equals("-A")) {
                authOption = AUTH_A_CMDLINE;
                impParams.put("AUTHTOKEN", args[2]);
            }
            else if(args.length == 2 || (args.length == 4 && args[2].equals("-D"))) {
                authOption = AUTH_API;
                impParams.put("PASSWORD", args[1]);
                String authToken = (String)impParams.get("AUTHTOKEN");
                if(authToken != null) {
                    impParams.put("AUTHTOKEN", "");
                }
            }

            // email -A token -D owner has five arguments and takes args[4]. email pwd -D owner has
            // four arguments and takes args[3].
            if(args.length >= 4 && (args[3].equals("-D") || args[2].equals("-D"))) {
                impParams.put("DBOWNER_EMAIL_ADDRESS", (args.length == 5) ? args[4] : args[3]);
            }
        }

        // Passes when the email is non-blank and either AUTHTOKEN or PASSWORD is non-blank. The
        // exception message below mentions only the token.
        if((impParams != null) && (impParams.get("USER_EMAIL_ADDRESS") != null) && (!((String)impParams.get("USER_EMAIL_ADDRESS")).trim().equalsIgnoreCase("")) && (((impParams.get("AUTHTOKEN") != null) && (!((String)impParams.get("AUTHTOKEN")).trim().equalsIgnoreCase(""))) || ((impParams.get("PASSWORD")!=null) && (!((String)impParams.get("PASSWORD")).trim().equalsIgnoreCase(""))))) {
            return;
        }
        throw new Exception("Not found USER_EMAIL_ADDRESS or AUTHTOKEN values,\n" + 
                            "Either set the values in the " + uploadConfFilePath+" file OR " +
                            "Pass them as command line arguments");
    }

    /**
     * Creates the CSV's folder and any missing parents before the file is opened for writing.
     */
    private static void createDirIfNeeded(String fileName) throws Exception {
        File f = new File(fileName);
        if(!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
    }

    /**
     * Turns a Query element into XML text without a declaration. Logs and error reports use it to
     * identify which query a message belongs to.
     */
    private static String nodeToString(Node node) throws Exception {
        TransformerFactory transFactory = TransformerFactory.newInstance();
        Transformer transformer = transFactory.newTransformer();
        StringWriter buffer = new StringWriter();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(node), new StreamResult(buffer));
        return buffer.toString();
    }

    /**
     * Hands SuggestError the connection fields, the three file paths and the owner email, which
     * falls back to the user email, so its suggestions can name them. This must run after
     * fetchCmdLineArgs so that emails from the command line are seen. impParams here is the
     * renamed import parameter map from getImportParams.
     */
    private static void initErrSugVar(Properties props, Properties config, HashMap impParams) throws Exception {
        String dbOwnerEmailId =(String) config.get("DBOWNER_EMAIL_ADDRESS");
        if(dbOwnerEmailId == null || dbOwnerEmailId.equalsIgnoreCase("")){
            dbOwnerEmailId=(String) config.get("USER_EMAIL_ADDRESS");
        }

        SuggestError.mode = "DBCONSOLE";
        SuggestError.initVar((String)props.get("DBTYPE"), (String)props.get("HOSTNAME"), (String)props.get("PORT"), uploadConfFilePath, ExtractDataFromMongoDB.connParamFilePath, ExtractDataFromMongoDB.impConfFilePath, dbOwnerEmailId);
        SuggestError.supportMailId =(String)impParams.get("ZOHO_SUPPORT_MAILID");
    }

    /**
     * Reports an error in continue mode. It sets exit status 1, prints and logs the message, asks
     * SuggestError for advice, and writes the stack trace to both the error log and the logger. It
     * does not rethrow, so callers go on to the next query.
     */
    private static void handleError(String err_msg, Throwable th) {
        exitStatus = 1;

        System.out.println("Error is :: " + err_msg);
        LOGGER.log(Level.INFO, "Error is :: " + err_msg);

        el.logError("Error is :: " + err_msg + "\n");
        SuggestError.printAndLogSug(th, rebrand, el);

        System.out.println("Kindly check the logs for more details");
        el.logError(rebrand.replaceWithProdName("More Information :: " + CSVUploader.getStackTrace(th)));
        el.logError("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");

        LOGGER.log(Level.INFO, "More Information ::\n" + rebrand.replaceWithProdName(CSVUploader.getStackTrace(th)));
        LOGGER.log(Level.INFO, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    }

    /**
     * Reads the MongoDB settings from child elements of the Query element. CollectionName is
     * required; FieldNames, FieldAliasMapping and Find are optional, and each uses the trimmed
     * text of its first occurrence. Returns false after ExtractDataFromMongoDB writes the CSV, or
     * true when extraction failed and ON_ERROR says to continue, the same contract as
     * getQueryAsCSV.
     */
    private static boolean fetchFromMongoDB(Element impConfigEl, DB db, Writer fw, Properties impParams, String nodeAsStr) {
        String collectionName = null;
        String findQuery = null;
        String commaSepFields = null;
        String fieldAliasMapping = null;
        Boolean extractDateFromObjectId = Boolean.FALSE;
        String extractedDateColumnName = null;
        try {
            // Boolean.valueOf returns false for a missing attribute, so date extraction stays off
            // unless the attribute is true. When it is on, a column name is required.
            extractDateFromObjectId = Boolean.valueOf(impConfigEl.getAttribute("extractdatefromobjectid"));
            extractedDateColumnName = impConfigEl.getAttribute("extracteddatecolumnname");
            if(extractDateFromObjectId && (extractedDateColumnName == null || extractedDateColumnName.equals(""))) {
                throw new RuntimeException("Please provide the Extracted date column name in " + ExtractDataFromMongoDB.impConfFilePath);
            }
            // A missing or empty CollectionName element makes this line fail, and the catch below
            // handles that failure.
            collectionName = impConfigEl.getElementsByTagName("CollectionName").item(0).getFirstChild().getNodeValue().trim();
            if(collectionName.equals("")){
                throw new RuntimeException("Please provide Collection Name in " + ExtractDataFromMongoDB.impConfFilePath);
            }

            NodeList fieldsNodeList = impConfigEl.getElementsByTagName("FieldNames");
            if(fieldsNodeList.getLength() != 0) {
                Node fieldsNode = fieldsNodeList.item(0).getFirstChild();
                if(fieldsNode != null){
                    commaSepFields = fieldsNode.getNodeValue().trim();
                }
            }

            NodeList fieldsMapNodeList = impConfigEl.getElementsByTagName("FieldAliasMapping");
            if(fieldsMapNodeList.getLength() != 0) {
                Node fieldAliasNode = fieldsMapNodeList.item(0).getFirstChild();
                if(fieldAliasNode != null){
                    fieldAliasMapping = fieldAliasNode.getNodeValue().trim();
                }
            }

            NodeList findNodeList = impConfigEl.getElementsByTagName("Find");
            if(findNodeList.getLength() != 0) {
                Node findNode = findNodeList.item(0).getFirstChild();
                if(findNode != null){
                    findQuery = findNode.getNodeValue().trim();
                }
            }

            LOGGER.log(Level.INFO, "Collection Name :: " + collectionName + "\n");
            LOGGER.log(Level.INFO, "Query to be exectuted on local database :: " + findQuery + "\n");

            DBCollection dbCollection = ExtractDataFromMongoDB.getCollection(db, collectionName);
            ExtractDataFromMongoDB.getQueryAsCSV(dbCollection, findQuery, commaSepFields, fieldAliasMapping, fw, impParams, nodeAsStr, extractDateFromObjectId, extractedDateColumnName);
            // Set after every successful extraction, so every MongoDB upload declares the
            // dd/MM/yyyy HH:mm:ss pattern.
            colsHasDateType = Boolean.TRUE;
            return false;
        }
        catch (Exception e) {
            el.checkAndLogInfo("####################  ERROR OCCURRED WHILE USING UpladFromDB Tool ####################\n");
            el.logError("Query Node :: "+nodeAsStr+"\n");
            String errMsg = e.getMessage();
            // An exception without a message gets a generic one. In abort mode, that path throws
            // without the original cause.
            if(errMsg == null) {
                errMsg = "Please provide necessary parameters in " + ExtractDataFromMongoDB.impConfFilePath + "\n";
                if(throwError == needToExit) {
                    LOGGER.log(Level.INFO, errMsg);
                    throw new RuntimeException(errMsg);
                }
            }
            else {
                if(throwError == needToExit) {
                    LOGGER.log(Level.INFO, errMsg);
                    throw new RuntimeException(errMsg, e);
                }
            }
            handleError(errMsg, e);
        }
        return true;
    }
    
    /**
     * Prints each status message to the console and logs it, both after
     * rebrand.replaceWithProdName.
     */
    public static class DefaultStatusHandler implements CSVUploader.StatusHandler
    {
        public void handleStatus(String message)
        {
            System.out.println(rebrand.replaceWithProdName(message));
            LOGGER.log(Level.INFO, rebrand.replaceWithProdName(message + "\n"));
        }
    }

    /**
     * Symmetric AES with a key built from SECRET_KEY's bytes, which must number 16, 24 or 32. The
     * plain AES transformation uses the provider's default mode and padding, so encrypt and
     * decrypt must run with the same defaults to agree. Both methods print a message and return
     * null on failure instead of throwing.
     */
    public static class PwdEncryptor {
        private static final String SECRET_KEY = "REPLACE_ME_16CHR";

        /**
         * Encrypts the UTF-8 bytes of text and returns standard Base64. That is the form decrypt
         * reads when DB_PASSWORD_ENCRYPTED is true.
         */
        public static String encrypt(String text) {
            try {
                // Store the secret key
                SecretKey key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
                Cipher ecipher = Cipher.getInstance("AES");
                ecipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] utf8 = text.getBytes("UTF-8");
                byte[] enc = ecipher.doFinal(utf8);
                // Base64 encode the encrypted data
                return Base64.getEncoder().encodeToString(enc);
            } catch (Exception e) {
                System.out.println("Failed in Encryption");
                return null;
            }
        }


        /**
         * Uses the MIME Base64 decoder, which skips line breaks and other characters outside the
         * Base64 alphabet, so a wrapped value still decodes. The result is read back as UTF-8.
         */
        private static String decrypt(String text) {
            try {
                // Store the secret key
                SecretKey key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
                Cipher dcipher = Cipher.getInstance("AES");
                dcipher.init(Cipher.DECRYPT_MODE, key);
                byte[] dec = Base64.getMimeDecoder().decode(text);
                byte[] utf8 = dcipher.doFinal(dec);
                return new String(utf8, "UTF-8");
            } catch (Exception e) {
                System.out.println("Failed in Decryption");
                return null;
            }
        }
    }
}
