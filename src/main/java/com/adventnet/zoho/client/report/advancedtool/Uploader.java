/*
 * Describes one query's data source as WriterThread drives it. While isWriting holds,
 * fetchDbAndWriteCsv is called with file numbers 1, 2, and so on, pausing whenever getQueue's size
 * reaches the query's queue size. importData receives the previous ImportResult of the same query.
 */
package com.adventnet.zoho.client.report.advancedtool;

import com.adventnet.zoho.client.report.ImportResult;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;

public interface Uploader {
	
	InfoFromXML getInfo();
	
	LinkedBlockingDeque<String> getQueue();
	
	void fetchDbAndWriteCsv(int fileCount) throws Exception;
	
	HashMap<String, Object> getCsvParams();
	
	boolean isWriting();
	
	boolean isImporting();
	
	ImportResult importData(String tableURI, BufferedWriter logWriter, int queryId, String importType, ImportResult prevImportResult) throws IOException;
	
	String getDirectory();
}
