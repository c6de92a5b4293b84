/*
 * Reads the settings for a tool that copies database query results to a report server. Each query
 * in an XML options file runs against a JDBC database or MongoDB, and its rows go to a writer
 * thread and, unless TESTRUN is true, an import thread. The caller must first create an instance,
 * which fills the static driver table, and then gather system, file and command-line properties.
 * getCommandLineArgs has to come before startUpload because it creates rebrand, which
 * getImportParams and logException use. startUpload then parses the XML, logs in, works out which
 * queries must wait for others, starts the threads and waits for the writers. Error flags,
 * per-query status maps keyed by query id and the thread counters are public statics shared with
 * those threads.
 */
package com.adventnet.zoho.client.report.advancedtool;

import com.adventnet.zoho.client.report.ServerException;
import com.adventnet.zoho.client.report.tool.CSVUploader;
import com.mongodb.DB;
import com.mongodb.DBCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.util.Base64;

/**
 * Everything here is static except the constructor, the property readers and startUpload, so one
 * run of the tool per JVM is assumed by the shared state.
 */
public class AdvancedUploader {

    /**
     * Client for the report server, stored by establishConnectionToServer through setRc and read
     * through getRc by generateRelatedTablesList and other callers.
     */
    private static CSVUploader.StandAloneClient rc = null;
    /**
     * Set when ON_ERROR is 0, missing or not a number, or when a config file cannot be read;
     * together with errorOccurred it makes hasNoErrors false.
     */
    public static volatile boolean abortOnError = false;
    /**
     * Set by every logException call and by the config readers; on its own it stops nothing, only
     * combined with abortOnError.
     */
    public static volatile boolean errorOccurred = false;
    /**
     * Set on failures that should end the run (XML parse, server login, database errors); volatile
     * so the worker threads see the change.
     */
    public static volatile boolean needToExit = false;
    public static volatile int exitStatus = 0;

    /**
     * Chosen by getCommandLineArgs from the shape of args; only AUTHTOKEN triggers a password
     * login in establishConnectionToServer and a delete call in the shutdown hook.
     */
    private static int authType = 0;
    /**
     * No arguments selects CONFFILE; "-A" as second argument selects CMDLINE; email plus password
     * selects AUTHTOKEN.
     */
    private static final int CMDLINE = 0;
    private static final int CONFFILE = 1;
    private static final int AUTHTOKEN = 2;

    /**
     * Status values are ordered so that anything below COMPLETED counts as unfinished in
     * isWritingProcessOnProgress; STOPPED and ERROR count as finished.
     */
    public static final int NOT_STARTED = 0;
    public static final int WAITING = 1;
    public static final int IN_PROGRESS = 2;
    public static final int COMPLETED = 3;
    public static final int STOPPED = 4;
    public static final int ERROR = 5;

    /**
     * Passed to SuggestError.printAndLogSug as the failure kind; callers pass -1 when none of
     * these fits.
     */
    public static final int ERROR_ON_DB = 1;
    public static final int ERROR_ON_UPLOAD = 2;
    public static final int ERROR_ON_PARSE_XML = 3;

    /**
     * Built at the end of getCommandLineArgs; logException and getImportParams dereference it, so
     * calling them earlier throws NullPointerException.
     */
    public static Rebrand rebrand = null;
    /**
     * Static, yet only the constructor fills it, so getDriverClass returns null for every type
     * until an AdvancedUploader has been created.
     */
    private static final Properties DRIVER_CLASS = new Properties();
    public static CSVUploader.ErrorLog el = new CSVUploader.ErrorLog();
    /**
     * Per-query status records keyed by query id, filled by parseXML and read or changed by the
     * status accessors from several threads, hence the concurrent map.
     */
    public static Map<Integer, UploadInfo> queryIdVsUploadInfoMap = new ConcurrentHashMap<Integer, UploadInfo>();
    /**
     * Parsed query settings keyed by the same ids as queryIdVsUploadInfoMap, so a thread holding
     * only an id can look up its query.
     */
    public static Map<Integer, InfoFromXML> queryIdVsXMLInfo = new ConcurrentHashMap<Integer, InfoFromXML>();
    /**
     * Running-thread counts for writers and importers; takeThreadSlot checks each counter against
     * noOfThreadsAllowed on its own, so the limit applies to writers and importers separately.
     */
    public static final AtomicInteger noOfWriterThreadsRunning = new AtomicInteger();
    public static final AtomicInteger noOfImportThreadsRunning = new AtomicInteger();
    /**
     * Bounds for MAX_THREADS: getNormalizedValue clamps into MIN..MAX, and DEF is used when the
     * setting is absent.
     */
    public static final int MIN_ALL_THREADS = 1;
    public static final int DEF_ALL_THREADS = 5;
    public static final int MAX_ALL_THREADS = 10;
    /**
     * Set once in startUpload before any thread starts; takeThreadSlot reads it.
     */
    public static int noOfThreadsAllowed;
    /**
     * When true, startUpload starts writer threads but no import threads, so nothing is sent for
     * import.
     */
    public static boolean isTestRun = false;

    /**
     * Default rows per batch; LINES_TO_SEND replaces it, and parseXML copies it into each query
     * without a batchsize attribute, so it must be set before parseXML runs.
     */
    public static int linesToSend = 10000;

    public AdvancedUploader() {
        initDriverClass();
    }

    /**
     * Keys are lower case because getDriverClass lowercases the DBTYPE before lookup; mongodb has
     * no entry and gets null, which the MongoDB path never uses.
     */
    private void initDriverClass() {
        DRIVER_CLASS.put("mysql", "org.gjt.mm.mysql.Driver");
        DRIVER_CLASS.put("sqlserver", "net.sourceforge.jtds.jdbc.Driver");
        DRIVER_CLASS.put("sql server", "net.sourceforge.jtds.jdbc.Driver");
        DRIVER_CLASS.put("mssql", "net.sourceforge.jtds.jdbc.Driver");
        DRIVER_CLASS.put("sybase", "net.sourceforge.jtds.jdbc.Driver");
        DRIVER_CLASS.put("oracle", "oracle.jdbc.driver.OracleDriver");
        DRIVER_CLASS.put("postgresql", "org.postgresql.Driver");
        DRIVER_CLASS.put("db2", "com.ibm.db2.jcc.DB2Driver");
        DRIVER_CLASS.put("db2as400", "com.ibm.as400.access.AS400JDBCDriver");
        DRIVER_CLASS.put("firebird", "org.firebirdsql.jdbc.FBDriver");
        DRIVER_CLASS.put("msaccess", "sun.jdbc.odbc.JdbcOdbcDriver");
        DRIVER_CLASS.put("sqlite", "org.sqlite.JDBC");
        DRIVER_CLASS.put("sqlazure", "net.sourceforge.jtds.jdbc.Driver");
        // msaccess is put twice and the later put replaces the earlier one, so msaccess maps to
        // the UCanAccess driver, matching the jdbc:ucanaccess URL built in getConnectionURL.
        DRIVER_CLASS.put("msaccess", "net.ucanaccess.jdbc.UcanaccessDriver");
        
    }

