/*
 * Maps failures to troubleshooting hints by matching exception messages, or a server error code,
 * against parallel message and suggestion arrays. It then prints and logs the hint together with a
 * note on which configuration file to send to support. The suggestion arrays embed file paths,
 * host and port, so one of the initVar overloads must run before any lookup. The seven-argument
 * form sets dbType, fills the SQL Server and XML tables, and then calls the three-argument form
 * for the common and server tables. mode and supportMailId are read here but not set.
 */
package com.adventnet.zoho.client.report.advancedtool;

import com.adventnet.zoho.client.report.ServerException;
import com.adventnet.zoho.client.report.tool.CSVUploader;

import java.util.logging.Level;

/**
 * Turns exception messages into troubleshooting text. exceptionType is one of AdvancedUploader's
 * ERROR_ON_DB, ERROR_ON_UPLOAD (server or common errors) and ERROR_ON_PARSE_XML.
 */
public class SuggestError
{
	/**
	 * Compared with "CSVGUI" in suggestServerException, so it must be non-null before a 7103
	 * server error is handled.
	 */
	public static String mode      = null;
	public static String supportMailId = null;
	public static String dbType = null;
	
	/**
	 * Parallel pairs: index i of a message array selects index i of its suggestion array, so each
	 * pair must keep the same length and order.
	 */
	private static String[] sqlServerErrMsg = null;
	private static String[] sqlServerErrSug = null;
	private static String[] comErrMsg       = {"Connection refused", "Java heap space", "connect timed out"        };
	private static String[] comErrSug       = null;
	
	/**
	 * Server error codes, each with a suggestion at the same index in serverErrSug.
	 */
	private static final int[]    ERRCODE            = {7103 };
	private static String[] serverErrSug       = null;
	private static String[] xmlParseErrMsg     = {"The processing instruction target matching \"[xX][mM][lL]\" is not allowed.",
		"Content is not allowed in prolog."	};
	private static String[] xmlParseErrSug     = null;
	
	/**
	 * Passes an empty workspace name to the three-argument form, so the 7103 hint built from it
	 * names no workspace.
	 */
	public static void initVar(String db, String hostName, String port, String uploadConfFilePath, String connParamFilePath, String impConfFilePath, String dbOwnerEmailId){
		sqlServerErrMsg = new String[] {"Connection refused", "Unable to get information from SQL Server: "+hostName+".", "Connection timed out"                                                                                                       };
		sqlServerErrSug = new String[] {"Error may occurred due to the following reason:\n1. The Host name specified in "+connParamFilePath+" is misspelled or the port number is incorrect.\n" +
				                                              "2. SQL Server is not configured to use TCP/IP\n" +
				                                              "3. There is a firewall blocking port " + port + " on the server.\nRefer this( http://blog.example/sql-server-finding-tcp-port-number-sql-instance-is-listening-on/ ) link to find SQL Instance listens on TCP Port number.",
				                                              "Please check whether SQL Server Browser service is running\nRefer this( http://msdn.microsoft.com/en-us/library/ms165734%28v=sql.90%29.aspx ) link to check / start the SQL Server Browser service is running.",
				                                              "Please check Host name specified in "+connParamFilePath+" file is correct."                                                                                                                                                                                                   };
		xmlParseErrSug = new String[] {"Please remove all character/space before \"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\" tag in "+impConfFilePath+" file", "Please check any unwanted character is present before the \"<\" tag in "+impConfFilePath+" file"};
		dbType = db;
		initVar(uploadConfFilePath, "", dbOwnerEmailId);
	}
	
	public static void initVar(String uploadConfFilePath, String reportsDbName, String emailAddress)
	{
		comErrSug = new String[] {"Please check and configure the proxy settings in the file '"+uploadConfFilePath+"'"                                                                                                                                       , 
				                               "Please specify a lesser value for LINES_TO_SEND parameter in the file '"+uploadConfFilePath+"'"                                                                                                                                        , 
				                               "If you are connecting through proxy server, please check the proxy settings configured properly in the file '"+uploadConfFilePath+"' and then try again."  };
		serverErrSug = new String[] {"Error may occurred due to the following reasons:\n1.Workspace "+reportsDbName+" not present in the account '"+emailAddress+"'\n2.If you are a shared user or workspace admin "+
		                                             "and trying to upload into Zoho Account Admin table, then please specify the DBOWNER_EMAIL_ADDRESS property in the file '" + 
				                                      uploadConfFilePath + "'"                                                                                                                                                    };
	}
	
	/**
	 * For upload errors it walks the cause chain to the first ServerException. If one is found,
	 * its error code picks the hint; otherwise the whole chain is matched against the common
	 * messages. Unknown exception types give null.
	 */
	public static String suggestException(Throwable e, int exceptionType) 
	{
		if (exceptionType == AdvancedUploader.ERROR_ON_DB)
			return suggestDBException(e);
		else if (exceptionType == AdvancedUploader.ERROR_ON_UPLOAD)
		{
			Throwable temp = e;
			while (!(temp instanceof ServerException))
			{
				temp = temp.getCause();
				if (temp == null){
					break;
				}
			}
			return (temp==null)? suggestCommonError(e) : suggestServerException(temp);
		}
		else if (exceptionType == AdvancedUploader.ERROR_ON_PARSE_XML)
			return suggestXMLParseException(e);
		
		return null;
	}
	
