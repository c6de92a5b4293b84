/*
 * Runs the import half of one query on its own thread. It first blocks in checkDependency until
 * every query this one depends on has finished. It then polls until this query's write status has
 * reached IN_PROGRESS and a slot under the shared thread cap is free, and calls importData until
 * writing ends or an error appears. Statuses live in static AdvancedUploader maps keyed by query
 * id: write status is read here and set to STOPPED on error, and upload status moves from WAITING
 * through IN_PROGRESS to COMPLETED or ERROR. Progress lines go to a per-query stats file in the
 * temp log folder.
 */
package com.adventnet.zoho.client.report.advancedtool;

import com.adventnet.zoho.client.report.ImportResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

public class ImportThread extends Thread {
    private Uploader importer;
    public ImportThread(Uploader importer){
        this.importer = importer;
    }
    @Override
    public void run(){
         int queryId = importer.getInfo().getId();
         // Kept as a local copy so it can be switched to APPEND partway through without touching
         // the shared query info.
         String importType = importer.getInfo().getImportType();
         // For query 7 this gives <tempLogFolder>/Query_7_import_stats.txt, one file per query id.
         String tempLogFileName = InfoFromXML.getTempLogFolderName()+File.separator + "Query_" + queryId + "_" + "import_stats.txt";
         BufferedWriter logWriter = null;
         // Must run before the polling loop. It sets upload status WAITING and may set ERROR,
         // which the checks below then obey.
         checkDependency();
         while(true){
            // Starts only when this query's write status has reached IN_PROGRESS or beyond and a
            // slot under the shared thread cap is free, which it then takes. Otherwise it polls
            // every 5 seconds.
            if(AdvancedUploader.getWriteStatus(queryId) >= AdvancedUploader.IN_PROGRESS
                    && AdvancedUploader.takeThreadSlot(AdvancedUploader.noOfImportThreadsRunning)){
                try {
                    // Opened in append mode, so lines from earlier runs for the same query id are
                    // kept and a blank line separates this run from them.
                    logWriter = new BufferedWriter(new FileWriter(tempLogFileName,true));
                    logWriter.newLine();
                    logWriter.write(new Date() + " :: Import process started for the query " + queryId);
                    logWriter.newLine();
                    // A failed dependency has set upload status ERROR, which the import loop below
                    // obeys.
                    if(!hasErrorOnUpload())
                        AdvancedUploader.setUploadStatus(queryId, AdvancedUploader.IN_PROGRESS); 
                    HashMap<String, Object> csvParams = importer.getCsvParams();
                    // The key must be present in the CSV parameters, since its value is
                    // dereferenced directly.
                    String dbOwnerEmail = csvParams.get("DBOWNER_EMAIL_ADDRESS").toString();
                    String dbName = importer.getInfo().getDbName();
                    String tableName = importer.getInfo().getTableName();
                    String tableURI = null;
                    // Holds the previous batch's result and is fed back into each next importData
                    // call. It is null before the first batch.
                    ImportResult ir = null;
                    try {
                        tableURI = AdvancedUploader.getRc().getURI(dbOwnerEmail, dbName, tableName);
                    } catch (IOException ex) {
                        // tableURI stays null here, but upload status ERROR makes the import loop
                        // below exit at once.
                        AdvancedUploader.setUploadStatus(queryId, AdvancedUploader.ERROR); 
                        AdvancedUploader.logException(ex, null, -1);
                    }
                    try {
                        // Keeps importing while the uploader is active and neither write nor
                        // upload reports ERROR. With abortOnError set, an error anywhere also
                        // ends the loop.
                        while((importer.isImporting() && !hasErrorOnWrite() && !hasErrorOnUpload())&&(!AdvancedUploader.abortOnError || !AdvancedUploader.errorOccurred)){
                            // An empty queue while the writer is still running means no data has
                            // arrived yet, so the thread sleeps 2 s and checks again. In every
                            // other case, including an empty queue after writing has finished,
                            // importData is called.
                            if(importer.getQueue().size() == 0 && importer.isWriting()){
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException ex) {
                                    // An interruption is only logged and the loop carries on with
                                    // its normal conditions.
                                    logWriter.write(new Date() + " :: Import process interrupted");
                                    logWriter.newLine();
                                }
                            }else {
                                // TRUNCATEADD is used only until a batch reports its last batch
                                // committed. After that every later call passes APPEND instead.
                                if(importType.equalsIgnoreCase("TRUNCATEADD") && ir != null && ir.isLastBatchCommitted()){
                                    importType = "APPEND";
                                }
                                ir = importer.importData(tableURI, logWriter, queryId, importType, ir);
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure inside the import loop marks the upload as ERROR, so the
                        // check below also sets write status STOPPED.
                        AdvancedUploader.setUploadStatus(queryId, AdvancedUploader.ERROR);
                        AdvancedUploader.logException(ex, null, -1);
                    }
                    // Error on either side ends with upload ERROR and write STOPPED. Otherwise
                    // COMPLETED releases any other ImportThread waiting on this query in
                    // checkDependency, and LoggerThread stops counting it as still uploading.
                    if(hasErrorOnWrite() || hasErrorOnUpload()){
                        AdvancedUploader.setUploadStatus(queryId, AdvancedUploader.ERROR); 
                        AdvancedUploader.setWriteStatus(queryId, AdvancedUploader.STOPPED);
                    }else{
                        logWriter.write(new Date() + " :: Import process completed.");
                        AdvancedUploader.setUploadStatus(queryId, AdvancedUploader.COMPLETED);
                    }
                    // File.delete removes only a file or an empty directory, and its false result
                    // on failure is ignored here.
                    new File(importer.getDirectory()).delete();
                } catch (IOException ex) {
                    AdvancedUploader.logException(ex, null, -1);
                }finally{
                    // Runs on every exit from the started branch, so the slot taken by
                    // takeThreadSlot is always given back, even after an exception.
                    AdvancedUploader.noOfImportThreadsRunning.decrementAndGet();
                    try {
                        if (logWriter != null) {
                            logWriter.flush();
                            logWriter.close();
                        }
                    } catch (IOException ex) {
                    }
                }
                // Each thread imports once and then ends. The outer loop only repeats while it is
                // still waiting to start.
                return;
            }else{
                try {
                    // Checked again every 5 s. An interrupt is ignored and polling simply
                    // continues.
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                }
            }
         }
    }
    /**
     * Status is read again on each call, so a change made by another thread is seen at the next
     * loop check.
     */
    private boolean hasErrorOnWrite(){
        if(AdvancedUploader.getWriteStatus(importer.getInfo().getId()) == AdvancedUploader.ERROR)
            return true;
        else
            return false;
    }
    private boolean hasErrorOnUpload(){
        if(AdvancedUploader.getUploadStatus(importer.getInfo().getId()) == AdvancedUploader.ERROR)
            return true;
        else
            return false;
    }
    /**
     * Called once at the start of run and blocks that thread for as long as any dependency is
     * unfinished.
     */
    private void checkDependency(){
        // WAITING is set before anything else, so the console table shows this query as waiting,
        // together with its dependency ids.
        AdvancedUploader.setUploadStatus(importer.getInfo().getId(), AdvancedUploader.WAITING); 
        InfoFromXML info = importer.getInfo();
        // With an empty dependency set nothing is waited on and the status stays WAITING until run
        // sets IN_PROGRESS.
        if(info.getDependentQueries().size() != 0){
            for(int dependentQueryId : info.getDependentQueries()){
                // Blocks until each dependency reaches upload status COMPLETED. If one ends with
                // ERROR on either side, this query is marked ERROR and the wait on that dependency
                // stops, but the remaining dependencies are still waited on.
                while(AdvancedUploader.getUploadStatus(dependentQueryId) != AdvancedUploader.COMPLETED){
                    if(AdvancedUploader.getUploadStatus(dependentQueryId) == AdvancedUploader.ERROR || AdvancedUploader.getWriteStatus(dependentQueryId) == AdvancedUploader.ERROR){
                        AdvancedUploader.setUploadStatus(info.getId(), AdvancedUploader.ERROR);
                        break;
                    }else{
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }
    }
}
