/*
 * Writes the rows of an open JDBC ResultSet to numbered UTF-8 CSV files in batches and uploads
 * them in order through the shared report client. Each fetchDbAndWriteCsv call continues from
 * where the cursor stopped, formats each column by its JDBC type code, and queues the file if it
 * received rows. importData uploads the oldest queued file as one step of a chained batch import
 * and asks for a commit on the last file once the result set is exhausted. Files go to a per-query
 * folder under the TEMP_DIR system property, and row, upload and warning counts are added to
 * AdvancedUploader's per-query map.
 */
package com.adventnet.zoho.client.report.advancedtool;

import com.adventnet.zoho.client.report.ImportResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;

public class SqlUploader implements Uploader {

	private String directory;
	private LinkedBlockingDeque <String> queue = new LinkedBlockingDeque<String>();
	private HashMap<String, Object> csvParams;
	private InfoFromXML info;
	private boolean isWriting = true;
	private boolean isImporting = true;
	private int colCount;
	/**
	 * JDBC type per column, read with 1-based column numbers, so it needs at least colCount + 1
	 * entries; entry 0 is not read.
	 */
	private int[] colType;
	/**
	 * Shared cursor that each fetch call moves on, so every call resumes where the previous one
	 * stopped.
	 */
	private ResultSet rs;
	private ResultSetMetaData meta;
	private String setEmptyForNull;
	private Boolean convertNewLineToSpace;
	public SqlUploader(InfoFromXML info, HashMap<String, Object> csvParams, int colCount, int[] colType, ResultSetMetaData meta, ResultSet rs,Properties commonProperties)
	{
		this.info = info;
		this.colCount = colCount;
		this.colType = colType;
		this.meta = meta;
		this.rs = rs;
		this.csvParams = csvParams;
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
		// Per-query folder named Query_<id>_<yyyyMMdd_HHmmss> with a trailing separator, so file
		// names are appended directly; this constructor does not create it.
		this.directory = System.getProperty("TEMP_DIR")+File.separator+"Query_"+ info.getId() +"_"+ timeStamp +File.separator;
		this.setEmptyForNull = commonProperties.getProperty("SET_EMPTY_FORNULL");
		convertNewLineToSpace = Boolean.parseBoolean(commonProperties.getProperty("SET_SPACE_FOR_NEWLINE", "true"));
	}

	
	@Override
	public void fetchDbAndWriteCsv(int fileCount) throws Exception
	{
		Writer fw = null;
		String fileName = null;
		boolean isRecordsFound = false;
		int i;
		try{
			fileName = directory + "file" + fileCount + ".csv";
			File file= new File(fileName);
			fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			CSVPrinter writer = new CSVPrinter(fw);
			// Comma delimiter, double-quote encapsulator and # as the comment marker.
			CSVStrategy strategy = new CSVStrategy(',','"','#');
			writer.setStrategy(strategy);
			for (int j = 1; j <= colCount; j++) {
				writer.print(meta.getColumnLabel(j));
			}
			writer.println();
			// The placeholder applies to VARCHAR, CLOB and other types; null TIMESTAMP and DATE
			// values are always written empty.
			String replaceNull = "null";
			if ("true".equalsIgnoreCase(this.setEmptyForNull)) {
				replaceNull = "";
			} 
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			// Up to batchSize rows per file, or every remaining row when batch import is off, in
			// which case only the end of the result set stops the loop; i ends as the number of
			// rows written.
			for(i = 0; i < info.getBatchSize() || !info.getBatchImport(); i++)
			{
				if(!rs.next()) {
					this.isWriting = false;
					break;
				}
				isRecordsFound = true;
				for (int col = 1; col <= colCount; col++) {
					int type = colType[col];
					if (type == Types.VARCHAR) {
						String s = rs.getString(col);
						// Null is replaced first so the newline replacement below never runs on
						// null.
						if (s == null) {
							s = replaceNull;
						}
						if ( convertNewLineToSpace) {
							s = s.replaceAll("\r", " ").replaceAll("\n", " ");
						}
						writer.print(s);
					} else if (type == Types.TIMESTAMP) {
						Timestamp	t = rs.getTimestamp(col);
						writer.print(t==null?"":df.format(t));
					}
					else if (type == Types.DATE) {
						// DATE values use the same dd/MM/yyyy HH:mm:ss pattern as timestamps.
						Date t = rs.getDate(col);
						writer.print(t==null?"":df.format(t));
					} else if (type == Types.CLOB) 
					{
						Clob clob = rs.getClob(col);
						if(clob == null)
						{
							writer.print(replaceNull);
						}
						else
						{
							BufferedReader br = null;
							try 
							{
								// The whole character stream is read into one cell, and the reader
								// is closed in finally even if reading fails.
								Reader read = clob.getCharacterStream();
								br = new BufferedReader(read);
								String line = null;
								StringBuilder sb = new StringBuilder();
								// readLine drops line terminators, so the CLOB's lines are joined
								// with a space, or with a line break when the flag is off.
								String lineBreak = "";
								while((line = br.readLine()) != null)
								{
									if ( convertNewLineToSpace) {
										line = line.replaceAll("\r", " ").replaceAll("\n", " ");
									}
									sb.append(lineBreak).append(line);
									lineBreak = convertNewLineToSpace ? " " : "\n";
								}
								writer.print(sb.toString());
							}
							finally
							{
								if(br != null)br.close();
							}
						}
					} 
					else {
						// Every other type is written in its toString form, with the same null
						// placeholder and newline handling as VARCHAR.
						Object obj = rs.getObject(col);
						String objAsStr = obj == null ? replaceNull : obj.toString();
						if ( convertNewLineToSpace) {
							objAsStr = objAsStr.replaceAll("\r", " ").replaceAll("\n", " ");
						}
						writer.print(objAsStr);
					}	
				}
				writer.println();
			}
		}finally{
			// Close errors are ignored; queueing happens only after this, so the file is flushed
			// before its name is queued.
			if(fw != null)
			{
				try{
					fw.close();
				}catch(Exception e){}
			}
		}
		// A fetch that found no row leaves a header-only file, which is deleted instead of queued.
		if(isRecordsFound){	
			queue.addLast(fileName);
		}else{
			new File(fileName).delete();
		}
		// Adds this batch's row count to the query's total; reached only when writing did not
		// throw.
		AdvancedUploader.queryIdVsUploadInfoMap.get(this.info.getId()).recordsWritten += i;
	}
	