    /**
     * Returns false only when a type it knows lacks a field its URL needs; unknown types pass here
     * and are rejected by getConnectionURL's final else. A null dbType throws
     * NullPointerException.
     */
    private boolean isReqParamPresent(String dbType, String hostName, String port, String dbName, Properties dbProperties) {
        // Firebird's URL uses FIREBIRDFILENAME where others use DBNAME, so that value is checked
        // in dbName's place.
        if (dbType.equalsIgnoreCase("firebird")) {
            dbName = dbProperties.getProperty("FIREBIRDFILENAME");
        }
        if (dbType.equalsIgnoreCase("mysql") || dbType.equalsIgnoreCase("sqlserver")
                || dbType.equalsIgnoreCase("sql server") || dbType.equalsIgnoreCase("mssql") || dbType.equalsIgnoreCase("sybase") || dbType.equalsIgnoreCase("oracle")
                || dbType.equalsIgnoreCase("postgresql") || dbType.equalsIgnoreCase("db2") || dbType.equalsIgnoreCase("firebird")) {
            if (hostName == null || hostName.equals("") || dbName == null || dbName.equals("") || port == null || port.equals("")) {
                return false;
            }
        } else if (dbType.equalsIgnoreCase("DB2AS400") || dbType.equalsIgnoreCase("sqlazure")) {
            if (hostName == null || hostName.equals("") || dbName == null || dbName.equals("")) {
                return false;
            }
        } else if (dbType.equalsIgnoreCase("msaccess")) {
            String mdbFileName = dbProperties.getProperty("MDBFILENAME");
            if (mdbFileName == null || mdbFileName.equals("")) {
                return false;
            }
        }else if(dbType.equalsIgnoreCase("sqlite")){
            String sqliteFileName = dbProperties.getProperty("SQLITEFILENAME");
            if (sqliteFileName == null || sqliteFileName.equals("")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a JDBC URL from DBTYPE, HOSTNAME, PORT and DBNAME, matching DBTYPE without regard to
     * case; it throws RuntimeException when a required field is blank or the type is unknown, and
     * startUpload turns that into exit code 1.
     */
    private String getConnectionURL(Properties dbProperties) {
        String dbType = dbProperties.getProperty("DBTYPE");
        String hostName = dbProperties.getProperty("HOSTNAME");
        String port = dbProperties.getProperty("PORT");
        String dbName = dbProperties.getProperty("DBNAME");

        if (!isReqParamPresent(dbType, hostName, port, dbName, dbProperties)) {
            throw new RuntimeException("Required database connection parameter is not present");
        }
        if (dbType.equalsIgnoreCase("mysql")) {
            return "jdbc:mysql://" + hostName + ":" + port + "/" + dbName + "?useUnicode=true&characterEncoding=UTF-8";
        } else {
            if (dbType.equalsIgnoreCase("sqlserver") || dbType.equalsIgnoreCase("sql server") || dbType.equalsIgnoreCase("mssql")) {
                String instanceName = "";
                // A host such as "dbhost\SQLEXPRESS" is split at the backslash into host "dbhost"
                // and ";instance=SQLEXPRESS" appended after the database name, the form the jTDS
                // URL takes for named instances.
                if(hostName.indexOf("\\") > -1){
                    String[] sqlServerHost = hostName.split("\\\\");
                    hostName = sqlServerHost[0];
                    instanceName = ";instance="+sqlServerHost[1];
                }
                return "jdbc:jtds:sqlserver://" + hostName + ":" + port + "/" + dbName + instanceName;
            } else {
                if (dbType.equalsIgnoreCase("sybase")) {
                    return "jdbc:jtds:sybase://" + hostName + ":" + port + "/" + dbName;
                } else {
                    if (dbType.equalsIgnoreCase("oracle")) {
                        return "jdbc:oracle:thin:@//" + hostName + ":" + port + "/" + dbName;
                    } else {
                        if (dbType.equalsIgnoreCase("postgresql")) {
                            return "jdbc:postgresql://" + hostName + ":" + port + "/" + dbName;
                        } else {
                            if (dbType.equalsIgnoreCase("db2")) {
                                return "jdbc:db2://" + hostName + ":" + port + "/" + dbName;
                            } else {
                                if (dbType.equalsIgnoreCase("DB2AS400")) {
                                    return "jdbc:as400://" + hostName + "/" + dbName;
                                } else {
                                    if (dbType.equalsIgnoreCase("firebird")) {
                                        String firebirdFilename = dbProperties.getProperty("FIREBIRDFILENAME");
                                        return "jdbc:firebirdsql://" + hostName + ":" + port + "/" + firebirdFilename;
                                    } else {
                                        if (dbType.equalsIgnoreCase("msaccess")) {
                                            String mdbFileName = dbProperties.getProperty("MDBFILENAME");
                                            return "jdbc:ucanaccess://" + mdbFileName;
                                        } else if (dbType.equalsIgnoreCase("sqlite")) {
                                            String sqliteFileName = dbProperties.getProperty("SQLITEFILENAME");
                                            return "jdbc:sqlite:" + sqliteFileName; 
                                        } else if (dbType.equalsIgnoreCase("sqlazure")) {
                                            return "jdbc:jtds:sqlserver://" + hostName + ".database.windows.net:1433/" + dbName + ";ssl=require";
                                        }else {
                                            throw new RuntimeException("Required database connection parameter is not present");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Properties.setProperty throws NullPointerException on a null value, so each of these JVM
     * properties, including TESTRUN and TEMP_DIR, must be set with -D or this method fails.
     */
    public Properties getSystemProperties() {
        Properties sysProperties = new Properties();
        sysProperties.setProperty("CONN_PARAMS_FILE", System.getProperty("CONN_PARAMS_FILE"));
        sysProperties.setProperty("IMPORT_OPTIONS_FILE", System.getProperty("IMPORT_OPTIONS_FILE"));
        sysProperties.setProperty("CONFFILE", System.getProperty("CONFFILE"));
        sysProperties.setProperty("TEMP_DIR", System.getProperty("TEMP_DIR"));
        sysProperties.setProperty("TESTRUN", System.getProperty("TESTRUN"));
        sysProperties.setProperty("os.name", System.getProperty("os.name"));
        sysProperties.setProperty("os.version", System.getProperty("os.version"));
        sysProperties.setProperty("os.arch", System.getProperty("os.arch"));
        sysProperties.setProperty("java.version", System.getProperty("java.version"));
        sysProperties.setProperty("user.dir", System.getProperty("user.dir"));
        // LOAD_JAR defaults to true; only the exact text "true" in any case keeps it on, any other
        // value skips adding lib jars.
        boolean loadJar = Boolean.valueOf(System.getProperty("LOAD_JAR", "true"));
        if (loadJar) {
            loadJARsToClasspath(sysProperties);
        }

        return sysProperties;
    }

    /**
     * Returns the file's properties with values trimmed, or null after setting both error flags
     * and logging when the file cannot be read or parsed; callers must check for null.
     */
    public Properties getPropertiesFromFile(String fileName) {
        Properties properties = new Properties();
        InputStream is = null;
        Scanner scanner = null;
        try {
            is = new FileInputStream(fileName);
            scanner = new Scanner(is);

            StringBuilder sb = new StringBuilder();
            while (scanner.hasNextLine()) {
                String nextLine = scanner.nextLine();
                // Properties.load treats a backslash as an escape, so every backslash is first
                // collapsed from a doubled pair and then doubled: both C:\dir and C:\\dir in the
                // file load as C:\dir. A trailing backslash therefore no longer joins lines.
                String temp = nextLine.replaceAll("\\\\\\\\", "\\\\");
                sb.append(temp.replaceAll("\\\\", "\\\\\\\\"));
                sb.append("\n");
            }
            // The rewritten text is loaded from a StringReader, so the file itself is read only
            // once, through the Scanner above.
            properties.load(new StringReader(sb.toString()));
            properties = trimProperties(properties);
            return properties;
        } catch (Exception ex) {
            errorOccurred = true;
            abortOnError = true;
            String suggestion = "Error occurred while reading the " + fileName + " file.";
            System.out.println(suggestion);
            logException(ex, suggestion, -1);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * Trims values only; keys come back from Properties.load already stripped of leading blanks.
     */
    private Properties trimProperties(Properties properties) {

        Enumeration e = properties.propertyNames();

        while (e.hasMoreElements()) {
            String key = e.nextElement().toString();
            properties.setProperty(key, properties.getProperty(key).trim());
        }

        return properties;
    }

    /**
     * Fills USER_EMAIL_ADDRESS, AUTHTOKEN or PASSWORD and DBOWNER_EMAIL_ADDRESS from args over
     * what the config file gave, exits with status 1 when no user email or no token and no
     * password is left, and finally creates rebrand.
     */
    public void getCommandLineArgs(String[] args, Properties commonProperties) throws Exception {
        // With no arguments every value must already be in commonProperties from the config file.
        if (args.length == 0) {
            authType = CONFFILE;
        } else {
            if (args.length > 0) {
                commonProperties.put("USER_EMAIL_ADDRESS", args[0]);
                // Form: email -A token [-D owner]; the token is used as is and no login happens
                // later.
                if (args.length >= 3 && args[1].equals("-A")) {
                    authType = CMDLINE;
                    commonProperties.put("AUTHTOKEN", args[2]);
                } else {
                    // Forms: email password, or email password -D owner. Any token from the config
                    // file is blanked so establishConnectionToServer sees none and logs in with
                    // the password.
                    if (args.length == 2 || (args.length == 4 && args[2].equals("-D"))) {
                        authType = AUTHTOKEN;
                        commonProperties.put("PASSWORD", args[1]);
                        String authToken = commonProperties.getProperty("AUTHTOKEN");
                        if (authToken != null) {
                            commonProperties.put("AUTHTOKEN", "");
                        }
                    }
                }

                // The owner is the value after -D: for "email -A token -D owner" args[3] is "-D"
                // and five arguments give args[4]; for "email password -D owner" args[2] is "-D"
                // and four arguments give args[3].
                if (args.length >= 4 && (args[3].equals("-D") || args[2].equals("-D"))) {
                    commonProperties.put("DBOWNER_EMAIL_ADDRESS", args.length == 5 ? args[4] : args[3]);
                }
            }
        }
        // Passes when the email is non-blank and either AUTHTOKEN or PASSWORD is non-blank; for
        // example an email with only a blank token and no password exits.
        if (commonProperties == null || commonProperties.get("USER_EMAIL_ADDRESS") == null
                || commonProperties.getProperty("USER_EMAIL_ADDRESS").trim().equalsIgnoreCase("")
                || ((commonProperties.get("AUTHTOKEN") == null
                || ((String) commonProperties.get("AUTHTOKEN")).trim().equalsIgnoreCase(""))
                && (commonProperties.get("PASSWORD") == null
                || ((String) commonProperties.get("PASSWORD")).trim().equalsIgnoreCase("")))) {
            errorOccurred = true;
            abortOnError = true;

            String errorMessage = "Pass the necassary informations in command line or place in upload config file.";
            System.out.println(errorMessage);
            ZohoReportUploadDataFromDB.LOGGER.log(Level.INFO, errorMessage);
            quitAbnormally();
        }
        // Must be last: rebrand reads the now complete commonProperties, and quitAbnormally above
        // ends the process before rebrand would be needed.
        rebrand = new Rebrand(commonProperties);
    }

    /**
     * Lowercases dbType, so "MySQL" finds the "mysql" entry; an unknown type returns null, and
     * Class.forName(null) in startUpload then fails and exits.
     */
    private String getDriverClass(String dbType) {
        return DRIVER_CLASS.getProperty(dbType.toLowerCase());
    }

    /**
     * Adds every file in user.dir/lib to the system class loader through the protected addURL
     * method, so JDBC drivers placed there can be loaded by name.
     */
    private void loadJARsToClasspath(Properties sysProperties) {
        String directory = sysProperties.getProperty("user.dir") + File.separator;
        // listFiles returns null when lib is missing, and the loop then throws
        // NullPointerException, which the catch only logs.
        File[] jars = new File(directory + "lib").listFiles();

        try {
            // The cast throws ClassCastException on JVMs whose system loader is not a
            // URLClassLoader; that is caught and logged, and the run continues without the jars.
            URLClassLoader loader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
            //add stuff to classpath
            for (int i = 0; i < jars.length; i++) {
                URL url = jars[i].toURI().toURL();
                method.invoke(loader, url);
            }
        } catch (Exception ex) {
            String suggestion = "\nError occurred in loading jar files.";
            logException(ex, suggestion, -1);
        }
    }

    /**
     * Runs the whole upload and returns null in every case. Failures are reported through the
     * static flags, logs and exit codes instead.
     */
    public String startUpload(Properties sysProperties, Properties commonProperties, Properties dbProperties) throws Exception {
        String userDir = sysProperties.getProperty("user.dir");
        String commonParamsFile = sysProperties.getProperty("CONFFILE");
        String dbConnectionParamsFile = sysProperties.getProperty("CONN_PARAMS_FILE");
        String xmlFileName = sysProperties.getProperty("user.dir") + File.separator + sysProperties.getProperty("IMPORT_OPTIONS_FILE");

        // A missing or non-numeric ON_ERROR parses as 0, so stopping on the first error is the
        // default; any other number leaves abortOnError as it was.
        int on_error = getAsInteger(commonProperties.getProperty("ON_ERROR"));
        if (on_error == 0) {
            abortOnError = true;
        }
        // Must come before parseXML, which copies linesToSend into queries without a batchsize; 0
        // or a non-number keeps 10000.
        int linesToSendConf = getAsInteger(commonProperties.getProperty("LINES_TO_SEND"));
        if (linesToSendConf != 0) {
            AdvancedUploader.linesToSend = linesToSendConf;
        }
        // Passed only to the MongoDB query path; the SQL path does not read it.
        String setEmptyForNull = commonProperties.getProperty("SET_EMPTY_FORNULL");

        // When DRIVERCLASSNAME is given, CONNECTIONURL is used as written, and HOSTNAME, DBNAME,
        // PORT, password decryption and SuggestError.initVar are all skipped.
        String tmpDriverClass = dbProperties.getProperty("DRIVERCLASSNAME");
        String tmpConURL = dbProperties.getProperty("CONNECTIONURL");
        String conURL = null;
        String driverClass = null;
        String hostName = null;
        String dbUsername = null;
        String dbPassword = null;
        String dbName = null;
        String port = null;
        String dbType = null;
        String connectionArguments = null;
        // getInfoFromProperties leaves out password, token and proxy credential keys, so these log
        // lines carry no secrets from those keys.
        ZohoReportUploadDataFromDB.LOGGER.log(Level.INFO, "System Properties\n" + getInfoFromProperties(sysProperties));
        ZohoReportUploadDataFromDB.LOGGER.log(Level.INFO, "Common Properties\n" + getInfoFromProperties(commonProperties));
        ZohoReportUploadDataFromDB.LOGGER.log(Level.INFO, "Database Properties\n" + getInfoFromProperties(dbProperties));

        dbType = dbProperties.getProperty("DBTYPE");
        dbUsername = dbProperties.getProperty("USERNAME");
        dbPassword = dbProperties.getProperty("PASSWORD");
        connectionArguments = dbProperties.getProperty("CONNECTIONARGUMENTS");

        // Needs rebrand, so getCommandLineArgs must already have run; these parameters are copied
        // into every query's upload parameters below.
        HashMap<String, Object> rawCSVParams = getImportParams(commonProperties);

        if (tmpDriverClass == null || tmpDriverClass.equals("")) { //Driver Class Name not present directly
            hostName = dbProperties.getProperty("HOSTNAME");
            dbName = dbProperties.getProperty("DBNAME");
            port = dbProperties.getProperty("PORT");
            driverClass = getDriverClass(dbType);
            // MongoDB builds its own connection from host and port, so no JDBC URL is needed; a
            // bad URL for any other type exits with status 1.
            if (!dbType.equalsIgnoreCase("mongodb")) {
                try {
                    conURL = getConnectionURL(dbProperties);
                } catch (Exception ex) {
                    needToExit = true;
                    String suggestion = "Error!!! \n" + ex.getMessage() + "\nPlease provide necessary database connection parameters in " + userDir + File.separator + dbConnectionParamsFile;
                    logException(ex, suggestion, -1);
                    System.exit(1);
                }
            }

            // Only "true" in any case turns this on; PwdEncryptor.decrypt returns null when it
            // fails, and the connection then gets a null password.
            if ("true".equalsIgnoreCase(commonProperties.getProperty("DB_PASSWORD_ENCRYPTED"))) {
                dbPassword = PwdEncryptor.decrypt(dbPassword);
            }

            // The owner email falls back to the user email, the same rule constructCSVParams and
            // generateRelatedTablesList apply.
            String dbOwnerEmailId = commonProperties.getProperty("DBOWNER_EMAIL_ADDRESS");
            if (dbOwnerEmailId == null || dbOwnerEmailId.equalsIgnoreCase("")) {
                dbOwnerEmailId = commonProperties.getProperty("USER_EMAIL_ADDRESS");
            }
            SuggestError.initVar(dbName, hostName, port, commonParamsFile, dbConnectionParamsFile, xmlFileName, dbOwnerEmailId);
        } else {
            driverClass = tmpDriverClass;
            conURL = tmpConURL;
        }
        SuggestError.dbType = dbType;
        SuggestError.supportMailId = (String) rawCSVParams.get("ZOHO_SUPPORT_MAILID");
        SuggestError.mode = "DBCONSOLE";
        // TESTRUN must be set, or getSystemProperties would already have thrown; only "true" in
        // any case turns test mode on.
        isTestRun = sysProperties.getProperty("TESTRUN").equalsIgnoreCase("true");
        String maxThreads = commonProperties.getProperty("MAX_THREADS");
        // "0" gives 1, "25" gives 10, "abc" gives 1, and a missing setting gives 5.
        noOfThreadsAllowed = maxThreads != null ? getNormalizedValue(maxThreads) : DEF_ALL_THREADS;
        // For example DBTYPE mysql sends "DBMS_mysql" with each query's upload parameters.
        rawCSVParams.put("_IMPORT_SOURCE", "DBMS_" + dbType);
        // Also fills queryIdVsUploadInfoMap and queryIdVsXMLInfo; on a parse error it returns the
        // queries read so far and sets needToExit.
        List<InfoFromXML> queries = parseXML(xmlFileName, dbType);
        // Must run before generateRelatedTablesList; together they make a later query on the same
        // table wait for earlier ones.
        checkForDuplicateTables(queries);
        // establishConnectionToServer always returns true; a failed login ends the run, and other
        // failures inside it are logged and flagged through needToExit.
        if (establishConnectionToServer(commonProperties)) {
            // Needs the client that establishConnectionToServer stored through setRc.
            generateRelatedTablesList(queries, commonProperties);
            // The status thread is started only in the branches that go on to run queries.
            StatusThread statusReport = new StatusThread();
            // Matched in any case, so DBTYPE "MongoDB" also takes this branch.
            if (dbType.equalsIgnoreCase("mongodb")) {
                statusReport.start();
                MongoDB mongo = new MongoDB(sysProperties);
                try {
                    String mechanism = dbProperties.getProperty("MECHANISM");
                    // One database handle is made for all collections; each query below gets a
                    // fresh MongoDB object that reads from it.
                    DB db = mongo.getDB(hostName, port, dbName, dbUsername, dbPassword, mechanism);
                    if (queries.size() > 0) {
                        for (int i = 0; i < queries.size(); i++) {

                            mongo = new MongoDB(sysProperties);
                            InfoFromXML info = queries.get(i);
                            DBCollection dbCollection = null;
                            try {
                                dbCollection = mongo.getCollection(db, info.getCollectionName());
                            } catch (Exception ex) {
                                String suggestion = "\nError occurred in establishing the connection to your local database.";
                                logException(ex, suggestion, ERROR_ON_DB);
                                throw ex;
                            }
                            try {
                                // Any failure from here on is rethrown, so one bad collection or
                                // query ends the loop and no later MongoDB query runs, whatever
                                // ON_ERROR says.
                                mongo.executeQuery(info, dbCollection, setEmptyForNull);
                            } catch (Exception ex) {
                                setWriteStatus(info.getId(), ERROR);
                                setUploadStatus(info.getId(), STOPPED);
                                String suggestion = "\nError in executing your query. Please check the query information.\n" + getInfoFromXMLAsString(info);
                                logException(ex, suggestion, -1);
                                throw ex;
                            }

                            // Each query gets its own copy of the shared parameters so per-query
                            // values such as matching columns do not leak into the next query.
                            HashMap<String, Object> csvParams = new HashMap<String, Object>();
                            csvParams.putAll(rawCSVParams);
                            constructCSVParams(csvParams, info, commonProperties);
                            // No column-type flag is passed here, so a configured date format is
                            // used when present and no fixed date format is forced.
                            Uploader up = new MongoDBUploader(mongo, csvParams, commonProperties);
                            WriterThread writer = new WriterThread(up);
                            writer.start();
                            if (!isTestRun) {
                                ImportThread importer = new ImportThread(up);
                                importer.start();
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Catches the rethrown failures above; the finally block still waits for
                    // writers already started.
                    needToExit = true;
                    logException(ex, null, ERROR_ON_DB);
                } finally {
                    // Unlike the SQL branch, this wait does not stop when an error has occurred;
                    // it lasts until every query's write status is COMPLETED, STOPPED or ERROR.
                    while (isWritingProcessOnProgress()) {
                        Thread.sleep(2000);
                    }
                    mongo.closeMongoClientObj();
                }
            } else {

                // Reassigned for each query; the finally block closes the ones held when the loop
                // ends.
                Connection con = null;
                Statement st = null;
                ResultSet rs = null;
                try {
                    // Loading the class registers the driver with DriverManager; the jar must be
                    // in lib or on the classpath, or the run exits with status 1.
                    Class.forName(driverClass);
                } catch (Exception ex) {
                    needToExit = true;
                    String suggestion = "Driver class is missing. Ensure the required jar file for the current database is placed in lib folder.";
                    logException(ex, suggestion, -1);
                    System.exit(1);
                }

                // queries is null only if parseXML failed before creating its list; an earlier
                // logged error with abortOnError also skips every query.
                if ((queries != null) && hasNoErrors()) {
                    statusReport.start();
                    try {
                        for (int i = 0; i < queries.size(); i++) {
                            InfoFromXML info = queries.get(i);
                            try {
                                Properties conInfo = null;
                                // When CONNECTIONARGUMENTS is set, the connection gets only those
                                // pairs, so a user name and password must be given inside them
                                // because USERNAME and PASSWORD are not added.
                                if (connectionArguments != null && !connectionArguments.isEmpty()) {
                                    conInfo = new Properties();
                                    // CONNECTIONARGUMENTS holds key:value pairs joined by ##, e.g.
                                    // "ssl:true##loginTimeout:30". Each pair is split at its
                                    // first colon, so the value keeps any further colons. A pair
                                    // without a colon throws and ends the run through the
                                    // connection error path below.
                                    String connArgArr[] = connectionArguments.split("##");
                                    String connArgKeyVal[];
                                    for (String connArgItr : connArgArr) {
                                        connArgKeyVal = connArgItr.split(":", 2);
                                        conInfo.put(connArgKeyVal[0], connArgKeyVal[1]);
                                    }
                                }
                                // No user name and no arguments means the URL alone must carry any
                                // credentials, as with SQLite or Access files.
                                if ((dbUsername == null || dbUsername.equals("")) && conInfo == null) {
                                    con = DriverManager.getConnection(conURL);
                                } else {
                                    if (conInfo != null) {
                                        con = DriverManager.getConnection(conURL, conInfo);
                                    } else {
                                        con = DriverManager.getConnection(conURL, dbUsername, dbPassword);
                                    }
                                }
                            } catch (Exception ex) {
                                String suggestion = "Error !!!\nException occured while establishing connection to the database server";
                                suggestion = suggestion + "\nPlease provide necessary connection parameters in " + userDir + File.separator + dbConnectionParamsFile + " file correctly.";
                                suggestion = suggestion + "\nError Message - " + ex.getMessage();
                                suggestion = suggestion + "\nKindly check the logs for more details!";
                                logException(ex, suggestion, ERROR_ON_DB);
                                quitAbnormally();
                            }
                            try {
                                // With autocommit off, a forward-only statement and a fetch size,
                                // the PostgreSQL driver fetches 1000 rows at a time through a
                                // cursor rather than loading the whole result into memory.
                                if (dbType.equalsIgnoreCase("postgresql")) {
                                    con.setAutoCommit(false);
                                    st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                                    st.setFetchSize(1000);
                                } else if (dbType.equalsIgnoreCase("mysql")) {
                                    st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                                    st.setFetchSize(Integer.MIN_VALUE);
                                } else {
                                    st = con.createStatement();
                                }
                                // The result set is handed to a writer thread that reads it after
                                // this loop moves on, so it must stay open until writing ends.
                                rs = st.executeQuery(info.getQuery());
                            } catch (Exception ex) {
                                // Marking the query ERROR makes the check below skip it;
                                // logException sets errorOccurred, so with ON_ERROR 0 this also
                                // stops all later queries.
                                setWriteStatus(info.getId(), ERROR);
                                setUploadStatus(info.getId(), STOPPED);
                                String suggestion = "\nError in executing your query. Please check the query information.\n" + getInfoFromXMLAsString(info);
                                logException(ex, suggestion, -1);

                            }
                            // A query that failed to run is skipped. Once an error stops the run
                            // (ON_ERROR 0), no later query starts a writer or importer.
                            if (hasNoErrors() && getWriteStatus(info.getId()) != ERROR) {
                                // Column types are captured here on this thread and passed to the
                                // uploader with the result set.
                                ResultSetMetaData meta = rs.getMetaData();
                                int columnCount = meta.getColumnCount();
                                // Sized columnCount + 1 so index j matches JDBC's 1-based column
                                // numbers; slot 0 is unused.
                                int columnType[] = new int[columnCount + 1];
                                boolean colsHasDateType = false;
                                for (int j = 1; j <= columnCount; j++) {
                                    columnType[j] = meta.getColumnType(j);
                                    // Any DATE or TIMESTAMP column forces the fixed date format in
                                    // constructCSVParams, which takes precedence over a configured
                                    // one.
                                    if (columnType[j] == java.sql.Types.DATE || columnType[j] == java.sql.Types.TIMESTAMP) {
                                        colsHasDateType = true;
                                    }
                                }

                                HashMap<String, Object> csvParams = new HashMap<String, Object>();

                                csvParams.putAll(rawCSVParams);
                                constructCSVParams(csvParams, info, commonProperties, colsHasDateType);

                                // The uploader owns rs from here; WriterThread reads rows from it
                                // and ImportThread sends what it produces.
                                Uploader up = new SqlUploader(info, csvParams, columnCount, columnType, meta, rs, commonProperties);

                                // Writers and importers are started for every query without
                                // waiting; how many run at once is governed inside those threads
                                // by takeThreadSlot.
                                WriterThread writer = new WriterThread(up);
                                writer.start();
                                if (!isTestRun) {
                                    ImportThread importer = new ImportThread(up);
                                    importer.start();
                                }
                            }

                        }
                    } catch (Exception ex) {
                        needToExit = true;
                        logException(ex, null, ERROR_ON_DB);
                    } finally {
                        // Polls every 2 seconds until each query's writing has finished; once
                        // hasNoErrors turns false the wait ends at once and the resources below
                        // are closed.
                        while (isWritingProcessOnProgress() && hasNoErrors()) {
                            Thread.sleep(2000);
                        }
                        // Closing happens only after the wait, since the writer thread may still
                        // be reading this result set.
                        if (rs != null) {
                            rs.close();
                        }
                        if (st != null) {
                            st.close();
                        }
                        if (con != null) {
                            con.close();
                        }
                    }
                }
            }
        }
        // Completion is reported by the status thread and the flags, never through this return
        // value.
        return null;
    }

    /**
     * Returns true while any query has write status NOT_STARTED, WAITING or IN_PROGRESS, since
     * those values are below COMPLETED.
     */
    private boolean isWritingProcessOnProgress() {
        Iterator<Map.Entry<Integer, UploadInfo>> keys = queryIdVsUploadInfoMap.entrySet().iterator();
        while (keys.hasNext()) {
            Map.Entry<Integer, UploadInfo> entry = keys.next();
            if (entry.getValue().getWriteStatus() < COMPLETED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used by the MongoDB path; the null flag means no column-type information, so a configured
     * date format is used if present.
     */
    private HashMap<String, Object> constructCSVParams(HashMap<String, Object> csvParams, InfoFromXML info, Properties commonProperties) {
        return constructCSVParams(csvParams, info, commonProperties, null);
    }

    /**
     * Adds per-query and fixed upload parameters to csvParams in place and returns the same map;
     * delimiter and quote values from the config are kept, the defaults filled in only when
     * absent.
     */
    private HashMap<String, Object> constructCSVParams(HashMap<String, Object> csvParams, InfoFromXML info, Properties commonProperties, Boolean colsHasDateType) {
        String matchCols = info.getMatchingCols();
        String selCols = info.getSelectCols();
        int skipTop = info.getSkipTop();
        Object customDateFormat = commonProperties.get("ZOHO_DATE_FORMAT");
        if (matchCols != null && !matchCols.equals("")) {
            csvParams.put("ZOHO_MATCHING_COLUMNS", matchCols);
        }
        // Element.getAttribute returns an empty string for a missing attribute, so this key is
        // normally set, possibly to an empty string.
        if (selCols != null) {
            csvParams.put("ZOHO_SELECTED_COLUMNS", selCols);
        }
        // A skiptop of 0 or one that is not a number leaves the key out.
        if (skipTop != 0) {
            csvParams.put("ZOHO_SKIPTOP", skipTop);
        }
        // Always false; getImportParams drops the config's own auto-identify key, so the config
        // cannot turn it on.
        csvParams.put("ZOHO_AUTO_IDENTIFY", "false");
        if (csvParams.get("ZOHO_DELIMITER") == null) {
            csvParams.put("ZOHO_DELIMITER", 0);
        }
        if (csvParams.get("ZOHO_QUOTED") == null) {
            csvParams.put("ZOHO_QUOTED", 2);
        }
        // For example a TIMESTAMP column gives dd/MM/yyyy HH:mm:ss even when the config names
        // another format.
        if (colsHasDateType != null && colsHasDateType) {
            csvParams.put("ZOHO_DATE_FORMAT", "dd/MM/yyyy HH:mm:ss");
        }else if(customDateFormat != null){
            csvParams.put("ZOHO_DATE_FORMAT", customDateFormat.toString());
        }
        // Both email keys get the owner when one is set, otherwise the user; USER_EMAIL_ADDRESS
        // must be present or toString throws, which getCommandLineArgs guarantees.
        String dbOwnerEmail = commonProperties.getProperty("DBOWNER_EMAIL_ADDRESS");
        String zUserEmail = commonProperties.get("USER_EMAIL_ADDRESS").toString();
        if (dbOwnerEmail != null && !dbOwnerEmail.equalsIgnoreCase("")) {
            csvParams.put("USER_EMAIL_ADDRESS", dbOwnerEmail);
            csvParams.put("DBOWNER_EMAIL_ADDRESS", dbOwnerEmail);
        }

        if (dbOwnerEmail == null || dbOwnerEmail.equalsIgnoreCase("")) {
            csvParams.put("USER_EMAIL_ADDRESS", zUserEmail);
            csvParams.put("DBOWNER_EMAIL_ADDRESS", zUserEmail);
        }
        csvParams.put("ZOHO_UPLOADTOOL", "true");
        return csvParams;
    }

    private int getAsInteger(String input) {
        return getAsInteger(input, 0);
    }

    /**
     * Any parse failure, including null, blanks or text such as " 5" with a space, yields
     * defaultValue.
     */
    private int getAsInteger(String input, int defaultValue) {
        try {
            return Integer.parseInt(input);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Clamps a thread count into MIN_ALL_THREADS..MAX_ALL_THREADS; a non-numeric value parses as 0
     * and becomes 1.
     */
    private int getNormalizedValue(String input) {
        int val = getAsInteger(input);
        return val <= 0 ? MIN_ALL_THREADS : val > MAX_ALL_THREADS ? MAX_ALL_THREADS : val;
    }

    /**
     * Copies every config entry whose key starts with the upper-cased product name into a new map,
     * renaming keys through rebrand.keyReplaceToZoho; on failure it logs and returns null.
     */
    private HashMap<String, Object> getImportParams(Properties commonProperties) {
        try {
            HashMap<String, Object> csvParams = new HashMap<String, Object>();

            String prodName = rebrand.prodName.toUpperCase();
            Iterator ite = commonProperties.entrySet().iterator();
            Map.Entry en;
            while (ite.hasNext()) {
                en = (Map.Entry) ite.next();
                // Keys are cast to String, so a non-String key would throw; the auto-identify key
                // is skipped because constructCSVParams always sets it itself.
                if(((String) en.getKey()).startsWith(prodName) && !((String) en.getKey()).equals(prodName + "_AUTO_IDENTIFY")) {
                    csvParams.put(rebrand.keyReplaceToZoho((String) en.getKey()), en.getValue());
                }
            }
            return csvParams;
        } catch (Exception ex) {
            String suggestion = "Error occurred while sending the import parameters to the Reports Server.";
            logException(ex, suggestion, -1);
        }
        return null;
    }

    /**
     * Builds one entry per Query element, with ids 1, 2, 3 in document order, and registers each
     * in the two static maps; on failure it sets needToExit and returns the entries built so far.
     */
    private List<InfoFromXML> parseXML(String fileName, String dbType) throws SAXException, IOException, ParserConfigurationException {

        List<InfoFromXML> queries = null;
        try {
            queries = new ArrayList<InfoFromXML>();
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(new DummyEntityResolver());
            Document doc = builder.parse(fileName);
            doc.getDocumentElement().normalize();
            // getElementsByTagName searches the whole document, so Query elements count wherever
            // they are nested.
            NodeList nl = doc.getElementsByTagName("Query");
            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);
                InfoFromXML entry = new InfoFromXML();
                // For SQL the element's whole text is the query; for MongoDB the query comes from
                // the Find child read in getInfo.
                if (!dbType.equalsIgnoreCase("mongodb")) {
                    entry.setQuery(node.getTextContent());
                }
                /* 
                 * Target workspace and table names
                 */
                Element element = (Element) node;
                // Ids start at 1 and follow document order; dependency lists and the status maps
                // all use these ids.
                entry.setId(i + 1);
                String dbNameFromXML = element.getAttribute("workspacename");
                // The workspace name comes from workspacename, then the second workspace
                // attribute, then dbname, taking the first that is not empty.
                dbNameFromXML = (dbNameFromXML != null && !dbNameFromXML.equalsIgnoreCase("")) ? dbNameFromXML : element.getAttribute("zohoreports_workspacename");
                if(dbNameFromXML == null || dbNameFromXML.isEmpty()) {
                    dbNameFromXML = element.getAttribute("dbname");
                }
                String tableNameFromXML = element.getAttribute("tablename");
                entry.setDbName(dbNameFromXML);
                // Likewise the table name falls back to the second table attribute when tablename
                // is empty.
                entry.setTableName((tableNameFromXML != null && !tableNameFromXML.equalsIgnoreCase("")) ? tableNameFromXML : element.getAttribute("zohoreports_tablename"));

                /* Import options from database_sql_queries.xml */
                entry.setImportType(element.getAttribute("importtype"));
                entry.setMatchingCols(element.getAttribute("matchingcols"));
                entry.setSelectCols(element.getAttribute("selectcols"));
                entry.setSkipTop(getAsInteger(element.getAttribute("skiptop")));
                // A batchsize of 0 or not a number falls back to linesToSend, so LINES_TO_SEND
                // must already be applied.
                int bSize = getAsInteger(element.getAttribute("batchsize"));
                if (bSize != 0) {
                    entry.setBatchSize(bSize);
                } else {
                    entry.setBatchSize(AdvancedUploader.linesToSend);
                }
                // Without a positive queuesize the entry keeps its own default, which is not set
                // here.
                int qSize = getAsInteger(element.getAttribute("queuesize"));
                if (qSize != 0) {
                    entry.setQueueSize(qSize);
                }
                String batchImport = element.getAttribute("batchimport");
                if (batchImport.length() != 0) {
                    entry.setBatchImport(batchImport);
                }

                /* For MongoDB */
                if (dbType.equalsIgnoreCase("mongodb")) {
                    getInfo(element, entry);
                }
                // The status record is registered before any thread starts, so the status
                // accessors can find every id.
                queries.add(entry);
                UploadInfo stat = new UploadInfo();
                stat.setQueryId(entry.getId());
                stat.setDbName(entry.getDbName());
                stat.setTableName(entry.getTableName());
                queryIdVsUploadInfoMap.put(entry.getId(), stat);
                queryIdVsXMLInfo.put(entry.getId(), entry);
            }
        } catch (Exception ex) {
            String suggestion = "Error occured while reading the database_sql_queries.xml file.";
            needToExit = true;
            logException(ex, suggestion, ERROR_ON_PARSE_XML);
        }
        return queries;
    }

    /**
     * Reads MongoDB-only settings into info; any missing required piece is logged and sets
     * needToExit instead of throwing.
     */
    private void getInfo(Element element, InfoFromXML info) {
        try {
            // Boolean.valueOf is true only for "true" in any case, so a missing attribute means
            // false.
            Boolean extractDateFromObjectId = Boolean.valueOf(element.getAttribute("extractdatefromobjectid"));
            info.setExtractDateFromObjectId(extractDateFromObjectId);

            String extractedDateColumnName = element.getAttribute("extracteddatecolumnname");
            if (extractDateFromObjectId && (extractedDateColumnName == null || extractedDateColumnName.equals(""))) {
                throw new RuntimeException("Please provide the Extracted date column name in the database_sql_queries.xml file");
            }
            info.setExtractedDateColumnName(extractedDateColumnName);

            // A missing CollectionName element makes item(0) null and throws NullPointerException,
            // which is caught below and reported like an empty name.
            String collectionName = element.getElementsByTagName("CollectionName").item(0).getFirstChild().getNodeValue().trim();
            if (collectionName.equals("")) {
                throw new RuntimeException("Please provide the Collection name in the database_sql_queries.xml file");
            }
            info.setCollectionName(collectionName);

            // FieldNames, FieldAliasMapping and Find are optional; only the first of each is read
            // and its text trimmed.
            NodeList fieldsNodeList = element.getElementsByTagName("FieldNames");
            if (fieldsNodeList.getLength() != 0) {
                Node fieldNode = fieldsNodeList.item(0).getFirstChild();
                if (fieldNode != null) {
                    info.setFields(fieldNode.getNodeValue().trim());
                }
            }
            NodeList aliasNodeList = element.getElementsByTagName("FieldAliasMapping");
            if (aliasNodeList.getLength() != 0) {
                Node aliasNode = aliasNodeList.item(0).getFirstChild();
                if (aliasNode != null) {
                    info.setAlias(aliasNode.getNodeValue().trim());
                }
            }

            NodeList findNodeList = element.getElementsByTagName("Find");
            if (findNodeList.getLength() != 0) {
                Node findNode = findNodeList.item(0).getFirstChild();
                if (findNode != null) {
                    info.setQuery(findNode.getNodeValue().trim());
                }
            }
        } catch (Exception ex) {
            String suggestion = "Please provide the necassary information in database_sql_queries.xml file.";
            needToExit = true;
            logException(ex, suggestion, ERROR_ON_PARSE_XML);
        }
    }

    /**
     * Creates the report server client, logs in with the password when needed, registers a
     * shutdown hook and stores the client with setRc; it returns true in every path that does not
     * exit.
     */
    private boolean establishConnectionToServer(Properties commonProperties) throws Exception {
        String zUserEmail = commonProperties.getProperty("USER_EMAIL_ADDRESS");
        String zPassword = commonProperties.getProperty("PASSWORD");

        // This local rc shadows the static field until setRc stores it, and the shutdown hook
        // captures this same object.
        final CSVUploader.StandAloneClient rc = new CSVUploader.StandAloneClient(commonProperties);
        rc.isAdvancedTool = true;
        CSVUploader.setConnectionConfig(rc);
        try {
            // Logs in only for the email-and-password form with no token left; for the -A and
            // config-file forms the token is used directly.
            if (authType == AUTHTOKEN && (rc.getAuthToken() == null || rc.getAuthToken().equalsIgnoreCase(""))) {
                try {
                    ZohoReportUploadDataFromDB.logWriter.write("\n" + new Date() + " :: Logging in...");
                    // A login failure exits with status 1, before the shutdown hook below is
                    // registered.
                    rc.create(zUserEmail, zPassword, rebrand.getScopeName());
                    ZohoReportUploadDataFromDB.logWriter.write("\n" + new Date() + " :: Logged in successfully...");
                } catch (Exception ex) {
                    needToExit = true;
                    logException(ex, null, -1);
                    quitAbnormally();
                }
            }
        } catch (Exception ex) {
            needToExit = true;
            String suggestion = "Error occurred in establishing the connection to Reports Server.";
            logException(ex, suggestion, -1);
        }

        // Runs on every exit, including quitNormally, quitAbnormally and the System.exit calls in
        // startUpload, so the log file is flushed and closed.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    ZohoReportUploadDataFromDB.logWriter.flush();
                    ZohoReportUploadDataFromDB.logWriter.close();
                } catch (IOException ex) {
                }
                try {
                    // Only the password-login case calls rc.delete; errors here are logged and the
                    // shutdown goes on.
                    if (authType == AUTHTOKEN) {
                        rc.delete();
                    }
                } catch (Exception ex) {
                    logException(ex, null, -1);
                }
            }
        });
        // Must happen before generateRelatedTablesList, which reads the client through getRc.
        setRc(rc);
        return true;
    }

    public static CSVUploader.StandAloneClient getRc() {
        return rc;
    }

    public static void setRc(CSVUploader.StandAloneClient rc) {
        AdvancedUploader.rc = rc;
    }

    /**
     * Counts one more thread in running when fewer than noOfThreadsAllowed run; the check and the
     * count are one step, so threads that look at once cannot both take the last slot.
     */
    public static boolean takeThreadSlot(AtomicInteger running) {
        // If another thread changes the count between get and compareAndSet, the call returns
        // false with the count unchanged and the caller gets no slot on that try; for example
        // count 4 with a limit of 5 becomes 5 and returns true.
        int count = running.get();
        return count < noOfThreadsAllowed && running.compareAndSet(count, count + 1);
    }

    /**
     * The status accessors need a query id registered by parseXML; an unknown id throws
     * NullPointerException.
     */
    public static void setWriteStatus(int queryId, int status) {
        queryIdVsUploadInfoMap.get(queryId).setWriteStatus(status);
    }

    public static int getWriteStatus(int queryId) {
        return queryIdVsUploadInfoMap.get(queryId).getWriteStatus();
    }

    public static void setUploadStatus(int queryId, int status) {
        queryIdVsUploadInfoMap.get(queryId).setUploadStatus(status);
    }

    public static int getUploadStatus(int queryId) {
        return queryIdVsUploadInfoMap.get(queryId).getUploadStatus();
    }

    public static UploadInfo getLogInfo(int queryId) {
        return queryIdVsUploadInfoMap.get(queryId);
    }

    /**
     * Builds "key :: value" lines for logging; iteration follows the hash table, so the order is
     * not the file's order.
     */
    public String getInfoFromProperties(Properties properties) {
        Set<Object> keys = properties.keySet();
        Iterator<Object> it = keys.iterator();
        String props = "";
        while (it.hasNext()) {
            String key = (String) it.next();
            // Compared without case, so the database PASSWORD and the report server PASSWORD are
            // both left out.
            if (!key.equalsIgnoreCase("PROXYUSERNAME") && !key.equalsIgnoreCase("PROXYPASSWORD")
                    && !key.equalsIgnoreCase("AUTHTOKEN") && !key.equalsIgnoreCase("PASSWORD")) {
                props += key + " :: " + properties.getProperty(key) + "\n";
            }
        }
        return props;
    }

    /**
     * Returns a newline followed by 40 dashes.
     */
    public static String getLine() {
        String line = "\n";
        for (int i = 0; i < 40; i++) {
            line += "-";
        }
        return line;
    }

    /**
     * Links queries that write to the same workspace and table: each repeat depends on the most
     * recent earlier one, so queries 1, 3 and 5 on one table give 3 depending on 1 and 5 depending
     * on 3.
     */
    private void checkForDuplicateTables(List<InfoFromXML> queries) {
        Map<String, Integer> uniqueTables = new HashMap<>();
        String tableName;
        for (int i = 0; i < queries.size(); i++) {
            InfoFromXML info = queries.get(i);
            // Workspace and table are joined with "_" to form one key; generateRelatedTablesList
            // builds its keys the same way so the two can be compared.
            tableName = info.getDbName() + "_" + info.getTableName();
            if (!uniqueTables.isEmpty() && uniqueTables.containsKey(tableName)) {
                info.getDependentQueries().add(uniqueTables.get(tableName));
                uniqueTables.put(tableName, info.getId());
            } else {
                uniqueTables.put(tableName, info.getId());
            }
        }
    }

    /**
     * Asks the server, per workspace, which tables are related to the ones being loaded, and makes
     * every later query depend on each earlier query whose table lists it as related or is the
     * same table. Any failure exits with status 1.
     */
    private void generateRelatedTablesList(List<InfoFromXML> queries, Properties commonProperties) {
        try {
            Map<String, Set<String>> xmlRequestMap = new HashMap<>();

            // Groups table names by workspace so the server is asked once per workspace; the set
            // drops repeated table names.
            for (int i = 0; i < queries.size(); i++) {
                InfoFromXML info = queries.get(i);
                Set<String> list = xmlRequestMap.get(info.getDbName());
                if (list == null) {
                    list = new HashSet<>();
                    xmlRequestMap.put(info.getDbName(), list);
                }
                list.add(info.getTableName());
            }
            Map<String, Set<String>> relTablesMap = new HashMap<String, Set<String>>();
            Iterator<Map.Entry<String, Set<String>>> it = xmlRequestMap.entrySet().iterator();
            String dbOwnerEmailId = commonProperties.getProperty("DBOWNER_EMAIL_ADDRESS");
            if (dbOwnerEmailId == null || "".equals(dbOwnerEmailId)) {
                dbOwnerEmailId = commonProperties.getProperty("USER_EMAIL_ADDRESS");
            }
            // Counting to size while calling next visits each entry once, the same as iterating
            // the entry set.
            for (int i = 0; i < xmlRequestMap.size(); i++) {
                Map.Entry<String, Set<String>> entry = it.next();
                String dbName = entry.getKey();
                // The workspace URI is built with the owner email when one is set, so tables in a
                // workspace owned by someone else are found.
                String dbURI = getRc().getURI(dbOwnerEmailId, dbName);
                Set<String> tableNamesSet = entry.getValue();
                String[] tablesNamesArray = tableNamesSet.toArray(new String[tableNamesSet.size()]);
                // Each reply maps a table to the tables related to it; both sides get the
                // workspace prefix so the keys match those of set1 and set2 below.
                Map<String, Set<String>> responseMap = getRc().getRelatedTablesList(dbURI, tablesNamesArray, null);
                Iterator<Map.Entry<String, Set<String>>> ite = responseMap.entrySet().iterator();
                Map.Entry<String, Set<String>> en;
                for (int j = 0; j < responseMap.size(); j++) {
                    en = ite.next();
                    String key = dbName + "_" + en.getKey();
                    Set<String> childSet = new HashSet<>();
                    for (String child : en.getValue()) {
                        childSet.add(dbName + "_" + child);
                    }
                    relTablesMap.put(key, childSet);
                }
            }
            // Only pairs with i < j are tested and only info2 gains a dependency, so a query never
            // depends on a later one.
            for (int i = 0; i < queries.size() - 1; i++) {
                InfoFromXML info1 = queries.get(i);
                String set1 = info1.getDbName() + "_" + info1.getTableName();
                for (int j = i + 1; j < queries.size(); j++) {
                    InfoFromXML info2 = queries.get(j);
                    String set2 = info2.getDbName() + "_" + info2.getTableName();
                    // The check goes one way: table j must be in table i's related set, not the
                    // reverse.
                    boolean isRelated = isRelated(relTablesMap, set1, set2);
                    boolean isDuplicate = set1.equals(set2);
                    if (isRelated || isDuplicate) {
                        info2.getDependentQueries().add(info1.getId());
                    }
                }
            }
        } catch (ServerException ex) {
            needToExit = true;
            logException(ex, "\nServer Exception :: " + ex.getMessage(), ERROR_ON_UPLOAD);
            quitAbnormally();
        } catch (Exception ex) {
            needToExit = true;
            String suggestion = "\nError Occurred::\n";
            suggestion += ex.getMessage();
            logException(ex, suggestion, -1);
            quitAbnormally();
        }

    }

    /**
     * Returns true only when set2 is in set1's related set; a table with no entry has no
     * relations.
     */
    private boolean isRelated(Map<String, Set<String>> relTablesMap, String set1, String set2) {
        Set<String> relTables = relTablesMap.get(set1);
        if (relTables != null && relTables.contains(set2)) {
            return true;
        }
        return false;
    }

    /**
     * Errors stop the run only when stopping is on: errorOccurred alone, with ON_ERROR set to a
     * non-zero number, keeps this true.
     */
    public static boolean hasNoErrors() {
        if (abortOnError && errorOccurred) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Always sets errorOccurred, even when the caller carries on; with ON_ERROR 0 that stops later
     * SQL queries in startUpload. rebrand must be set. With a suggestion, the console gets the
     * suggestion and the stack trace goes only to the logs; without one, the stack trace is printed
     * to the console.
     */
    public static void logException(Exception ex, String suggestion, int exceptionType) {
        errorOccurred = true;
        StringWriter errorMessage = new StringWriter();
        ex.printStackTrace(new PrintWriter(errorMessage));
        // The stack trace text goes through rebrand.replaceWithProdName before it is printed or
        // logged.
        String stackTrace = "\n" + rebrand.replaceWithProdName(errorMessage.toString());
        // The suggestion is printed without a leading newline but logged with one, keeping log
        // entries apart.
        if (suggestion != null) {
            System.out.println(suggestion);
            suggestion = "\n" + suggestion;
            CSVUploader.ErrorLog.LOGGER.log(Level.SEVERE, suggestion);
            ZohoReportUploadDataFromDB.LOGGER.log(Level.SEVERE, suggestion);
        } else {
            System.out.println(stackTrace);
        }
        // Runs for every failure, with or without a suggestion, and gets exceptionType so the
        // advice can match the step that failed.
        SuggestError.printAndLogSug(ex, rebrand, el, exceptionType);
        CSVUploader.ErrorLog.LOGGER.log(Level.SEVERE, stackTrace);
        ZohoReportUploadDataFromDB.LOGGER.log(Level.SEVERE, stackTrace);
    }

    /**
     * Formats every field of a query for error messages; fields that were never set print as
     * "null".
     */
    public static String getInfoFromXMLAsString(InfoFromXML info) {
        String infoStr = "\n--------------------------\nInfo From XML\n--------------------------\n";
        infoStr += "Query ID :: " + info.getId() + "\n";
        infoStr += "Target Workspace Name :: " + info.getDbName() + "\n";
        infoStr += "Target Table Name :: " + info.getTableName() + "\n";
        infoStr += "Import Type :: " + info.getImportType() + "\n";
        infoStr += "Matching Cols :: " + info.getMatchingCols() + "\n";
        infoStr += "Select Cols :: " + info.getSelectCols() + "\n";
        infoStr += "Skip top :: " + info.getSkipTop() + "\n";
        infoStr += "Batch Size :: " + info.getBatchSize() + "\n";
        infoStr += "BatchImport :: " + info.getBatchImport() + "\n";
        infoStr += "Queue Size :: " + info.getQueueSize() + "\n";
        infoStr += "Query :: " + info.getQuery() + "\n";
        infoStr += "Collection Name :: " + info.getCollectionName() + "\n";
        infoStr += "Field Names :: " + info.getFields() + "\n";
        infoStr += "Field Alias Mapping :: " + info.getAlias() + "\n";
        infoStr += "--------------------------\n";
        return infoStr;
    }

    /**
     * System.exit runs the shutdown hook from establishConnectionToServer, if it was registered,
     * before the JVM ends.
     */
    public static void quitNormally() {
        System.exit(0);
    }

    public static void quitAbnormally() {
        System.exit(1);
    }

    /**
     * Encrypts and decrypts DB_PASSWORD values with AES under a fixed key; encrypt's Base64 output
     * is the form startUpload expects in PASSWORD when DB_PASSWORD_ENCRYPTED is true.
     */
    public static class PwdEncryptor {

        private static final String SECRET_KEY = "REPLACE_WITH_KEY";

        public static String encrypt(String str) {
            try {
                // The key bytes come from String.getBytes with the platform default charset; AES
                // init throws unless they are 16, 24 or 32 bytes long, and that failure ends in a
                // null return.
                SecretKey key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
                Cipher ecipher = Cipher.getInstance("AES");
                ecipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] utf8 = str.getBytes("UTF-8");
                byte[] enc = ecipher.doFinal(utf8);
                // Text goes UTF-8 bytes, then AES, then Base64; decrypt undoes these steps in
                // reverse, so both must keep the same key and transformation.
                return Base64.getEncoder().encodeToString(enc);
            } catch (Exception e) {
                System.out.println("Failed in Encryption");
            }
            return null;
        }

        /**
         * Private, but startUpload in the outer class can still call it; it returns null on any
         * failure after printing a message.
         */
        private static String decrypt(String str) {
            try {
                SecretKey key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
                Cipher dcipher = Cipher.getInstance("AES");
                dcipher.init(Cipher.DECRYPT_MODE, key);
                // The MIME decoder skips line breaks and other characters outside the Base64
                // alphabet, so a value wrapped over lines still decodes.
                byte[] dec = Base64.getMimeDecoder().decode(str);
                byte[] utf8 = dcipher.doFinal(dec);
                return new String(utf8, "UTF-8");
            } catch (Exception e) {
                System.out.println("Failed in Decryption");
            }
            return null;
        }
    }
}
