/*
 * Runs a console monitor for the upload. While any query's upload is unfinished, no error is
 * recorded and no exit is requested, it redraws a table of per-query progress from
 * AdvancedUploader's shared queryIdVsUploadInfoMap about every 300 ms. When the loop ends it logs
 * a per-query summary and ends the JVM with System.exit, so this thread decides the process exit
 * code. In a test run, printStatus itself sets needToExit once every write has finished, which
 * stops the loop without waiting for uploads.
 */
package com.adventnet.zoho.client.report.advancedtool;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class StatusThread extends Thread 
{
	Date startTime;
	String os;
	/**
	 * A status code c prints as status[c], so write and upload status codes must lie within 0..5;
	 * any other code throws.
	 */
	String status[] = {"Not Started", "Waiting", "In Progress", "Completed", "Stopped", "Error"};
	/**
	 * Shared by isUploading and isWriting, and each of them replaces it with a fresh iterator on
	 * every call.
	 */
	Iterator<Map.Entry<Integer, UploadInfo>> keys;
	/**
	 * Holds the completion message set on a normal finish; it stays null when the loop ended
	 * through an error or an exit request.
	 */
	String msg = null;
	
	public void run()
	{
		try
		{
			os = System.getProperty("os.name");
			startTime = new Date();
			while(isUploading() && AdvancedUploader.hasNoErrors() && !AdvancedUploader.needToExit) {
				printStatus();
				Thread.sleep(300);			
			}
			
			if (AdvancedUploader.hasNoErrors() && !AdvancedUploader.needToExit)
			{
				Thread.sleep(3000);
				printStatus();
				msg = "\nAll the specified queries from database_sql_queries.xml file have been uploaded into Zoho Analytics online workspace!!!\n";
					msg = AdvancedUploader.rebrand.replaceWithProdName(msg);
				ZohoReportUploadDataFromDB.LOGGER.log(Level.INFO,msg);
				
			}
			// The summary is logged on every way out of the loop, errors included, before either
			// exit.
			writeSummary();
			if (AdvancedUploader.errorOccurred)
			{
				msg = "\nSorry, the upload process was unsuccessful. Kindly refer the logs.";
				ZohoReportUploadDataFromDB.LOGGER.log(Level.INFO,msg);
				System.out.println(msg);
				// Any recorded error exits with status 1, whatever exitStatus holds.
				System.exit(1);
			}
			if (!AdvancedUploader.isTestRun)
			{
				System.out.println(msg);
			}
			System.exit(AdvancedUploader.exitStatus);
		}
		catch(Exception ex)
		{
			String suggestion = "Error in displaying status of the uploading process.";
			AdvancedUploader.logException(ex, suggestion, -1);
		}
	}
	
	private void printStatus() throws InterruptedException{
		// On Windows the screen is cleared by printing 200 blank lines after a 500 ms pause;
		// elsewhere the ANSI erase-display sequence clears the terminal.
		if (os.startsWith("Win")){
			Thread.sleep(500);
			for(int i=0; i<200; i++){
				System.out.println();
			}
		}
		else {
			System.out.print("\033[2J");
			System.out.flush();
		}
		System.out.println("Start Time : " + startTime);
		System.out.println("-------------------------------------------------------------------------------------------------------");
		System.out.println("| Query Id | Records Written | Records Uploaded | Warning Count | Writing Process | Uploading Process |");
		System.out.println("-------------------------------------------------------------------------------------------------------");	
		// Entries are read by key from 1 up to size, so query ids are expected to run
		// consecutively from 1.
		for (int i=1; i<=AdvancedUploader.queryIdVsUploadInfoMap.size(); i++)
		{
			UploadInfo log = AdvancedUploader.queryIdVsUploadInfoMap.get(i);
			String waitingFor = "";
			// For a waiting upload this appends the ids it depends on: dependencies {2,3} give "
			// for 2,3", and an empty set adds nothing.
			if (log.getUploadStatus() == AdvancedUploader.WAITING) {
				Set<Integer> dependentQueries = AdvancedUploader.queryIdVsXMLInfo.get(log.getQueryId()).getDependentQueries();
				Iterator<Integer> it = dependentQueries.iterator();
				if (it.hasNext()) {
					waitingFor = waitingFor + " for ";
				}
				while (it.hasNext()) {
					waitingFor = waitingFor + it.next();
					if (it.hasNext()){waitingFor = waitingFor + ",";}
				}
			}
			System.out.printf(
					"| %5d    | %12d    | %12d     | %11d   | %13s   | %17s |\n",
					log.getQueryId(), log.recordsWritten, log.recordsUploaded, log.warningCount,
					status[log.getWriteStatus()], status[log.getUploadStatus()]+waitingFor);
		}
		System.out.println("-------------------------------------------------------------------------------------------------------");
		// In a test run the monitor ends as soon as no query is still writing.
		if (AdvancedUploader.isTestRun && !isWriting()) {
			AdvancedUploader.needToExit = true;
		}
	}
	private void writeSummary(){
		String message;
		   message = " Upload Tool - Summary";
		   message = message + "\nStart Time : " + startTime;
		   for (int i=1; i<=AdvancedUploader.queryIdVsUploadInfoMap.size(); i++)
		   {
			   UploadInfo info = AdvancedUploader.queryIdVsUploadInfoMap.get(i);
			   String dbName = info.getDbName();
			   String tableName = info.getTableName();
			   long totalRecords = info.recordsWritten, uploadedRecords = info.recordsUploaded;
			   // A query succeeds only when it wrote at least one record and uploaded exactly as
			   // many: 500/500 is a success, while 0/0 or 480/500 is a failure.
			   String status = ( (totalRecords==0) || (totalRecords!=uploadedRecords) ) ? "Upload Failure" : "Upload Success";
			   message = message + "\nQuery " + i +": " + uploadedRecords + "/" + totalRecords + " records uploaded to the " + dbName + "(DB) in " + tableName + "(Table)" + " - " + status; 
		   }
		   message = message + "\nCompletion Time : " + new Date();
		   ZohoReportUploadDataFromDB.LOGGER.log(Level.INFO,message);		
	}
	
	/**
	 * True as soon as any query has upload status below COMPLETED. An empty map returns false.
	 */
	private boolean isUploading() {
		keys = AdvancedUploader.queryIdVsUploadInfoMap.entrySet().iterator();
		while (keys.hasNext())
		{
			Map.Entry<Integer, UploadInfo> entry = keys.next() ;
			if(entry.getValue().getUploadStatus() < AdvancedUploader.COMPLETED) {
				return true;
			}
		}	
		return false;
	}
	
	/**
	 * Same scan as isUploading, but over write status: true when any query's write status is below
	 * COMPLETED, and false for an empty map.
	 */
	private boolean isWriting() {
		keys = AdvancedUploader.queryIdVsUploadInfoMap.entrySet().iterator();
		while (keys.hasNext())
		{
			Map.Entry<Integer, UploadInfo> entry = keys.next() ;
			if(entry.getValue().getWriteStatus() < AdvancedUploader.COMPLETED) {
				return true;
			}
		}	
		return false;
	}
}