	@Override
	public ImportResult importData(String tableURI, BufferedWriter logWriter,int queryId, String importType, ImportResult ir) throws IOException
	{
		String file = null;
		String canCommit = "false";
		try {
			file = queue.removeFirst();
		} catch (NoSuchElementException ex) {
			AdvancedUploader.setWriteStatus(queryId, AdvancedUploader.COMPLETED);
			AdvancedUploader.setUploadStatus(queryId, AdvancedUploader.COMPLETED);
			return null;
		}
		if (queue.size() == 0 && !isWriting) {
			isImporting = false;
			canCommit = "true";
		}
		try{
			String impIdStr = null;
			if(ir == null)
			{
				impIdStr = "start";
			}
			else
			{
				impIdStr = ir.getImpIdStr();
			}
			this.csvParams.put("ZOHO_IMPIDSTR", impIdStr);
			this.csvParams.put("ZOHO_ISBATCHIMPORT", "true");
			this.csvParams.put("ZOHO_CANCOMMIT", canCommit);
			ir = AdvancedUploader.getRc().importData(tableURI, importType, new File(file).getAbsoluteFile(), this.csvParams, true);
			if(ir != null)
			{
				ZohoReportUploadDataFromDB.LOGGER.log(Level.INFO," "+ir.getTotalRowCount()+" records uploaded for the query ID :: "+queryId);
				// A response with any warned rows logs the full result to the error log and sets
				// the tool's exit status to 65.
				if(ir.getRowsWithWarningsCount() > 0 )
				{
					ZohoReportUploadDataFromDB.LOGGER.log(Level.FINEST,ir.toString());
					AdvancedUploader.el.checkAndLogInfo("####################  ERROR OCCURRED WHILE USING UpladFromDB Tool ####################\n");
					AdvancedUploader.el.logError(ir.toString());
					AdvancedUploader.exitStatus = 65;
				}
				AdvancedUploader.queryIdVsUploadInfoMap.get(this.info.getId()).recordsUploaded += ir.getTotalRowCount();
				AdvancedUploader.queryIdVsUploadInfoMap.get(this.info.getId()).warningCount += ir.getRowsWithWarningsCount();
				logWriter.write(new java.util.Date()+" :: "+ file + " imported. \n\t\t Total Row Count = "+ ir.getTotalRowCount());
				logWriter.write(" :: Success Row Count = "+ir.getSuccessRowCount() +"  :: Warning Count = "+ir.getRowsWithWarningsCount());
				logWriter.newLine();
			}
			else
			{
				ZohoReportUploadDataFromDB.LOGGER.log(Level.INFO,"Uploaded. Error on parsing the response. So, not able to calculate uploaded row count for the query ID :: "+queryId);
			}
			// Deleted after every upload that returned, even when the response could not be
			// parsed.
			new File(file).delete();
			return ir;
		}catch(Exception ex){
			AdvancedUploader.setUploadStatus(queryId, AdvancedUploader.ERROR);
			AdvancedUploader.logException(ex, null, AdvancedUploader.ERROR_ON_UPLOAD);
		}
		return null;
	}

	@Override
	public HashMap<String, Object> getCsvParams() {
		return csvParams;
	}


	public void setCsvParams(HashMap<String, Object> csvParams) {
		this.csvParams = csvParams;
	}

	@Override
	public InfoFromXML getInfo() {
		return info;
	}


	public void setInfo(InfoFromXML info) {
		this.info = info;
	}


	/**
	 * Returns the live deque, so callers see files as they are queued and removed.
	 */
	@Override
	public LinkedBlockingDeque<String> getQueue() {
		return queue;
	}


	public void setQueue(LinkedBlockingDeque<String> queue) {
		this.queue = queue;
	}

	@Override
	public String getDirectory() {
		return directory;
	}


	public void setDirectory(String directory) {
		this.directory = directory;
	}


	@Override
	public boolean isWriting() {
		return isWriting;
	}


	public void setWriting(boolean isWriting) {
		this.isWriting = isWriting;
	}


	@Override
	public boolean isImporting() {
		return isImporting;
	}


	public void setImporting(boolean isImporting) {
		this.isImporting = isImporting;
	}



}
