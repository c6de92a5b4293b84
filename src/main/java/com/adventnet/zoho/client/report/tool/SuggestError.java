/*
 * Turns an exception into a troubleshooting tip by matching its message, or a server error code,
 * against fixed tables chosen by whichever of three static flags is set first: DB connection, then
 * upload, then XML parsing. Callers must set the flags, mode and supportMailId and call an initVar
 * overload first, because most suggestion arrays stay null until initVar fills them with the given
 * paths and addresses. printAndLogSug joins the tip with the matching "send these files" note from
 * filesToSend. It rebrands the text, prints it, and writes it to both the logger and the error
 * log.
 */
package com.adventnet.zoho.client.report.tool;

import com.adventnet.zoho.client.report.ServerException;

import java.util.logging.Level;

public class SuggestError
{

	//to identify the error occured on mentioned fn
	public static boolean errOnDBCon=false,errOnUpload=false,errOnParseXML=false;
    /**
     * mode is compared with "CSVGUI" in suggestServerException, and supportMailId is put into
     * every filesToSend note; dbType is set by the seven-argument initVar.
     */
    public static String mode=null,supportMailId=null,dbType=null;

	//to store the error msg to print the proper error sug
	private static String[] sqlServerErrMsg=null,sqlServerErrSug=null;
	private static String[] comErrMsg={"Connection refused","Java heap space", "connect timed out"},comErrSug=null;
	/**
	 * Each code here selects serverErrSug at the same index, so 7103 maps to serverErrSug[0].
	 */
	private static final int[] ERRCODE={7103};
	private static String[] serverErrSug=null;
    private static String[] xmlParseErrMsg={"The processing instruction target matching \"[xX][mM][lL]\" is not allowed.","Content is not allowed in prolog."},xmlParseErrSug=null;

	/**
	 * Builds the SQL Server and XML tables from the host, port and file paths, then fills the
	 * upload tables through the three-argument overload with an empty workspace name.
	 */
	public static void initVar(String db,String hostName,String port,String uploadConfFilePath,String connParamFilePath,String impConfFilePath,String dbOwnerEmailId)
	{
		//for DB connection
		sqlServerErrMsg=new String[]{"Connection refused","Unable to get information from SQL Server: "+hostName+".","Connection timed out"};
		sqlServerErrSug=new String[]
		{
			"Error may occurred due to the following reason:\n"
			+ "1. The Host name specified in "+ connParamFilePath +" is misspelled or the port number is incorrect.\n"
			+ "2. SQL Server is not configured to use TCP/IP\n"
			+ "3. There is a firewall blocking port "+port+" on the server.\n"
			+ "Refer this( http://dbtips.example/finding-tcp-port-number-instance-is-listening-on/ ) link to find SQL Instance listens on TCP Port number.",

			"Please check whether SQL Server Browser service is running\n"
			+ "Refer this( http://msdn.microsoft.com/en-us/library/ms165734%28v=sql.90%29.aspx ) link to check / start the SQL Server Browser service is running.",

			"Please check Host name specified in "+ connParamFilePath +" file is correct."
		};

		//for XML parsing
		xmlParseErrSug=new String[]
		{
			"Please remove all character/space before \"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\" tag in "+impConfFilePath+" file",
			"Please check any unwanted character is present before the \"<\" tag in "+impConfFilePath+" file"
		};

		dbType=db;
		initVar(uploadConfFilePath,"",dbOwnerEmailId);
	}

	/**
	 * Can be called on its own to fill only the upload tables, leaving the DB and XML tables as
	 * they were.
	 */
	public static void initVar(String uploadConfFilePath,String reportsDbName,String emailAddress)
	{
		// for uploading error common err
		comErrSug = new String[]
		{
			"Please check and configure the proxy settings in the file '"+uploadConfFilePath+"'",
			"Please specify a lesser value for LINES_TO_SEND parameter in the file '"+uploadConfFilePath+"'",
			 "If you are connecting through proxy server, please check the proxy settings configured properly in the file '"+uploadConfFilePath+"' and then try again."
		};

		//for uploading error server err
		serverErrSug=new String[]
		{
			"Error may occurred due to the following reasons:\n"
			+"1. Workspace "+reportsDbName+" not present in the account '"+emailAddress+"'\n"
			+"2.If you are a shared user or workspace admin and trying to upload into Zoho Account Admin table, then please specify the DBOWNER_EMAIL_ADDRESS property in the file '"+uploadConfFilePath+"'"
		};
    }


