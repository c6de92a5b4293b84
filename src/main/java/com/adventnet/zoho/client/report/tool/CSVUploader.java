/*
 * Uploads a CSV file into a table on a reporting server in batches of LINES_TO_SEND lines. A
 * static initializer first works out the tool directory and config file path from system
 * properties and loads that file into initProps. main then turns the positional arguments into
 * override properties, and fetchCmdLineArgs settles the authentication mode and checks
 * credentials. upload merges the overrides over the config values, applies connection settings,
 * logs in if needed, imports and logs out. A console run ends by writing Success or Failed to
 * UploadStatus.txt and exiting with 0, with 1 on error, or with 65 when rows had warnings.
 */
package com.adventnet.zoho.client.report.tool;

import com.adventnet.zoho.client.report.ImportResult;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;

import csvtool.com.adventnet.zoho.client.report.tool.Encoder;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.httpclient.HttpClient;
import org.json.JSONObject;

public class CSVUploader {
    static HttpClient client = null;

    /**
     * Every progress message goes through this handler; because it is public and not final, a
     * caller can swap in its own, while the default prints and logs.
     */
    public static StatusHandler statsHandler = new DefaultStatusHandler();

    public static final Logger LOGGER = Logger.getLogger(CSVUploader.class
            .getName());

    /**
     * Only main creates this, and main's error path and showError write through it, so showError
     * needs main to have run first.
     */
    private static ErrorLog el = null;

    public static Rebrand rebrand = null;

    /**
     * Holds the config file as read once by the static block; it stays null if reading failed, and
     * the credential check in fetchCmdLineArgs then rejects the run.
     */
    public static Properties initProps = null;

    /**
     * Set by fetchCmdLineArgs and addOtherParams; only AUTH_API makes upload log in with the
     * password and log out again, and the starting value equals AUTH_A_CMDLINE.
     */
    public static int authOption = 0;

    public static final int AUTH_A_CMDLINE = 0;

    public static final int AUTH_F_FILE = 1;

    public static final int AUTH_API = 2;

    public static String uploadConfFile = null;
    
    public static String uploadToolDir = null;
    
    /**
     * Always the tool directory followed by the CONFFILE property; when CONFFILE is unset, string
     * concatenation makes the file name end in the text null.
     */
    public static String uploadConfFilePath = null;
    
    /**
     * Passed to System.exit by main: 1 after any failure, including a config file that failed to
     * load in the static block, and 65 when the import reported rows with warnings.
     */
    public static int exitStatus = 0;

    static {
        // Must run before the config is loaded, because loadParamsFileAsProps opens
        // uploadConfFilePath.
        configAbsolutePath();

        try {
            initProps = loadParamsFileAsProps();
        } catch (IOException e) {
            // The run is marked failed but startup goes on; with initProps null, main later fails
            // in fetchCmdLineArgs.
            exitStatus = 1;
            e.printStackTrace();
        }

        // Rebrand receives initProps even when it is null.
        rebrand = new Rebrand(initProps);
    }

