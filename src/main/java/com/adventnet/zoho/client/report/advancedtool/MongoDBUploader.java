/*
 * Writes MongoDB query results to numbered UTF-8 CSV files in batches and uploads those files one
 * by one through the shared report client. fetchDbAndWriteCsv reads from the MongoDB wrapper's
 * cursor, follows dotted field paths into nested documents and lists, and appends the name of each
 * file that got rows to a deque. importData removes the oldest name, uploads it as one step of a
 * batch import chained by the previous ImportResult, then deletes the file. Once the cursor is
 * exhausted isWriting turns false, and the upload that empties the queue after that is sent with
 * commit set.
 */
package com.adventnet.zoho.client.report.advancedtool;

import com.adventnet.zoho.client.report.ImportResult;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;

import org.bson.types.ObjectId;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;

public class MongoDBUploader implements Uploader
{
	private MongoDB mongo = null;
	/**
	 * Names of finished CSV files waiting for upload, oldest first; fetchDbAndWriteCsv appends to
	 * the end and importData removes from the front.
	 */
	private LinkedBlockingDeque <String> queue = new LinkedBlockingDeque<String>();
	/**
	 * Stays true until a fetch finds the cursor empty; importData allows a commit only after it is
	 * false.
	 */
	private boolean isWriting = true;
	/**
	 * Turned false by importData when it takes the last queued file after writing has ended.
	 */
	private boolean isImporting = true;
	/**
	 * Parsed from SET_SPACE_FOR_NEWLINE, default true; when set, CR and LF inside string values
	 * become spaces so each record stays on one CSV line.
	 */
	private Boolean convertNewLineToSpace;

	public MongoDBUploader (MongoDB mongo, HashMap<String, Object> csvParams,Properties commonProperties)
	{
		this.mongo = mongo;
		// The CSV parameters live on the MongoDB object, and importData and getCsvParams read and
		// change that same map.
		this.mongo.setCsvParams(csvParams); 
		convertNewLineToSpace = Boolean.parseBoolean(commonProperties.getProperty("SET_SPACE_FOR_NEWLINE", "true"));
	}

	@Override
	public void fetchDbAndWriteCsv(int fileCount) throws Exception {
		InfoFromXML info = mongo.getInfo();
		String alias = info.getAlias();
		int batchSize = info.getBatchSize();
		// The directory is joined without a separator, so it must already end with one; fileCount
		// 3 gives a name ending in file3.csv.
		String fileName = mongo.getDirectory() + "file"+ fileCount +".csv";
		File file= new File(fileName);
		Writer fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		CSVPrinter writer = new CSVPrinter(fw);
		CSVStrategy strategy = CSVStrategy.DEFAULT_STRATEGY;
		writer.setStrategy(strategy);
		// Missing, null or unsupported values are written as the text null, or as an empty cell
		// when setEmptyForNull is "true" in any letter case.
		String emptyForNull = "null";
		if ("true".equalsIgnoreCase(mongo.getSetEmptyForNull())) {
			emptyForNull = "";	
		}
		Map<String, String>	map = null;
		if(alias != null && !alias.equals(""))
		{
			map = mongo.fieldAliasMap(alias);
		}
		// Splitting all the fields which contains "." into array and using it for whole records
		String dotSepFields [][] = mongo.splitFieldsByDot(mongo.getFieldNames(), mongo.getFieldNamesLength());
		try 
		{
			String[] fieldNames = mongo.getFieldNames();
			int totFields = mongo.getFieldNamesLength();
			// Aliases only rename header cells; a field with no alias keeps its own name, and
			// column order always follows getFieldNames.
			if( map != null ){
				for (int i = 0; i < totFields; i++) 
				{
					String field = fieldNames[i];
					boolean containsKey = map.containsKey(field);
					if(containsKey)
					{
						String aliasField = map.get(field);
						writer.print(aliasField);
					}
					else 
					{
						writer.print(field);
					}
				}
			}
			else 
			{
				for (int i = 0; i < totFields; i++) 
				{
					writer.print(fieldNames[i]);
				}
			}
			if(info.getExtractDateFromObjectId()){
				writer.print(info.getExtractedDateColumnName());
			}
			writer.println();
			String tempField = null;
			int j=0; Object obj = null;
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			int dotSplitLength = 0;
			boolean isRecordsFound = false;
			int i ;
			// In batch mode the loop stops after batchSize documents; with batch import off the
			// condition is always true, so only an empty cursor ends it and the whole result goes
			// into one file. i ends as the number of documents written, e.g. 250 when batchSize is
			// 1000 and only 250 remain.
			for(i = 0; i < batchSize || !mongo.getInfo().getBatchImport(); i++){
				if(!mongo.dbCursor.hasNext()){
					this.isWriting = false;
					break;
				}
				isRecordsFound = true;
				DBObject dbObject = mongo.dbCursor.next();	 
				DBObject tempDbObject = dbObject;
				// Walks each field path part by part. For path a.b on {a:{b:5}}, part a gives a
				// document to descend into and part b gives 5 at the last part. If a were a
				// scalar, the walk stops with parts left and the value becomes null. A list is
				// entered only when the next part is all digits, as in tags.0; otherwise the list
				// itself ends the walk and, like a document, is written as the null placeholder.
				for(int index = 0; index < dotSepFields.length; index++){
					dotSplitLength = dotSepFields[index].length;
					do{
						tempField = dotSepFields[index][j];
						obj = tempDbObject.get(tempField);
						j++;
						if (obj instanceof BasicDBObject || obj instanceof BasicDBList){
							if(obj instanceof BasicDBList && (j >= dotSplitLength || !dotSepFields[index][j].matches("\\d+"))){
								break;
							}
							tempDbObject = (DBObject) obj;
						}else{
							if(j < dotSplitLength){
								obj = null;
							}
							break;
						}
					}while(j < dotSplitLength);

					if(obj instanceof String) {
						if ( convertNewLineToSpace) {
							writer.print(obj.toString().replaceAll("\r", " ").replaceAll("\n", " "));
						}else {
							writer.print(obj.toString());
						}
					}
					 else if ((obj instanceof Double) || (obj instanceof Long) || (obj instanceof Integer) || (obj instanceof ObjectId) || (obj instanceof Boolean)) {
							writer.print(obj.toString());
					} else if(obj instanceof Date){
						// A date in any column sets the shared flag that later makes the upload
						// declare the dd/MM/yyyy HH:mm:ss format.
						if(!mongo.colsHasDateType){
							mongo.colsHasDateType = true;
						}
						writer.print(df.format(obj));
				 	} else {
				 		writer.print(emptyForNull);
					}
					// j and tempDbObject are shared by all fields, so they must be reset before
					// the next path is walked.
					j=0;
					tempDbObject = dbObject;
				}
				// The extra column takes the creation time held in _id, which must be an ObjectId
				// for the cast to hold.
				if(info.getExtractDateFromObjectId()){
					if(!mongo.colsHasDateType){
						mongo.colsHasDateType = true;
					}
					ObjectId objId = (ObjectId)tempDbObject.get("_id");
					writer.print(df.format(new Date(objId.getTime())));
				}
				writer.println();
			}
			// A fetch that found no document leaves a header-only file, which is deleted instead
			// of queued.
			if(isRecordsFound){
				if(mongo.colsHasDateType){
					mongo.getCsvParams().put("ZOHO_DATE_FORMAT","dd/MM/yyyy HH:mm:ss");
				}
				queue.addLast(fileName);
			}else{
				new File(fileName).delete();
			}
			AdvancedUploader.queryIdVsUploadInfoMap.get(info.getId()).recordsWritten += i;
		} finally {
			// An error reaches WriterThread, which logs it and marks the query's writing as failed.
			fw.close();
		}
	}