	public static String suggestDBException(Throwable e)
	{
		String suggest = null;
		// Only the SQL Server spellings get suggestions, and every other database type returns
		// null; dbType must have been set by initVar first.
		if (dbType.equalsIgnoreCase("sqlserver") || dbType.equalsIgnoreCase("sql server") || dbType.equalsIgnoreCase("mssql"))
			suggest = suggestSQLServerException(e);
		
		return suggest;
	}
	
	/**
	 * Returns the suggestion for the first exception in the cause chain, outermost first, whose
	 * message equals a known message ignoring case; the match is exact, so a message with extra
	 * text does not match.
	 */
	public static String suggestSQLServerException(Throwable th)
	{
		String errMsg = null;
		do
		{
			errMsg = th.getMessage();
			for (int i = 0; i < sqlServerErrMsg.length; i++)
			{
				if (sqlServerErrMsg[i].equalsIgnoreCase(errMsg))
					return sqlServerErrSug[i];
			}
			th = th.getCause();
		}while(th != null);
		return null;
	}

	/**
	 * Unlike the SQL Server lookup, this scans the whole chain and the last match wins, so a root
	 * cause's hint overrides an outer exception's.
	 */
	public static String suggestCommonError(Throwable th) 
	{
		String suggest = null;
		do
		{
			String errMsg = th.getMessage();
			for (int i = 0; i < comErrMsg.length; i++)
			{
				if (comErrMsg[i].equalsIgnoreCase(errMsg))
					suggest = comErrSug[i];
			}
			th = th.getCause();
		}while(th != null);
		return suggest;
	}
	
	/**
	 * The caller must pass a ServerException. For code 7103, outside the CSVGUI mode the hint also
	 * suggests passing the admin email on the command line.
	 */
	public static String suggestServerException(Throwable th)
	{
		String suggest = null;
		int errCode = ((ServerException)th).getErrorCode();
		for (int i = 0; i < ERRCODE.length; i++)
		{
			if (errCode == ERRCODE[i])
			{
				suggest = serverErrSug[i];
				if ((errCode == 7103) && !mode.trim().equals("CSVGUI"))
					suggest = suggest + " (or) pass the Zoho Account Admin Email address from the command line arguments";
			}
				
		}
		return suggest;
	}
	
	/**
	 * Uses the same last-match-wins scan as suggestCommonError, over XML parser messages.
	 */
	public static String suggestXMLParseException(Throwable th) 
	{
		String suggest = null;
		do
		{
			String errMsg = th.getMessage();
			for (int i = 0; i < xmlParseErrMsg.length; i++)
			{
				if (xmlParseErrMsg[i].equalsIgnoreCase(errMsg))
					suggest = xmlParseErrSug[i];
			}
			th = th.getCause();
		}while(th != null);
		return suggest;
	}
	
	/**
	 * The console copy gets a leading newline and the logged copy does not; product names are
	 * substituted through rebrand in both. With neither a suggestion nor a file list, nothing is
	 * output.
	 */
	public static void printAndLogSug(Throwable e, Rebrand rebrand, CSVUploader.ErrorLog el, int exceptionType)
	{
		String suggestion = suggestException(e, exceptionType);
		String fileNamesToSend = filesToSend(exceptionType);
		if (suggestion != null)
		{
			if (fileNamesToSend != null)
			{
				System.out.println(rebrand.replaceWithProdName("\nTroubleshooting Tips:\n" + suggestion + "\n\n" + fileNamesToSend));
				logSug(rebrand.replaceWithProdName("Troubleshooting Tips:\n" + suggestion + "\n\n" + fileNamesToSend), el);
			}
			else
			{
				System.out.println(rebrand.replaceWithProdName("\nTroubleshooting Tips:\n" + suggestion));
				logSug(rebrand.replaceWithProdName("Troubleshooting Tips:\n" + suggestion), el);
			}
		}
		else if (fileNamesToSend != null)
		{
			System.out.println(rebrand.replaceWithProdName("\n" + fileNamesToSend));
			logSug(rebrand.replaceWithProdName("\n" + fileNamesToSend), el);
		}
	}

	/**
	 * Writes to both the logger and the given error log, so el must be non-null.
	 */
	public static void logSug(String suggestion, CSVUploader.ErrorLog el) 
	{
		ZohoReportUploadDataFromDB.LOGGER.log(Level.INFO,suggestion+"\n");
		el.logError(suggestion+"\n");
	}
	
	/**
	 * Each known type names the configuration file tied to that kind of failure, and the text
	 * embeds supportMailId as it stands at call time.
	 */
	public static String filesToSend(int exceptionType)
	{
		String dbConFile = "If you require assistance to resolve the problem, please send a mail to '" + supportMailId + "' by attaching the files 'conf/database_connection_params.conf', and the logs folder as zip.";
		String commonFile = "If you require assistance to resolve the problem, please send a mail to '" + supportMailId + "' by attaching the files 'conf/common_params.conf', and the logs folder as zip.";
		String xmlFile =    "If you require assistance to resolve the problem, please send a mail to '" + supportMailId + "' by attaching the files 'conf/database_sql_queries.xml', and the logs folder as zip.";
		if (exceptionType == AdvancedUploader.ERROR_ON_DB)
			return dbConFile;
		else if (exceptionType == AdvancedUploader.ERROR_ON_UPLOAD)
				return commonFile;
		else if (exceptionType == AdvancedUploader.ERROR_ON_PARSE_XML)
			return xmlFile;
		// Other exception types have no file list.
		return null;
	}
	
}