    public static void main(String[] args) throws Throwable {

        // uploadToolDir already ends with a separator, so the status file sits directly in the
        // tool directory.
        String uploadStatusFile = uploadToolDir + "UploadStatus.txt";
        File statusFile = new File(uploadStatusFile);
        String mode = "CSVCONSOLE";
        Properties params = new Properties();
        try {

            el = new ErrorLog();
            LOGGER.log(Level.INFO,
                    "######## CSV Upload Tool - Console Mode #########\n\n");
            LOGGER.log(
                    Level.INFO,
                    " OS : " + System.getProperty("os.name") + " "
                            + System.getProperty("os.version") + " "
                            + System.getProperty("os.arch"));
            LOGGER.log(Level.INFO,
                    " JVM Version : " + System.getProperty("java.version"));
            // Removing the previous status first means a run that dies before writeStatus leaves
            // no status file behind.
            statusFile.delete();

            // A bare file name is resolved against the bin folder of the tool directory, so
            // data.csv becomes the tool directory plus bin, a separator and data.csv; any name
            // containing a separator is kept as given.
            if (!args[0].contains(File.separator)) {
                args[0] = uploadToolDir + "bin" + File.separator + args[0];
            }

            params.put("FILENAME", args[0]);
            params.put("WORKSPACENAME", args[1]);
            params.put("TABLENAME", args[2]);
            params.put("ZOHO_IMPORT_TYPE", args[3]);
            params.put("_IMPORT_SOURCE", "FILE_CSV");

            // Arguments 0 to 3 are always positional; fetchCmdLineArgs reads from index 4 onward
            // and may throw if the credentials are incomplete.
            fetchCmdLineArgs(args, params);
            ImportResult ir = upload(params, mode);
            if (ir != null) {
                long warningCount = ir.getRowsWithWarningsCount();
                // Warnings do not fail the run: the status file still says Success, but the exit
                // status becomes 65.
                if (warningCount > 0) {
                    el.logError("#################### ERROR OCCURRED WHILE USING CSV Upload Tool - Console Mode ###################\n");
                    el.logError(rebrand
                            .replaceWithProdName("::::: ZOHO ANALYTICS IMPORT PARAMETERS :::::\n\nZoho Analytics Workspace Name :: "
                                    + args[1]
                                    + "\n\nZoho Analytics Table Name :: "
                                    + args[2]
                                    + "\n\nImport Type :: "
                                    + args[3]
                                    + "\n\nUSER_EMAIL_ADDRESS :: "
                                    + params
                                            .get("USER_EMAIL_ADDRESS")
                                    + "\n\nDBOWNER_EMAIL_ADDRESS :: "
                                    + initProps
                                            .get("DBOWNER_EMAIL_ADDRESS")
                                    + "\n\nFilename to be imported :: "
                                    + args[0]
                                    + "\n"));

                    el.logError("Import Error Occurred :: \n" + ir.toString());
                    el.logError("\n============================================================================================================================================");
                    exitStatus = 65;
                }
            }
            writeStatus(statusFile, true);
        } catch (Throwable e) {
            exitStatus = 1;
            el.logError("#################### ERROR OCCURRED WHILE USING CSV Upload Tool - Console Mode ###################\n");
            el.logError(rebrand
                    .replaceWithProdName("::::: ZOHO ANALYTICS IMPORT PARAMETERS :::::\n\nZoho Analytics Workspace Name :: "
                            + args[1]
                            + "\n\nZoho Analytics Table Name :: "
                            + args[2]
                            + "\n\nImport Type :: "
                            + args[3]
                            + "\n\nUSER_EMAIL_ADDRESS :: "
                            + params
                                    .get("USER_EMAIL_ADDRESS")
                            + "\n\nDBOWNER_EMAIL_ADDRESS :: "
                            + (initProps == null ? null : initProps
                                    .get("DBOWNER_EMAIL_ADDRESS"))
                            + "\n\nFilename to be imported :: " + args[0] + "\n"));
            showError(e, args);
            el.logError("\n============================================================================================================================================");
            writeStatus(statusFile, false);
            // The full stack trace also goes to standard output, passed through
            // replaceWithProdName.
            System.out.println(rebrand.replaceWithProdName(getStackTrace(e)));
        }
        // Exiting runs the shutdown hook that upload registered.
        System.exit(exitStatus);
    }

    /**
     * Sets SuggestError.mode and wraps the overrides in a client; isPropsLoaded is set when the
     * static config loaded, so loadParams reuses initProps instead of reading the file again.
     */
    public static ImportResult upload(Properties overridenParams,
            String importMode) throws Exception {

        SuggestError.mode = importMode;
        StandAloneClient rc = new StandAloneClient(overridenParams);
        if (initProps != null) {
            rc.isPropsLoaded = true;
        }
        return upload(rc);
    }