	@Override
	public ImportResult importData(String tableURI, BufferedWriter logWriter, int queryId, String importType, ImportResult ir) throws IOException
	{
		String file = null;
		String canCommit = "false";
		try {
			file = queue.removeFirst();
		}catch (NoSuchElementException ex) {
			AdvancedUploader.setWriteStatus(queryId, AdvancedUploader.COMPLETED);
			AdvancedUploader.setUploadStatus(queryId, AdvancedUploader.COMPLETED);
			return null;
		}
		// Commit is asked only for the last queued file after writing ended; with file1 and file2
		// queued and writing done, file1 is sent with false and file2 with true.
		if(queue.size() == 0 && !isWriting){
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
			// These keys overwrite the shared CSV parameters before each upload, so every call
			// sends its own step values.
			mongo.getCsvParams().put("ZOHO_IMPIDSTR", impIdStr);
			mongo.getCsvParams().put("ZOHO_ISBATCHIMPORT", "true");
			mongo.getCsvParams().put("ZOHO_CANCOMMIT", canCommit);
			ir = AdvancedUploader.getRc().importData(tableURI, importType, new File(file).getAbsoluteFile(), mongo.getCsvParams(), true);
			if(ir != null)
			{
				ZohoReportUploadDataFromDB.LOGGER.log(Level.INFO, ir.getTotalRowCount()+" records uploaded for the query ID :: "+queryId);
				AdvancedUploader.queryIdVsUploadInfoMap.get(mongo.getInfo().getId()).recordsUploaded += ir.getTotalRowCount();
				AdvancedUploader.queryIdVsUploadInfoMap.get(mongo.getInfo().getId()).warningCount += ir.getRowsWithWarningsCount();	
				logWriter.write(new Date()+" :: "+ file + " imported.\n\t\tTotal Row Count = "+ ir.getTotalRowCount());
				logWriter.write(" :: Success Row Count = "+ir.getSuccessRowCount() +"  :: Warning Count = "+ir.getRowsWithWarningsCount());
				logWriter.newLine();
			}
			else
			{
				ZohoReportUploadDataFromDB.LOGGER.log(Level.INFO, "Uploaded. Error on parsing the response. So, not able to calculate uploaded row count for the query ID :: "+queryId);
			}
			// The file is removed even when the response could not be parsed; a failed delete is
			// ignored.
			try{
				new File(file).delete();
			}catch(Exception e){}
			return ir;
		}catch(Exception ex)
		{
			AdvancedUploader.setUploadStatus(queryId, AdvancedUploader.ERROR);
			AdvancedUploader.logException(ex, null, AdvancedUploader.ERROR_ON_UPLOAD);
		}
		return null;
	}

	@Override
	public InfoFromXML getInfo() 
	{
		return mongo.getInfo();
	}

	@Override
	public LinkedBlockingDeque<String> getQueue() 
	{
		return queue;
	}

	@Override
	public HashMap<String, Object> getCsvParams() 
	{
		return mongo.getCsvParams();
	}

	public void setImporting(boolean isImporting) 
	{
		this.isImporting = isImporting;
	}

	@Override
	public boolean isImporting() 
	{
		return isImporting;
	}

	public void setWriting(boolean isWriting) 
	{
		this.isWriting = isWriting;
	}

	@Override
	public boolean isWriting() 
	{
		return isWriting;
	}

	@Override
	public String getDirectory() 
	{
		return mongo.getDirectory();
	}
}