	/**
	 * Returns null when no flag is set.
	 */
	public static String suggestException(Throwable e)
	{
		if(SuggestError.errOnDBCon)
		{
			return suggestDBException(e);
		}

		else if(SuggestError.errOnUpload)
		{
			// Walks the cause chain for a ServerException; if none is found, the message tables
			// are tried over the whole chain instead.
			Throwable temp = e;
			while(! (temp instanceof ServerException) ){
				temp = temp.getCause();
				if(temp == null){
					break;
				}
			}
			if(temp == null){
				return suggestCommonError(e);
			}else{
				return suggestServerException(temp);
			}
		}

        else if(SuggestError.errOnParseXML)
		{
			return suggestXMLParseException(e);
        }
		return null;
	}

	//if the errOnDBCon is true mean, then call this fn
	public static String suggestDBException(Throwable e)
	{
		String suggestion=null;
		// Only "sqlserver", in any case, has tables; any other database type gets null.
		if(dbType.equalsIgnoreCase("sqlserver"))
		{
			suggestion =  suggestSQLServerException(e);
		}
		return suggestion;
	}

	public static String suggestSQLServerException(Throwable th)
	{

		// The thrown exception itself is checked before its causes, and the first match returns at
		// once, so the outermost matching message wins.
		do
		{
			String errMsg= th.getMessage();
			for(int i=0; i<sqlServerErrMsg.length; i++)
			{
				if(sqlServerErrMsg[i].equalsIgnoreCase(errMsg))
				{
					return sqlServerErrSug[i];
				}
			}
			th= th.getCause();
		}while(th!=null);
		return null;
	}

	//if the errOnUpload is true mean, then call this fn
	public static String suggestCommonError(Throwable th)
	{
		String suggestion = null;

		// Matches keep overwriting, so the deepest match wins: an outer "connect timed out" caused
		// by "Connection refused" ends on comErrSug[0]. A null message never equals a table entry.
		do
		{
			String errMsg= th.getMessage();
			for(int i=0; i<comErrMsg.length; i++)
			{
				if(comErrMsg[i].equalsIgnoreCase(errMsg))
				{
					suggestion=comErrSug[i];
				}
			}
			th= th.getCause();
		}while(th!=null);
		return suggestion;
	}

    //if the errOnUpload is true mean, then call this fn
	public static String suggestServerException(Throwable th)
	{
		String suggestion = null;

		// The caller must pass a ServerException, as suggestException does after its cause search.
		int errCode = ((ServerException)th).getErrorCode();

		for(int i=0; i<ERRCODE.length; i++)
		{
			if(errCode==ERRCODE[i])
			{
				suggestion = serverErrSug[i];
				// Outside CSVGUI mode, code 7103 also suggests passing the admin email on the
				// command line.
				if((errCode==7103) && (!mode.trim().equals("CSVGUI")))
				{
					suggestion+=" (or) pass the Zoho Account Admin Email address from the command line arguments";
				}
			}
		}
		return suggestion;
	}

	//if the errOnParseXML is true mean, then call this fn
	public static String suggestXMLParseException(Throwable th)
	{
		String suggestion=null;
		// As in suggestCommonError, a later match in the cause chain replaces an earlier one.
		do
		{
			String errMsg= th.getMessage();
			for(int i=0; i<xmlParseErrMsg.length; i++)
			{
				if(xmlParseErrMsg[i].equalsIgnoreCase(errMsg))
				{
					suggestion= xmlParseErrSug[i];
				}
			}
			th= th.getCause();
		}while(th!=null);
		return suggestion;
	}

