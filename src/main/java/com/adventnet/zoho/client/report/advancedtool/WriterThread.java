package com.adventnet.zoho.client.report.advancedtool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Thread that writes CSV formatted data for a query specified in database_sql_queries.xml.
 * <p>Its progress is logged to "logs/tmp_[ date ]/Query_[id]_write_stats.txt", where id is the query's id.
 */
public class WriterThread extends Thread 
{
	private Uploader writer;
	
	public WriterThread(Uploader writer)
	{
		this.writer = writer;
	}
	
	public void run() {
		int queryId = 0;
		BufferedWriter logWriter = null;
		// Polls every 5 s until fewer writer threads run than allowed, and then counts this one.
		while (!AdvancedUploader.takeThreadSlot(AdvancedUploader.noOfWriterThreadsRunning))
		{
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException ex){}
		}
		// The slot is matched by the decrement in the finally block, which runs on every exit path.
		queryId = writer.getInfo().getId();
		
		String tempLogFileName = InfoFromXML.getTempLogFolderName() + File.separator + "Query_" + queryId + "_" + "write_stats" +".txt";
		try {
			// Opened in append mode, so lines are added to any existing file of the same name.
			logWriter = new BufferedWriter(new FileWriter(tempLogFileName, true));
			logWriter.write(getInfoAsStr());
			logWriter.newLine();	
			logWriter.write(new Date() + " :: " + "Writing process initiated" );
			logWriter.newLine();	
			
			try {
								
				AdvancedUploader.setWriteStatus(queryId, AdvancedUploader.IN_PROGRESS);
				
				int fileCount = 1;
				createDirectories(writer.getDirectory());
				// Stops when the writer reports no more data, or, under abortOnError, once any
				// query has failed.
				while (writer.isWriting() && !(AdvancedUploader.abortOnError && AdvancedUploader.errorOccurred)) {
					// wait while the queue of written files is full; in a test run nothing empties it
					while (!AdvancedUploader.isTestRun && writer.getQueue().size() != -1 && writer.getQueue().size() == writer.getInfo().getQueueSize()) {
						Thread.sleep(3000);
					}
					writer.fetchDbAndWriteCsv(fileCount);
					logWriter.write(new Date() + " :: " + "file" + fileCount + ".csv written");
					logWriter.newLine();
					fileCount++;
				}
				AdvancedUploader.setWriteStatus(queryId, AdvancedUploader.COMPLETED);
				logWriter.write(new Date() + " :: " + "Writing process completed ...");
					
			}
			catch(Exception ex){
				AdvancedUploader.logException(ex, null, -1);
				AdvancedUploader.setWriteStatus(queryId, AdvancedUploader.ERROR);
				AdvancedUploader.setUploadStatus(queryId, AdvancedUploader.STOPPED);
			}
			
		} catch (IOException ex) {
			AdvancedUploader.logException(ex, null, -1);
        }
		finally
		{
			AdvancedUploader.noOfWriterThreadsRunning.decrementAndGet();
			try
			{
				if (logWriter != null) {
					logWriter.flush();
					logWriter.close();
				}
			}
			catch (IOException ex) {
			}
		}
    }
	
	/**
	 * A failure to create the directory is ignored here. Later file writes into it then fail
	 * instead.
	 */
	private void createDirectories (String directory) {
		try {
            File f = new File(directory);
            f.mkdirs();
        } catch (Exception e) {
             
        }
	}
	
	private String getInfoAsStr()
	{
		return AdvancedUploader.getInfoFromXMLAsString(this.writer.getInfo());
	}
}