    /**
     * loadParams and setConnectionConfig must run before rc.params is read, because the merge
     * replaces rc.params and overrides win over file values for the same key. Returns whatever
     * importDataInBatches produced.
     */
    public static ImportResult upload(StandAloneClient rc) throws Exception {
        loadParams(rc);
        setConnectionConfig(rc);

        Properties params = rc.params;

        String file = (String) params.get("FILENAME");
        String dbName = (String) params.get("WORKSPACENAME");
        String tableName = (String) params.get("TABLENAME");
        String userEmailId = (String) params
                .get("USER_EMAIL_ADDRESS");
        String password = (String) params.get("PASSWORD");
        String dbOwnerEmailId = (String) params
                .get("DBOWNER_EMAIL_ADDRESS");

        // An empty or missing owner falls back to the login user, so the table URI then points
        // into the user's own workspace.
        if (dbOwnerEmailId == null
                || dbOwnerEmailId.equalsIgnoreCase("")) {
            dbOwnerEmailId = userEmailId;
        }
        String importType = (String) params
                .get("ZOHO_IMPORT_TYPE");
        LOGGER.log(Level.INFO, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n");
        LOGGER.log(Level.INFO, "----- CONNECTION PROPS ------ " + "\n\n");
        LOGGER.log(Level.INFO, "FILENAME :: " + file + "\n");
        LOGGER.log(Level.INFO, "WORKSPACE NAME :: " + dbName + "\n");
        LOGGER.log(Level.INFO, "TABLE NAME :: " + tableName + "\n");
        LOGGER.log(Level.INFO, "IMPORT_TYPE :: " + importType + "\n");
        LOGGER.log(Level.INFO, "USER_EMAIL_ADDRESS :: " + userEmailId + "\n");
        LOGGER.log(Level.INFO, "DBOWNER_EMAIL_ADDRESS :: " + dbOwnerEmailId
                + "\n");

        // This only logs which mechanism applies; whether a login happens is decided by
        // authOption.
        if (password != null && !password.equals("")) {
            LOGGER.log(Level.INFO, "AUTHENTICATION WAY :: PASSWORD\n");
        } else {
            LOGGER.log(Level.INFO, "AUTHENTICATION WAY :: AUTHTOKEN\n");
        }
        LOGGER.log(Level.INFO, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n");

        LOGGER.log(Level.INFO, "----- IMPORT PARAMETERS ------ " + "\n\n");

        // LINES_TO_SEND must be present and numeric after the merge; otherwise Integer.parseInt
        // throws NumberFormatException and the upload stops.
        int linesToSend = Integer.parseInt((String) params
                .get("LINES_TO_SEND"));

        // Keys starting with the upper-cased product name are renamed through keyReplaceToZoho,
        // and keys starting with the default name are copied unchanged. Any other key, such as
        // FILENAME or PASSWORD, stays out of csvParams. If both names are equal, every matching
        // key takes the first branch.
        String prodName = rebrand.prodName.toUpperCase();
        String defProdName = rebrand.defaultProd.toUpperCase();
        HashMap csvParams = new HashMap();
        Iterator ite = params.entrySet().iterator();

        while (ite.hasNext()) {
            Map.Entry en = (Map.Entry) ite.next();
            String key = (String) en.getKey();
            String val = (String) en.getValue();
            if (key.startsWith(prodName)) {
                csvParams.put(rebrand.keyReplaceToZoho(key), val);

                LOGGER.log(Level.INFO, en.getKey() + " :: " + en.getValue()
                        + "\n");
            } else if (key.startsWith(defProdName)) {
                csvParams.put(key, val);
                LOGGER.log(Level.INFO,
                        key.replaceAll(defProdName, prodName) + " :: " + val
                                + "\n");
            }
        }

        // Set after the copy loop, so this value always wins over one from the config.
        csvParams.put("ZOHO_UPLOADTOOL", "true");
        // Read from csvParams after renaming, so a prefixed config key supplies it; the value is
        // null if no such key exists.
        SuggestError.supportMailId = (String) csvParams
                .get("ZOHO_SUPPORT_MAILID");
        SuggestError.initVar(uploadConfFilePath, dbName, dbOwnerEmailId);

        LOGGER.log(Level.INFO, "LINES_TO_SEND :: " + linesToSend + "\n");
        LOGGER.log(Level.INFO, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n");
        // A login happens only for AUTH_API and only when the client has no token yet; otherwise
        // the token given to the constructor is used.
        if (authOption == AUTH_API) {
            if ((rc.getAuthToken() == null)
                    || (rc.getAuthToken()
                            .equalsIgnoreCase(""))) {
                statsHandler.handleStatus("Logging in");
                try {
                    rc.create(userEmailId, password, rebrand.getScopeName());
                } catch (Exception e) {
                    // Marks the failure for SuggestError before rethrowing, so the caller's error
                    // handling can tell it came from login or import.
                    SuggestError.errOnUpload = true;
                    throw e;
                }
                statsHandler.handleStatus("Logged in successfully...");
            }
        }

        // A hook is registered on every call to upload. On JVM exit it calls rc.delete() for
        // AUTH_API, even after the explicit call at the end of this method and also when an
        // exception skipped that call. A delete failure there is only printed.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            public void run() {
                try {
                    if (authOption == AUTH_API) {
                        rc.delete();
                        statsHandler.handleStatus("Successfully logged out");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        System.out.println("Uploading data...");
        LOGGER.log(Level.INFO, new Timestamp(System.currentTimeMillis())
                .toString()
                + " :: ########### Upload process started for table : "
                + tableName + " ##############\n");
        // The URI is built from the owner address, not the login address, so a shared workspace
        // can be targeted with -D.
        String tableURI = rc.getURI(dbOwnerEmailId, dbName, tableName);
        ImportResult ir = null;
        try {
            // linesToSend sets the batch size, and csvParams holds only the prefixed import
            // options collected above.
            ir = rc.importDataInBatches(tableURI, importType, new File(file),
                    csvParams, linesToSend);
        } catch (Exception e) {
            SuggestError.errOnUpload = true;
            throw e;
        }
        if (ir != null) {
            statsHandler.handleStatus("Successfully uploaded" + "(Total Lines: "
                    + ir.getSuccessRowCount() + ", Warning Count: "
                    + ir.getRowsWithWarningsCount() + ")");
        }
        LOGGER.log(Level.INFO, new Timestamp(System.currentTimeMillis())
                .toString()
                + " :: ########### Upload process completed for table : "
                + tableName + " ############\n");
        LOGGER.log(Level.INFO, "===================================================================================\n");
        // This logout is reached only on success; on failure only the shutdown hook logs out.
        if (authOption == AUTH_API) {
            rc.delete();
        }
        return ir;
    }

    /**
     * Overrides in rc.params replace file values with the same key. When isPropsLoaded is true,
     * the shared initProps object itself receives the overrides and becomes rc.params, so they
     * stay in initProps for later calls in the same JVM. Otherwise the file is read again, and any
     * IOException propagates.
     */
    public static void loadParams(StandAloneClient rc) throws IOException {

        Properties params = null;
        if (rc.isPropsLoaded) {
            params = initProps;
        } else {
            params = loadParamsFileAsProps();
        }
        params.putAll(rc.params);
        rc.params = params;
    }

    /*
     * Loads the configuration file as properties with trimmed values
     */

    private static Properties loadParamsFileAsProps() throws IOException {
        Properties params = new Properties();
        // A missing file raises FileNotFoundException, which is an IOException.
        try (InputStream in = new BufferedInputStream(new FileInputStream(
                uploadConfFilePath))) {
            params.load(in);
        }

        // Properties.load keeps trailing spaces in values, so without trimming a line such as
        // USEPROXY=true followed by a space would fail the equalsIgnoreCase checks in
        // setConnectionConfig.
        Iterator it = params.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String entryValue = entry.getValue().toString().trim();
            entry.setValue(entryValue);
        }
        return params;
    }

    /**
     * Scans every position from index 4 and reads a flag's value from the next argument. Unknown
     * tokens, including the email and password positions, are skipped. -A resets authOption, so
     * arguments such as file, db, table, type, me, pwd, -A, tok first get AUTH_API in
     * fetchCmdLineArgs and then end with AUTH_A_CMDLINE and AUTHTOKEN tok.
     */
    private static void addOtherParams(String[] args, Properties params)
            throws Exception {
        for (int i = 4; i < args.length; i++) {
            String option = args[i];
            if (option.equals("-A")) {
                authOption = AUTH_A_CMDLINE;
                params.put("AUTHTOKEN", args[i + 1]);
            } else if (option.equals("-D")) {
                params.put("DBOWNER_EMAIL_ADDRESS", args[i + 1]);
            }else if(option.equals("-OTHERPROPS"))
            {
            	// The argument must be a JSON object. Each key becomes a parameter holding the
            	// JSON value as text, e.g. 0 for {"ZOHO_SKIPTOP":0}.
            	JSONObject otherProps = new JSONObject(args[i+1]);
            	Iterator itr = otherProps.keys();
            	while(itr.hasNext())
            	{
            		String paramName = (String)itr.next();
            		Object paramValue = otherProps.get(paramName);
            		// Every value is stored as its string form, because the other code reads
            		// parameters as Strings.
            		params.put(paramName, paramValue.toString());
            	}
            }
        }
    }

    /**
     * Accepts two shapes. Exactly four arguments, or four plus -OTHERPROPS and its JSON, selects
     * AUTH_F_FILE and takes the email and token from the config file. Any other count above four
     * treats args[4] as the email and args[5] as the password unless it is -A. The final check
     * then requires a loaded config, an email and either a token or a password.
     */
    private static void fetchCmdLineArgs(String[] args, Properties params)
            throws Exception {

        if ((args.length == 4)
                || ((args.length == 6) && (args[4].equals("-OTHERPROPS")))) {
            authOption = AUTH_F_FILE;
            // When the config failed to load, nothing is copied, and the check below throws.
            if (initProps != null) {
                String userLoginId = (String) initProps
                        .get("USER_EMAIL_ADDRESS");

                if (userLoginId != null) {
                    params.put("USER_EMAIL_ADDRESS", userLoginId);
                }

                String authToken = (String) initProps
                        .get("AUTHTOKEN");
                if (authToken != null) {
                    params.put("AUTHTOKEN", authToken);
                }

                // Only the six-argument -OTHERPROPS case gets here, since exactly four arguments
                // leaves nothing else to scan.
                if (args.length > 4) {
                    addOtherParams(args, params);
                }
            }
        } else if (args.length > 4) {
            params.put("USER_EMAIL_ADDRESS", args[4]);
            // With five arguments there is no password and authOption keeps its current value;
            // with -A at index 5, addOtherParams takes the token from index 6.
            if (args.length > 5 && !args[5].equals("-A")) {
                authOption = AUTH_API;
                params.put("PASSWORD", args[5]);
            }
            addOtherParams(args, params);
        }

        // Whitespace-only counts as missing. Either a token or a password is enough, but an email
        // is always required.
        if ((initProps == null)
                || ((params.get("USER_EMAIL_ADDRESS") == null) || (((String) params
                        .get("USER_EMAIL_ADDRESS")).trim()
                        .equalsIgnoreCase("")))
                || (((params.get("AUTHTOKEN") == null) || (((String) params
                        .get("AUTHTOKEN")).trim()
                        .equalsIgnoreCase(""))) && ((params
                        .get("PASSWORD") == null) || (((String) params
                        .get("PASSWORD")).trim()
                        .equalsIgnoreCase(""))))) {
            throw new Exception(
                    "Not found USER_EMAIL_ADDRESS or AUTHTOKEN values,"
                            + "\nEither set the values in the "
                            + uploadConfFilePath
                            + " file "
                            + "(Or) pass them as command line arguments.");
        }
    }

    /**
     * The superclass receives AUTHTOKEN once, from the Properties given to this constructor; in
     * the console path fetchCmdLineArgs has already copied the config file's token into those
     * overrides. Later merges by loadParams change only rc.params.
     */
    public static class StandAloneClient extends ReportClient {
        protected Properties params;
        /**
         * When true, loadParams merges into initProps instead of reading the config file again.
         */
        protected boolean isPropsLoaded = false;
        public boolean isAdvancedTool = false;
        
        public StandAloneClient(Properties params) {
            super(params.getProperty("AUTHTOKEN"));
            this.params = params;
        }

        /**
         * Reports ir.getTotalRowCount through statsHandler unless isAdvancedTool is set.
         */
        protected void logIfNeeded(ImportResult ir) {
            if (!isAdvancedTool) {
                statsHandler.handleStatus("Uploaded " + ir.getTotalRowCount());
            }
        }
    }

    /**
     * Each message is passed through replaceWithProdName, printed to standard output and written
     * to the INFO log.
     */
    public static class DefaultStatusHandler implements StatusHandler {
        public void handleStatus(String message) {
            message = rebrand.replaceWithProdName(message);
            System.out.println(message);

            LOGGER.log(Level.INFO, message + "\n");
        }
    }

    /**
     * USEPROXY takes precedence over USENTLMPROXY. Either proxy needs a non-blank host and an
     * all-digit port, so 8080 passes while an empty port or 8080a throws a RuntimeException that
     * names the config file. Server URLs, timeouts, retry count, domain authorization and
     * parse-error skipping are then applied from rc.params.
     */
    public static void setConnectionConfig(StandAloneClient rc) {
        Properties params = rc.params;
        if ("true".equalsIgnoreCase((String) params
                .get("USEPROXY"))) {
            String proxyHost = (String) params.get("PROXYHOST");
            String proxyPort = (String) params.get("PROXYPORT");
            String proxyPassword = "";
            if ((proxyHost == null)
                    || (proxyHost.trim().equals(""))
                    || proxyPort == null || !proxyPort.matches("\\d+")) {
                LOGGER.log(Level.INFO, "Please check and configure the proxy "
                        + "settings in the file '" + uploadConfFilePath + "'");
                throw new RuntimeException(
                        "Please check and configure the proxy "
                                + "settings in the file '" + uploadConfFilePath
                                + "'");
            }
            try {
                // Only this branch decodes PROXYPASSWORD through Encoder.convertFromBase; the NTLM
                // branch passes the stored value unchanged. Any decoding failure becomes one
                // generic RuntimeException.
                proxyPassword = Encoder.convertFromBase((String) params
                        .get("PROXYPASSWORD"));
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Please check the proxy password");
                throw new RuntimeException("Please check the proxy password");
            }
            rc.setProxy(proxyHost, Integer.parseInt(proxyPort),
                    (String) params.get("PROXYUSERNAME"),
                    proxyPassword, "BOTH");
        } else if ("true".equalsIgnoreCase((String) params
                .get("USENTLMPROXY"))) {
            String proxyUserName = (String) params
                    .get("PROXYUSERNAME");
            String proxyPassword = (String) params
                    .get("PROXYPASSWORD");
            String proxyHost = (String) params.get("PROXYHOST");
            String proxyPort = (String) params.get("PROXYPORT");
            if ((proxyHost == null)
                    || (proxyHost.trim().equals(""))
                    || proxyPort == null || !proxyPort.matches("\\d+")) {
                LOGGER.log(Level.INFO, "Please check and configure the proxy "
                        + "settings in the file '" + uploadConfFilePath + "'");
                throw new RuntimeException(
                        "Please check and configure the proxy "
                                + "settings in the file '" + uploadConfFilePath
                                + "'");
            }
            rc.setNTLMProxy(proxyHost, Integer.parseInt(proxyPort),
                    proxyUserName, proxyPassword, "BOTH");
        }
        String serverURL = (String) params
                .get("REPORT_SERVER_URL");
        if (serverURL != null) {
            // Only one trailing slash is removed, so a URL ending in two slashes keeps one.
            if (serverURL.endsWith("/")) {
                int len = serverURL.length();
                serverURL = serverURL.substring(0, len - 1);
            }
            rc.setReportServerURL(serverURL);
        }
        String loginURL = (String) params.get("IAM_SERVER_URL");
        if (loginURL != null) {
            if (loginURL.endsWith("/")) {
                int len = loginURL.length();
                loginURL = loginURL.substring(0, len - 1);
            }
            rc.setIamServerURL(loginURL);
        }
        String connTimeOut = (String) params
                .get("CONNECTION_TIMEOUT");
        if ((connTimeOut != null)
                && !connTimeOut.equals("")) {
            // A non-numeric CONNECTION_TIMEOUT falls back to 15000; when the key is absent or
            // empty, no timeout is set here at all.
            int timeOut = 15000;
            try {

                timeOut = Integer.parseInt(connTimeOut);
            } catch (Exception e) {
                timeOut = 15000;
            }
            rc.setConnectionTimeOut(timeOut);
        }
        String readTimeOut = (String) params
                .get("READ_TIMEOUT");
        if ((readTimeOut != null)
                && !readTimeOut.equals("")) {
            // A non-numeric READ_TIMEOUT or RETRY_COUNT_ON_FAILURE is ignored without a message,
            // and the client keeps its own setting.
            try {
                rc.setReadTimeout(Integer.parseInt(readTimeOut));
            } catch (Exception e) {
            }
        }

        String retryCount = (String) params
                .get("RETRY_COUNT_ON_FAILURE");
        if ((retryCount != null)
                && !retryCount.equals("")) {
            try {
                rc.setBatchRetryCountOnFailure(Integer.parseInt(retryCount));
            } catch (Exception e) {
            }
        }
        // A missing key defaults to false, and Boolean.parseBoolean accepts only true, in any
        // letter case.
        boolean domainAuthorization = Boolean.parseBoolean(params.getProperty(
                                        "DOMAIN_AUTHORIZATION", "false"));
        if(domainAuthorization) {
        	rc.setDomainAuthorization();
        }

        // Only "true", in any case, enables this.
        Boolean skipParseError = Boolean.valueOf((String) params.get("SKIP_PARSE_ERROR"));
                               
        if(skipParseError)
        {
        	rc.skipParseError();
        }
    }

    /**
     * Writes warnings to rotating files named error plus a generation number under the logs folder
     * of the tool directory. Each file is capped at 50000 bytes, up to 10 files are kept, and new
     * runs append.
     */
    public static class ErrorLog {
        public static final Logger LOGGER = Logger.getLogger(ErrorLog.class
                .getName());
        FileHandler fh = null;
        boolean isFirstTime = true;

        public ErrorLog() {
            try {
                String errLogFilePath = uploadToolDir
                        + File.separator
                        + "logs"
                        + File.separator + "error%g.log";
                fh = new FileHandler(errLogFilePath, 50000,
                        10, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LOGGER.setLevel(Level.INFO);
            // Without the logs directory there is no error log, and the tool goes on without it.
            if (fh != null) {
                LOGGER.addHandler(fh);
                SimpleFormatter sf = new SimpleFormatter();
                fh.setFormatter(sf);
            }
            // Turning off parent handlers keeps these entries out of the console output.
            LOGGER.setUseParentHandlers(false);
        }

        public void logError(String message) {
            LOGGER.log(Level.WARNING, message);
        }

        /**
         * Only the first message per instance is logged; later calls do nothing.
         */
        public void checkAndLogInfo(String message) {
            if (isFirstTime) {
                LOGGER.log(Level.INFO, message);
                isFirstTime = false;
            }
        }

        /**
         * Writes the separator only after checkAndLogInfo(String) has logged something, and it
         * writes it again on every such call.
         */
        public void checkAndLogInfo() {
            if (!isFirstTime) {
                LOGGER.log(Level.INFO,
                        "\n============================================================================================================================================");
            }
        }
    }

    /**
     * A ServerException with code 0 gets a hint to lower LINES_TO_SEND, and code 10001 gets a
     * message naming the table args[2] and the workspace args[1]. Any other error uses getMessage
     * unchanged, which prints as null when absent. The message then goes to statsHandler, both
     * logs and SuggestError, and the full stack trace is added. el must already exist.
     */
    public static void showError(Throwable ex, String[] args) {
        String errorMessage = ex.getMessage();
        if (ex instanceof ServerException) {
            int err_code = ((ServerException) ex).getErrorCode();
            if (err_code == 0) {
                errorMessage = errorMessage
                        + " Please specify a lesser value for "
                        + "LINES_TO_SEND in " + uploadConfFilePath
                        + " and try again";
            } else if (err_code == 10001) {
                errorMessage = "\nSorry, you cannot upload data now into this table (\""
                        + args[2]
                        + "\")."
                        + "\n\n"
                        + errorMessage
                        + ". Please try again after some time or contact the Reporting Workspace "
                        + "(\"" + args[1] + "\") Administrator.";
            }
        }

        statsHandler.handleStatus("Error!!! " + errorMessage);

        LOGGER.log(Level.SEVERE, "Error Occurred !!!\n");

        el.logError("Error Occured !!! \n" + errorMessage + "\n");
        SuggestError.printAndLogSug(ex, rebrand, el);

        LOGGER.log(Level.SEVERE, rebrand.replaceWithProdName(getStackTrace(ex)));
        el.logError(rebrand.replaceWithProdName("More Information :: \n"
                + getStackTrace(ex)));
    }

    /**
     * Overwrites the file with the single word Success or Failed; a failed close is ignored, but
     * write errors reach the caller.
     */
    public static void writeStatus(File statusFile, boolean status)
            throws Exception {
        BufferedWriter bw = null;
        try {
            statusFile.createNewFile();
            FileWriter fw = new FileWriter(statusFile, false);
            bw = new BufferedWriter(fw);
            bw.write(status ? "Success" : "Failed");
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * fileName must include a parent directory, because getParentFile is used directly.
     */
    public static void createDirIfNeeded(String fileName) throws Exception {
        File f = new File(fileName);
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
    }

    /**
     * The 2500-character buffer is only an initial size; longer traces grow it.
     */
    public static String getStackTrace(Throwable th) {
        StringWriter buf = new StringWriter(2500);
        PrintWriter w = new PrintWriter(buf);
        th.printStackTrace(w);
        return buf.getBuffer().toString();
    }

    public interface StatusHandler {
        public void handleStatus(String message);
    }

    /**
     * Both branches leave uploadToolDir ending in a separator, so a TOOLHOME of /opt/tool becomes
     * /opt/tool/, and the config path is that directory plus the CONFFILE name.
     */
    private static void configAbsolutePath() {
    	// Read TOOLHOME from System properties
        uploadToolDir = System
                .getProperty("TOOLHOME");
        
        // If TOOLHOME is not defined, use the value of user.dir
        if (uploadToolDir == null) {
            uploadToolDir = System
                    .getProperty("user.dir")
                    + File.separator;
        } else {
            uploadToolDir = uploadToolDir + File.separator;
        }
        
        uploadConfFile = System
                .getProperty("CONFFILE");
        uploadConfFilePath = uploadToolDir + uploadConfFile;
    }
}
