/*
 * Exports documents from a MongoDB collection to CSV. A caller sets the config file paths with
 * initialize, which are used only in error messages. It then opens a database with getDB, which
 * keeps the client in a static field so closeMongoClientObj can close it later. Next it checks the
 * collection with getCollection and finally calls getQueryAsCSV. Columns come from a
 * comma-separated field list or, when none is given, from dotted key paths gathered from a sample
 * of documents. Each matching document is walked along those paths and every leaf value becomes
 * one cell, under a header row of field names or their aliases.
 */
package com.adventnet.zoho.client.report.tool;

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

import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bson.types.ObjectId;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;

public class ExtractDataFromMongoDB
{
  public static final Logger LOGGER = Logger.getLogger(ExtractDataFromMongoDB.class.getName());
  /**
   * Replaced on every successful getDB call, so only the most recently created client is reachable
   * for closeMongoClientObj.
   */
  private static MongoClient mongoClient = null;
  /**
   * Set only when getDB runs in connection-string mode.
   */
  private static MongoClientURI mongoClientURI = null;

  /**
   * Both paths are only interpolated into exception messages in this class.
   */
  public static String connParamFilePath = null;
  public static String impConfFilePath = null;

  /**
   * Plain concatenation, so uploadToolDir must already end with a separator: "/tool/" plus
   * "conn.conf" gives "/tool/conn.conf".
   */
  public static void initialize(String uploadToolDir,String connParamFile,String impConfFile)
  {
    connParamFilePath = uploadToolDir+connParamFile;
    impConfFilePath = uploadToolDir+impConfFile;
  }

  public static DB getDB(String hostName,String port,String dbName,String userName,String passwordAsStr,String mechanism) throws Exception
  {
    DB db=null;
    // A hostName holding "replicaSet=" or "ssl=" is treated as a full connection string; port and
    // dbName are then ignored and the database name is read from that string.
    boolean useMongoClientURI = (hostName!=null) && (hostName.contains("replicaSet=") || hostName.contains("ssl="));
    // Outside connection-string mode, host, port and database name must all be non-empty, or the
    // else branch reports missing parameters.
    if(hostName!=null && !hostName.equals("") && (useMongoClientURI || (port!=null && !port.equals("") && dbName!=null && !dbName.equals(""))))
    {
      // An empty password becomes null so that createMongoCredential can tell "no password" from a
      // supplied one.
      char[] password = (passwordAsStr!=null && !passwordAsStr.isEmpty()) ? passwordAsStr.toCharArray() : null;
      String[] serverAddresses = null;
      String[] serverPorts = null;
      if(!useMongoClientURI)
      {
        // Hosts and ports are paired by position, so "h1,h2" with "27017,27018" gives two servers;
        // unequal counts are rejected before any connection is attempted.
        serverAddresses = hostName.split(",");
        serverPorts = port.split(",");

        if(serverAddresses.length != serverPorts.length)
        {
          throw new RuntimeException("Please provide hostname and port number correctly");
        }
      }

      try
      {
        List<MongoCredential> credentialsList = new ArrayList<MongoCredential>();
        if (useMongoClientURI)
        {
          mongoClientURI = new MongoClientURI(hostName);
          mongoClient = new MongoClient(mongoClientURI);
          dbName = mongoClientURI.getDatabase();
        }
        else if(serverAddresses.length > 1)
        {
          List<ServerAddress> serverAddressList = new ArrayList<ServerAddress>();
          for (int i = 0; i < serverAddresses.length; i++)
          {
            serverAddressList.add(new ServerAddress(serverAddresses[i], Integer.parseInt(serverPorts[i])));
          }
          // The given database doubles as the authentication source for the credential.
          MongoCredential mc = createMongoCredential(dbName, userName, password, mechanism);
          if(mc!=null)
          {
            credentialsList.add(mc);
            mongoClient = new MongoClient(serverAddressList,credentialsList);
          }
          else
          {
            mongoClient = new MongoClient(serverAddressList);
          }
        }
        else
        {
          MongoCredential mc = createMongoCredential(dbName, userName, password, mechanism);
          if(mc!=null)
          {
            credentialsList.add(mc);
            mongoClient = new MongoClient(new ServerAddress(hostName,Integer.parseInt(port)), credentialsList);
          }
          else
          {
            mongoClient = new MongoClient(new ServerAddress(hostName,Integer.parseInt(port)));
          }
        }
        // Reads go to the primary and fall back to a secondary only when no primary is available.
        mongoClient.setReadPreference(ReadPreference.primaryPreferred());
        db = mongoClient.getDB(dbName); 
      }
      catch(Exception e){
        SuggestError.errOnDBCon = true;
        throw new RuntimeException("Please check the hostname and port number is correct in the file '"+connParamFilePath+"'",e);
      }
    }
    else
    {
      throw new RuntimeException("Please provide necessary connection parameters in "+connParamFilePath);
    }
    return db;
  }

