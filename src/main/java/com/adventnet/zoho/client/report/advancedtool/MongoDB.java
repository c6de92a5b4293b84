/*
 * Connects to MongoDB and prepares a query's results for export. getDB builds a client either from
 * a connection-string URI or from paired comma-separated host and port lists, with optional
 * credentials. getCollection then insists the collection exists. executeQuery parses the find
 * query, settles the field names and opens the cursor held in dbCursor. When no fields are
 * configured, names are found by sampling 100 documents and flattening nested keys into dotted
 * paths. The object keeps state between calls: the client for closeMongoClientObj, the cursor for
 * endSession, and the query info, field names, output directory and null setting for its getters.
 */
package com.adventnet.zoho.client.report.advancedtool;

import com.adventnet.zoho.client.report.tool.SuggestError;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.util.JSON;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class MongoDB {

    private MongoClient mongoClient;
    private MongoClientURI mongoClientURI;
    private MongoCredential mongoCredential;
    public String connParamFilePath;
    public String impConfFilePath;
    public DBCursor dbCursor;
    /**
     * Set by executeQuery, either from the configured list or by discovery. fieldNamesLength is
     * kept equal to its length.
     */
    private String[] fieldNames = null;
    private int fieldNamesLength = 0;
    private String directory;
    private InfoFromXML info;
    private String setEmptyForNull;
    boolean colsHasDateType = false;
    private HashMap<String, Object> csvParams;

    public boolean isColsHasDateType() {
        return colsHasDateType;
    }

    public void setColsHasDateType(boolean colsHasDateType) {
        this.colsHasDateType = colsHasDateType;
    }

    /**
     * Both paths are resolved against user.dir and appear here only in error messages. With
     * user.dir /opt/tool and CONN_PARAMS_FILE conn.conf, the path is /opt/tool/conn.conf.
     */
    public MongoDB(Properties sysProperties ){
       
        String uploadToolDir = sysProperties.getProperty("user.dir") + File.separator;
        String impConfFile = sysProperties.getProperty("IMPORT_OPTIONS_FILE");
        connParamFilePath = uploadToolDir + sysProperties.getProperty("CONN_PARAMS_FILE");
        impConfFilePath = uploadToolDir + impConfFile;
    }

    /**
     * Returns a handle for the named database and keeps the client in mongoClient for
     * closeMongoClientObj.
     */
    public DB getDB(String hostName, String port, String dbName, String userName, String passwordAsStr, String mechanism) throws Exception{
        DB db = null;
        // A host value containing "replicaSet=" or "ssl=" is taken as a full connection string.
        // Port and dbName are then not required, because the database name comes from the URI.
        boolean useMongoClientURI = (hostName != null) && (hostName.contains("replicaSet=") || hostName.contains("ssl="));
        if(hostName == null || hostName.equals("") || (!useMongoClientURI && (port == null || port.equals("") || dbName == null || dbName.equals("")))){
            throw new RuntimeException("Please provide necessary connection parameters in "+ connParamFilePath);
        }

        // An empty password counts as no password, so with no user name either, no credential is
        // built.
        char[] password = (passwordAsStr != null && !passwordAsStr.isEmpty()) ? passwordAsStr.toCharArray() : null;
        String[] serverAddresses = null, serverPorts = null;
        if(!useMongoClientURI){
            // Hosts and ports pair by position, so "h1,h2" with "27017,27018" gives h1:27017 and
            // h2:27018. Ports are parsed as written, so "27017, 27018" fails on " 27018" and is
            // reported by the catch below.
            serverAddresses = hostName.split(",");
            serverPorts = port.split(",");
            if(serverAddresses.length != serverPorts.length){
                throw new RuntimeException("Please provide hostname and port number correctly");
            }
        }
        try {
            List<MongoCredential> credentialsList = new ArrayList<MongoCredential>();
            if(useMongoClientURI){
               mongoClientURI = new MongoClientURI(hostName);
               mongoClient = new MongoClient(mongoClientURI);
               // The dbName argument is replaced here, so any value passed in is ignored in URI
               // mode.
               dbName = mongoClientURI.getDatabase();
            }else{
                // Several addresses use the list constructor. A single address has no comma, so
                // hostName and port can be used as given.
                if(serverAddresses.length > 1){
                    List<ServerAddress> serverAddressList = new ArrayList<ServerAddress>();
                    for(int i=0;i<serverAddresses.length;i++){
                        serverAddressList.add(new ServerAddress(serverAddresses[i], Integer.parseInt(serverPorts[i])));
                    }
                    mongoCredential = createMongoCredential(dbName, userName, password, mechanism);
                    if(mongoCredential != null){
                    credentialsList.add(mongoCredential);
                    mongoClient = new MongoClient(serverAddressList, credentialsList);
                    }else{
                    mongoClient = new MongoClient(serverAddressList);
                    }
                }else{
                    mongoCredential = createMongoCredential(dbName, userName, password, mechanism);
                    if(mongoCredential != null){
                    credentialsList.add(mongoCredential);
                    mongoClient = new MongoClient(new ServerAddress(hostName, Integer.parseInt(port)), credentialsList);
                    }else{
                    mongoClient = new MongoClient(new ServerAddress(hostName, Integer.parseInt(port)));
                    }
                }
            }			
            // Reads go to the primary when it is available and fall back to a secondary otherwise.
            mongoClient.setReadPreference(ReadPreference.primaryPreferred());
            db = mongoClient.getDB( dbName );
        }catch(Exception e){
            SuggestError.errOnDBCon = true;
			throw new RuntimeException("Please check the hostname and port number is correct in the file '" + connParamFilePath + "'", e);
        }
        return db;
    }

    /**
     * Returns null when neither a user name nor a password is given, which makes getDB build a
     * client without credentials. Mechanism names match case-insensitively.
     */
    private MongoCredential createMongoCredential(String databaseName, String userName, char[] password, String mechanism){
        if((userName != null && !userName.equals("")) || password != null){
            if(mechanism != null && !mechanism.equals("")){
                if(mechanism.equalsIgnoreCase("SCRAM-SHA-1")){
                    return MongoCredential.createScramSha1Credential(userName, databaseName, password);
                }else if(mechanism.equalsIgnoreCase("MONGODB-CR")){
                    return MongoCredential.createMongoCRCredential(userName, databaseName, password);
                }else if(mechanism.equalsIgnoreCase("MONGODB-X509")){
                    // X.509 and GSSAPI use only the user name, so the database and password are
                    // not passed.
                    return MongoCredential.createMongoX509Credential(userName);
                }else if(mechanism.equalsIgnoreCase("GSSAPI")){
                    return MongoCredential.createGSSAPICredential(userName);
                }else if(mechanism.equalsIgnoreCase("PLAIN")){        
                    // With PLAIN and no database given, "$external" is used as the credential
                    // source.
                    if(databaseName == null || databaseName.equals("")){
                        databaseName = "$external";
                    }
                    return MongoCredential.createPlainCredential(userName, databaseName, password);
                }else{
                    // Raised inside getDB's try block, so the caller receives it wrapped in the
                    // host and port message, with this one as its cause.
                    throw new RuntimeException("Please provide a proper mechanism name in the file '" +  connParamFilePath + "'\n");  
                }
            }else{
                // With no mechanism given, createCredential leaves the choice of mechanism to the
                // driver.
                return MongoCredential.createCredential(userName, databaseName, password);
            }
        }
        return null;
    }

    /**
     * Does nothing when getDB never got as far as creating a client.
     */
    public void closeMongoClientObj() throws Exception{
        if(mongoClient != null){
           mongoClient.close();
        }
    }

    /**
     * Existence is checked first because getCollection on its own does not verify that the
     * collection exists.
     */
    public DBCollection getCollection(DB db, String collectionName){
        boolean collectionExist = db.collectionExists(collectionName);
        DBCollection dbCollection = null;
        if (collectionExist) {
            dbCollection = db.getCollection(collectionName);
        } else {
            throw new RuntimeException("Please provide a proper collection name in the file '" + impConfFilePath +"'\n");
        }
        return dbCollection; 
    }

    /**
     * Recurses through documents and lists, extending the dotted path at each level and adding the
     * full path at each leaf. For {a:{b:1,c:[5,6]}} this adds a.b, a.c.0 and a.c.1. An empty
     * document or list adds nothing. The set keeps first-seen order.
     */
    private LinkedHashSet<String> getNestedFields(Object obj, String parent, String current, LinkedHashSet<String> fields) throws Exception{
        if((obj instanceof BasicDBObject) || (obj instanceof BasicDBList)){
            if(current != null)
                parent = parent + '.' + current;
            Set<String> subFields = ((DBObject)obj).keySet();
            Iterator<String> itr = subFields.iterator();
            while(itr.hasNext()){
                current = itr.next();
                fields = getNestedFields(((DBObject)obj).get(current), parent, current, fields);
            }
        }else{ 
            if(current != null){
                String field = parent + '.' + current;
                if(!fields.contains(field))
                    fields.add(field);
            }else{
                fields.add(parent);
            }
        }
        return fields;
    }

    /**
     * Walks every document left in the cursor, so the result is the union of leaf paths in order
     * of first appearance. A top-level scalar x becomes just "x".
     */
    public LinkedHashSet<String> getFieldsFromCursor(DBCursor dbc) throws Exception{
        LinkedHashSet<String> fields = new LinkedHashSet<String>();
        String parent = null;
        while(dbc.hasNext()){
            DBObject dbo = dbc.next();
            Set<String> parentFields = dbo.keySet();
            Iterator<String> itr = parentFields.iterator();
            while(itr.hasNext()){
                parent = itr.next();
                fields = getNestedFields(dbo.get(parent), parent, null, fields);  
            }
        }
        return fields;
    }

    /**
     * Only the first 100 documents are sampled, so a field that first appears later is not
     * included.
     */
    public String[] generateFields(DBCollection dbCollection) throws Exception{
        DBCursor dbc = null;
        LinkedHashSet<String> fields = null;
        try {    
            dbc = dbCollection.find().limit(100);               
            fields = getFieldsFromCursor(dbc);
        } finally {
            if(dbc != null){
                // Closed in the finally block, so the cursor is released even when walking a
                // document throws.
                dbc.close();
            }
        }
        String[] fieldNames = new String[fields.size()];
        Iterator<String> itr = fields.iterator();
        int i= 0;
        while(itr.hasNext()){
            fieldNames[i] = itr.next();
            i++;
        }
        return fieldNames;
    }

    /**
     * Splits each name into its path parts, so "a.c.0" gives {"a","c","0"}. fieldNamesLength must
     * not exceed the array's length.
     */
    public String[][] splitFieldsByDot(String[] fieldNames, int fieldNamesLength) throws Exception{
        String[] dotSplit;
        int dotSplitLength = 0;
        String[][] dotSepFields = new String [fieldNamesLength][];
        for(int i=0; i<fieldNamesLength; i++){
            dotSplit = fieldNames[i].split("\\.");
            dotSplitLength = dotSplit.length;
            dotSepFields[i] = new String[dotSplitLength];
            for(int j=0; j<dotSplitLength; j++){
                dotSepFields[i][j] = dotSplit[j];
            }
        }
        return dotSepFields;
    }

    /**
     * Parses "from:to" pairs separated by commas, trimming each side, so "a.b : AB, x:X" maps a.b
     * to AB and x to X. When a name repeats, the later pair wins.
     */
    public Map<String, String> fieldAliasMap(String fieldAliasMapping) throws Exception{
        String[] commaSepAliasFields = null; 
        Map<String, String> map = new HashMap<String, String>();
        commaSepAliasFields = fieldAliasMapping.split(",");
        int comSepAliasFieldsLen = commaSepAliasFields.length;
        try{ 
            for (int i=0 ; i<comSepAliasFieldsLen ; i++){
                String[] fieldsMap = commaSepAliasFields[i].split(":");
                // An entry with no colon throws ArrayIndexOutOfBoundsException, which is turned
                // into the FieldAliasMapping message. In "a:b:c" only a and b are used.
                map.put(fieldsMap[0].trim(), fieldsMap[1].trim());
            } 
            return map;
        } catch (Exception e){
            throw new RuntimeException("Please provide FieldAliasMapping correctly in " + impConfFilePath );
        }
    }

    public DBObject parseQuery(String findQuery){
        DBObject dbObjectQuery = null;
        try {
            // Text that parses to something other than a document, such as a bare number, fails
            // the cast and gets the same syntax-error message.
            dbObjectQuery=(DBObject)JSON.parse(findQuery);
        }catch (Exception ex){
            throw new RuntimeException("Syntax Error in query:" +findQuery , ex);
        }
        return dbObjectQuery;
    }

    /**
     * Closes the cursor opened by executeQuery, and does nothing if executeQuery never ran.
     */
    public void endSession() {
       if(dbCursor != null){
          dbCursor.close();
       }
    }
    
    /**
     * parseQuery runs first, so a malformed query fails before any sampling of the collection.
     */
    public void executeQuery(InfoFromXML info, DBCollection dbCollection, String setEmptyForNull) throws Exception{
        String findQuery = info.getQuery();
        String fields = info.getFields();
        DBObject dbObjectQuery = parseQuery(findQuery);
        // Configured names are split on commas and trimmed, so " a , b.c" becomes {"a","b.c"}.
        if(fields != null && !fields.equals("")){
            fieldNames=fields.split(",");
            fieldNamesLength=fieldNames.length;
            for  (int i=0; i<fieldNamesLength;i++){
                fieldNames[i] = fieldNames[i].trim();
            }
        }else{
            // With no configured fields, the discovered dotted paths are used and the alias
            // setting is dropped.
            fieldNames = generateFields(dbCollection);
            fieldNamesLength = fieldNames.length;
            info.setAlias(null);
        }
        setInfo(info);
        
        // No projection is passed, so whole documents come back whatever the field list is.
        dbCursor = dbCollection.find(dbObjectQuery); 
       String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
        // Only the path is built here: TEMP_DIR/Query_<id>_<timestamp>/ with a yyyyMMdd_HHmmss
        // stamp. Nothing is created on disk.
        directory = System.getProperty("TEMP_DIR") + File.separator + "Query_" + info.getId() + "_" + timeStamp +File.separator;
        this.setEmptyForNull = setEmptyForNull;
    }
   
    public InfoFromXML getInfo() {
        return info;
    }

    public void setInfo(InfoFromXML info) {
        this.info = info;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public HashMap<String, Object> getCsvParams() {
     return csvParams;
    }

    public void setCsvParams(HashMap<String, Object> csvParams) {
        this.csvParams = csvParams;
    }

    public String getSetEmptyForNull() {
        return setEmptyForNull;
    }

    public void setSetEmptyForNull(String setEmptyForNull) {
        this.setEmptyForNull = setEmptyForNull;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public int getFieldNamesLength() {
        return fieldNamesLength;
    }

    public void setFieldNamesLength(int fieldNamesLength) {
        this.fieldNamesLength = fieldNamesLength;
    }    
    
}