	//common fn to print the error sug in console and log the error sug in log file
	public static void printAndLogSug(Throwable e,Rebrand rebrand, CSVUploader.ErrorLog el)
	{
		// The tip and the file note are found independently, and either may be null; when both are
		// null nothing is printed or logged.
		String suggestion= suggestException(e),fileNamesToSend= filesToSend();

		if(suggestion!=null)
		{
			if(fileNamesToSend!=null)
			{
				// The console text starts with a blank line, but the logged text does not.
				System.out.println(rebrand.replaceWithProdName("\nTroubleshooting Tips:\n"+suggestion+"\n\n"+fileNamesToSend));
				logSug(rebrand.replaceWithProdName("Troubleshooting Tips:\n"+suggestion+"\n\n"+fileNamesToSend), el);
			}
			else
			{
				System.out.println(rebrand.replaceWithProdName("\nTroubleshooting Tips:\n"+suggestion) );
				logSug(rebrand.replaceWithProdName("Troubleshooting Tips:\n"+suggestion), el);
			}
		}
		else if(fileNamesToSend!=null)
		{
			// A flag is set but no table matched, so only the request for files is shown.
			System.out.println(rebrand.replaceWithProdName("\n"+fileNamesToSend));
			logSug(rebrand.replaceWithProdName("\n"+fileNamesToSend), el);
		}
	}

        //common fn to print the error sug in console and log the error sug in log file
	public static void printAndLogSug(Throwable e,com.adventnet.zoho.client.report.advancedtool.Rebrand rebrand, CSVUploader.ErrorLog el)
	{
		// Same steps as the overload above, for the other Rebrand type.
		String suggestion= suggestException(e),fileNamesToSend= filesToSend();

		if(suggestion!=null)
		{
			if(fileNamesToSend!=null)
			{
				System.out.println(rebrand.replaceWithProdName("\nTroubleshooting Tips:\n"+suggestion+"\n\n"+fileNamesToSend));
				logSug(rebrand.replaceWithProdName("Troubleshooting Tips:\n"+suggestion+"\n\n"+fileNamesToSend), el);
			}
			else
			{
				System.out.println(rebrand.replaceWithProdName("\nTroubleshooting Tips:\n"+suggestion) );
				logSug(rebrand.replaceWithProdName("Troubleshooting Tips:\n"+suggestion), el);
			}
		}
		else if(fileNamesToSend!=null)
		{
			System.out.println(rebrand.replaceWithProdName("\n"+fileNamesToSend));
			logSug(rebrand.replaceWithProdName("\n"+fileNamesToSend), el);
		}
	}

	public static void logSug(String suggestion, CSVUploader.ErrorLog el)
	{
		// Each message goes to the logger and also to the error log.
		CSVUploader.LOGGER.log(Level.INFO,suggestion+"\n");
		el.logError(suggestion+"\n");
	}

	//to print what are all file we want from clients to diagonise the error
	public static String filesToSend()
	{
		// All three notes are rebuilt on each call so that they pick up the current supportMailId.
		String dbConFile= "If you require assistance to resolve the problem, please send a mail to '"+supportMailId +"' by attaching the files 'conf/database_connection_params.conf', and its related log files from the logs folder (logs/tool0.log, logs/tool1.log ...)";
		String commonFile="If you require assistance to resolve the problem, please send a mail to '"+supportMailId+"' by attaching the files 'conf/common_params.conf', and its related log files from the logs folder(logs/tool0.log, logs/tool1.log ...)";
		String xmlFile="If you require assistance to resolve the problem, please send a mail to '"+supportMailId+"' by attaching the files 'conf/database_sql_queries.xml', and its related log files from the logs folder(logs/tool0.log, logs/too1.log ...)";

		// Uses the same flag order as suggestException.
		if(SuggestError.errOnDBCon)
		{
			return dbConFile;
		}
		else if(SuggestError.errOnUpload)
		{
			return commonFile;
		}
		else if(SuggestError.errOnParseXML)
		{
			return xmlFile;
		}
		return null;
	}


}