  /**
   * Returns null when neither a user name nor a password is given, which makes getDB build an
   * unauthenticated client. Mechanism names are matched case-insensitively. An empty mechanism
   * leaves the choice to the driver, while X509 and GSSAPI credentials carry only the user name.
   */
  private static MongoCredential createMongoCredential(String databaseName, String userName, char[] password, String mechanism)
  {
    if((userName != null && !userName.equals("")) || password != null)
    {
      if(mechanism == null || mechanism.equals(""))
      {
        return MongoCredential.createCredential(userName, databaseName, password);
      }
      else
      {
        if(mechanism.equalsIgnoreCase("SCRAM-SHA-1"))
        {
          return MongoCredential.createScramSha1Credential(userName, databaseName, password);
        }
        else if(mechanism.equalsIgnoreCase("MONGODB-CR"))
        {
          return MongoCredential.createMongoCRCredential(userName, databaseName, password);
        }
        else if(mechanism.equalsIgnoreCase("MONGODB-X509"))
        {
          return MongoCredential.createMongoX509Credential(userName);
        }
        else if(mechanism.equalsIgnoreCase("GSSAPI"))
        {
          return MongoCredential.createGSSAPICredential(userName);
        }
        else if(mechanism.equalsIgnoreCase("PLAIN"))
        {
          if(databaseName == null || databaseName.equals(""))
          {
            // PLAIN authentication with no database falls back to the "$external" source.
            databaseName = "$external";
          }
          return MongoCredential.createPlainCredential(userName, databaseName, password);
        }
        else
        {
          throw new RuntimeException("Please provide a proper mechanism name in the file '"+connParamFilePath+"'\n");
        }
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * The static reference is not cleared, so a second call closes the same client again.
   */
  public static void closeMongoClientObj() throws Exception
  {
    if(mongoClient!=null)
    {
      mongoClient.close();
    }
  }

  public static DBCollection getCollection(DB db,String collectionName)
  {
    // Existence is checked first because getCollection alone would hand back a handle even for a
    // misspelled name.
    boolean collectionExist = db.collectionExists(collectionName);
    DBCollection dbCollection = null;
    if(collectionExist)
    {
      dbCollection = db.getCollection(collectionName);
    }
    else
    {
      throw new RuntimeException("Please provide a proper collection name in the file '"+impConfFilePath+"'\n");
    }
    return dbCollection;
  }

  /**
   * Recursively turns a value into dotted leaf paths and adds them to fields. List keys are
   * indices, so {c:[5,6]} reached with parent "a" yields "a.c.0" and "a.c.1". An empty subdocument
   * or list adds nothing. LinkedHashSet keeps first-seen order and drops repeats.
   */
  private static LinkedHashSet<String> getNestedFields(Object obj,String parent,String current, LinkedHashSet<String> fields) throws Exception
  {
    //finds fields including nested fields
      if(obj instanceof BasicDBObject || obj instanceof BasicDBList)
      {
        if(current!=null)
        {
          parent=parent+'.'+current;
        }
        Set<String> subFields = ((DBObject)obj).keySet();
        Iterator<String> itr = subFields.iterator();
        while(itr.hasNext())
        {
          current=itr.next();
          fields = getNestedFields(((DBObject)obj).get(current),parent,current,fields);
        }
      }
      else
      {
        if(current!=null)
        {
          String field = parent+'.'+current;
          if(!fields.contains(field))
          {
            fields.add(field);
          }
        }
        else
        {
          fields.add(parent);
        }
      }
    return fields;
  }

  /**
   * Builds the union of leaf paths over every document left in the cursor, in first-seen order,
   * and consumes the cursor while doing so.
   */
  public static LinkedHashSet<String> getFieldsFromCursor(DBCursor dbc) throws Exception
  {
    LinkedHashSet<String> fields = new LinkedHashSet<String>();
    DBObject dbo;
    Set<String> parentFields;
    Iterator<String> itr;
    String parent=null;
    while(dbc.hasNext())
    { 
      dbo=dbc.next();
      parentFields = dbo.keySet();

      itr = parentFields.iterator();
      while(itr.hasNext())
      {
        parent=itr.next();
        fields = getNestedFields(dbo.get(parent),parent,null,fields);
      }
    }
    return fields;
  }

  public static String[] generateFields(DBCollection dbCollection) throws Exception
  {
    DBCursor dbc = null;
    LinkedHashSet<String> fields = null;
    try
    {
      // Only the first 100 documents are sampled, so a field that appears only in later documents
      // gets no column.
      dbc = dbCollection.find().limit(100);
      System.out.println("Generating Fields...");
      LOGGER.log(Level.INFO,"Generating Fields...\n");

      fields = getFieldsFromCursor(dbc);
    }
    finally
    {
      if(dbc!=null)
      {
        dbc.close();
      }
    }
    // The array keeps the set's first-seen order, and that order fixes the CSV column order.
    String[] fieldNames = new String[fields.size()];
    Iterator<String> itr=null;
    // Used only for the log line below.
    String commaSepFieldNames = "";

    itr = fields.iterator();
    int i=0;
    while(itr.hasNext())
    {
      if(i == 0)
      {
        fieldNames[i] = itr.next();
        commaSepFieldNames = fieldNames[i];
      }
      else
      {
        fieldNames[i] = itr.next();
        commaSepFieldNames = commaSepFieldNames + " , " +fieldNames[i];
      }
      i++;
    }

    System.out.println("Fields Generated...");
    LOGGER.log(Level.INFO,"Fields Generated...\n");
    LOGGER.log(Level.INFO,"Genarated Fields Name :: \n"+commaSepFieldNames+"\n");
    return fieldNames;
  }

  /**
   * Splits each path on literal dots, so "a.c.0" becomes ["a","c","0"]. fieldNamesLength must not
   * exceed fieldNames.length.
   */
  private static String[][] splitFieldsByDot(String[] fieldNames,int fieldNamesLength) throws Exception
  {
    String[][] dotSepFields = new String[fieldNamesLength][];
    String[] dotSplit;
    int dotSplitLength = 0;
    for (int i = 0; i < fieldNamesLength; i++)
    {
      dotSplit = fieldNames[i].split("\\.");
      dotSplitLength = dotSplit.length;
      dotSepFields[i] = new String[dotSplitLength];

      for (int j = 0; j < dotSplitLength; j++)
      {
        dotSepFields[i][j] = dotSplit[j];
      }
    }
    return dotSepFields;
  }

  /**
   * Parses "name:alias" pairs separated by commas, so "a.b:Total, c:Count" maps "a.b" to "Total"
   * and "c" to "Count". A later duplicate name overwrites an earlier one. Text after a second
   * colon is ignored. An entry without a colon fails on index 1 and is reported as a config error.
   */
  private static Map<String,String> fieldAliasMap(String fieldAliasMapping) throws Exception
  {
    String[] commaSepAliasFields = null;
    Map<String,String> map = new HashMap<String,String>();

    commaSepAliasFields = fieldAliasMapping.split(",");

    String[] fieldsMap;
    int comSepAliasFieldsLen = commaSepAliasFields.length;
    try
    {
      for(int i=0;i < comSepAliasFieldsLen;i++)
      {
        fieldsMap = commaSepAliasFields[i].split(":");
        map.put(fieldsMap[0].trim(),fieldsMap[1].trim());
      }
    }
    catch(Exception e)
    {
      throw new RuntimeException("Please provide FieldAliasMapping correctly in "+impConfFilePath);
    }
    return map;
  }

  public static DBObject parseQuery(String findQuery)
  {
    DBObject dbObjectQuery = null;
    try
    {
      // A query that parses to something other than an object fails this cast, and that failure is
      // reported as a syntax error too.
      dbObjectQuery = (DBObject)JSON.parse(findQuery);
    }
    catch(Exception jsonParseException)
    {
      throw new RuntimeException("Syntax Error in query:\n"+findQuery,jsonParseException);
    }
    return dbObjectQuery;
  }

  public static void getQueryAsCSV(DBCollection dbCollection, String findQuery,String commaSepFields,String fieldAliasMapping,Writer fw,Properties impParams, String nodeAsStr, Boolean extractDateFromObjectId, String extractedDateColumnName) throws Exception
  {
    CSVPrinter writer = new CSVPrinter(fw);
    CSVStrategy strategy = CSVStrategy.DEFAULT_STRATEGY;
    writer.setStrategy(strategy);
    // Missing or unsupported values print the literal text "null" unless SET_EMPTY_FORNULL is
    // "true", which gives an empty cell.
    String emptyForNull = "null";
    String setEmptyForNull = (String)impParams.get("SET_EMPTY_FORNULL");
    // Newline conversion is on unless the property is set to something other than "true".
    String setSpaceForNewLine = impParams.getProperty("SET_SPACE_FOR_NEWLINE", "true");
    boolean convertNewLineToSpace = Boolean.parseBoolean( setSpaceForNewLine );   
    if("true".equalsIgnoreCase(setEmptyForNull))
    {
      emptyForNull = "";
    }
    // The query is parsed before anything is printed, so a syntax error leaves the output empty.
    DBObject dbObjectQuery = parseQuery(findQuery);

    String[] fieldNames = null;
    int fieldNamesLength=0;

    if(commaSepFields!=null && !commaSepFields.equals(""))
    {
      LOGGER.log(Level.INFO,"Fields Name :: \n"+commaSepFields+"\n");
      fieldNames = commaSepFields.split(",");
      fieldNamesLength=fieldNames.length;
      for(int i=0;i<fieldNamesLength;i++)
      {
        // Trimming lets "a , b" name the fields "a" and "b".
        fieldNames[i]=fieldNames[i].trim();
      }
    }
    else
    {
      fieldNames = generateFields(dbCollection);
      fieldNamesLength=fieldNames.length;
      // Aliases are discarded for generated fields, so the header then shows the raw dotted paths.
      fieldAliasMapping = null;
    }

    LOGGER.log(Level.INFO,"Field Alias Name :: \n"+fieldAliasMapping+"\n");
    Map<String,String> map = null;

    //if field alias name is specified construct a map with 
    //key as fieldName and value as fieldAlias
    if(fieldAliasMapping!=null && !fieldAliasMapping.equals(""))
    {
      map = fieldAliasMap(fieldAliasMapping);
    }
    String [][] dotSepFields=splitFieldsByDot(fieldNames,fieldNamesLength);

    DBCursor dbCursor = null;
    try
    {
      dbCursor = dbCollection.find(dbObjectQuery);
      LOGGER.log(Level.INFO,"Query Executed... Generating CSV File...\n");
      System.out.println("Generating CSV File...");
      //Process of writing csv file
     //first row contains fieldNames or aliasNames mapped to it.
      boolean containsKey;
      if(map!=null)
      {
        for(int i=0;i<fieldNamesLength;i++)
        {
          String field = fieldNames[i];
          containsKey = map.containsKey(field);
          if(containsKey)
          {
            String aliasField = map.get(field);
            writer.print(aliasField );
          }
          else
          {
            writer.print(field);
          }
        }
      }
      else
      {
        for(int i=0;i<fieldNamesLength;i++)
        {
          String field = fieldNames[i];
          writer.print(field);
        }
      }
      // extractDateFromObjectId is unboxed here, so it must be non-null.
      if(extractDateFromObjectId) {
          writer.print(extractedDateColumnName);
      }
      writer.println();

      String tempField=null;
      int j=0;
      Object obj=null;
      DBObject tempDbObject;
    // Used both for Date values and for ObjectId timestamps, in the JVM's default time zone.
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
      DBObject dbObject;
      ObjectId objId;
      int dotSplitLength=0;
      while(dbCursor.hasNext())
      {
        dbObject=dbCursor.next();
        tempDbObject=dbObject;
        // Walks each path from the document root. For ["a","c","1"] on {a:{c:[5,6]}}, "a" descends
        // into the subdocument. "c" is a list and the next segment "1" is all digits, so it
        // descends. "1" then yields 6, which is printed.
        for (int index = 0;index<dotSepFields.length;index++)
        {
          dotSplitLength=dotSepFields[index].length;
          do
          {
            tempField = dotSepFields[index][j];
            obj=tempDbObject.get(tempField);
            j++;
            if(obj instanceof BasicDBObject || obj instanceof BasicDBList)
            {
              if(obj instanceof BasicDBList)
              {
                if(j<dotSplitLength && dotSepFields[index][j].matches("\\d+"))
                {
                  tempDbObject=(DBObject)obj;
                }
                else
                {
                  // A list that ends the path or is followed by a non-numeric segment stops the
                  // walk with obj still holding the list, so the cell gets emptyForNull.
                  break;
                }
              }
              else
              {
                tempDbObject=(DBObject)obj;
              }
            }
            else
            {
              if(j<dotSplitLength)
              {
                // A plain value reached before the path ends means the path does not exist, so the
                // cell is treated as missing.
                obj = null;
              }
              break;
            }
          }
          while(j<dotSplitLength);
          if(obj instanceof String)
          {
            if(convertNewLineToSpace)
            {
              // CR and LF are each replaced separately, so "x\r\ny" becomes "x  y" with two
              // spaces.
              writer.print(obj.toString().replaceAll( "\r", " " ).replaceAll( "\n", " " ));
            }
            else
            {
              writer.print(obj.toString());
            }
          }
          else if( ((obj instanceof Double)||(obj instanceof Long)) ||(obj instanceof Integer) ||(obj instanceof ObjectId) ||(obj instanceof Boolean) )
          {
            writer.print(obj.toString());
          }
          else if(obj instanceof Date)
          {
            writer.print(df.format(obj));
          }
          else
          {
            // Nested objects, lists, nulls and any other BSON types all fall through to
            // emptyForNull.
            writer.print(emptyForNull);
          }
          // Resets the walk state so the next field starts again from the document root at segment
          // 0.
          j=0;tempDbObject=dbObject;obj=null;
        }
        if(extractDateFromObjectId) {
            // tempDbObject has been reset to the whole document at this point, so this reads the
            // top-level _id, which must be an ObjectId. Its embedded creation time is formatted
            // like other dates.
            objId =(ObjectId)tempDbObject.get("_id");
            writer.print(df.format(new Date(objId.getTime())));
        }
        writer.println();
      }
      LOGGER.log(Level.INFO,"CSV File Generated...\n");
      System.out.println("CSV file generated...\n");
    }
    catch (Exception e)
    {
      // Any failure while writing is rethrown unchecked, and the finally block still closes the
      // cursor.
      throw new RuntimeException(e);
    }
    finally
    {
      if(dbCursor!=null){ dbCursor.close(); }
    }
  }
}
