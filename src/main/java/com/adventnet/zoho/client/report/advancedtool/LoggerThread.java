/*
 * Shows every query's progress on the console and ends the program once uploading stops. The table
 * is built from shared AdvancedUploader state: counts and statuses come from
 * queryIdVsUploadInfoMap, and dependency sets from queryIdVsXMLInfo. After the drawing loop, one
 * last table is printed only when no error is recorded. The end time follows, then quitAbnormally
 * if errorOccurred is set, and then quitNormally.
 */
package com.adventnet.zoho.client.report.advancedtool;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Console progress table, redrawn every 300 ms while any query has upload status below COMPLETED
 * and no error is recorded.
 */
public class LoggerThread extends Thread {
    /**
     * Indexed directly by the numeric write and upload status. For example, status 2 prints "In
     * Progress", and a value outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    String status[] = {"Not Started","Waiting","In Progress","Completed","Error","Stopped"};
    /**
     * Replaced with a fresh iterator on every isUploading call.
     */
    Iterator<Map.Entry<Integer, UploadInfo>> keys;
    Date startTime;
    String os;
    @Override
    public void run(){    
        // Any exception, including an interrupt during a sleep, is rethrown as a RuntimeException,
        // which skips the quit calls below.
        try {
            os = System.getProperty("os.name");
            startTime = new Date();
            while(isUploading() && AdvancedUploader.hasNoErrors()){
                printStatus();
                Thread.sleep(300);
            }
            // After an error the final redraw and its 3 s pause are skipped.
            if(AdvancedUploader.hasNoErrors()){
                Thread.sleep(3000);
                printStatus();
            }
            System.out.println("End Time : " + new Date());
            if(AdvancedUploader.errorOccurred){
                AdvancedUploader.quitAbnormally();
            }
            AdvancedUploader.quitNormally();
       } catch(Exception ex){
               throw new RuntimeException("Error in generating status of the uploading process.",ex);
	}
    }
    private void printStatus() throws InterruptedException{                
                // On Windows the screen is pushed away with 200 blank lines after a 500 ms pause.
                // Elsewhere the ANSI sequence ESC[2J clears the display.
                if(os.startsWith("Win")){
                    Thread.sleep(500);
                    for(int i=0;i<200;i++){
                        System.out.println();
                    }
                }else{
                    System.out.print("\033[2J");
                    System.out.flush();             
                }
                System.out.println("Start Time : " + startTime);
                System.out.println("-------------------------------------------------------------------------------------------------------");                
                System.out.println("| Query Id | Records Written | Records Uploaded | Warning Count | Writing Process | Uploading Process |");
                System.out.println("-------------------------------------------------------------------------------------------------------");    
               // Ids are looked up as 1 through the map's size, so the map's keys are expected to
               // be exactly those consecutive numbers.
               for(int i=1; i<= AdvancedUploader.queryIdVsUploadInfoMap.size(); i++){
                     UploadInfo log = AdvancedUploader.queryIdVsUploadInfoMap.get(i);
                     String waitingFor = "";
                     // A waiting query gets its dependency ids appended in the set's iteration
                     // order. For example, dependencies 2 and 3 print "Waiting for 2,3", and an
                     // empty set adds nothing.
                     if(log.getUploadStatus() == AdvancedUploader.WAITING){
                        Set<Integer> dependentQueries = AdvancedUploader.queryIdVsXMLInfo.get(log.getQueryId()).getDependentQueries();
                        Iterator<Integer> it = dependentQueries.iterator();
                        if(it.hasNext())
                            waitingFor += " for ";
                        while(it.hasNext()){
                            waitingFor += it.next();
                            if(it.hasNext())
                                waitingFor += ",";
                        }
                     }
		     // Fixed widths keep the columns lined up under the header. A longer value, such as a
		     // long dependency list, widens only its own row.
		     System.out.printf("| %5d    | %12d    | %12d     | %11d   | %13s   | %17s |\n",
                                       log.getQueryId(), log.recordsWritten, log.recordsUploaded, log.warningCount, status[log.getWriteStatus()], status[log.getUploadStatus()] + waitingFor);
                }               
               System.out.println("-------------------------------------------------------------------------------------------------------");
    }
    /**
     * Returns true as soon as any query's upload status is below COMPLETED. An empty map returns
     * false, so the drawing loop ends at once.
     */
    private boolean isUploading(){
        keys = AdvancedUploader.queryIdVsUploadInfoMap.entrySet().iterator(); 
        while(keys.hasNext()) {
             Map.Entry<Integer, UploadInfo> entry = keys.next();
             if((entry.getValue()).getUploadStatus() < AdvancedUploader.COMPLETED)
                 return true;
        }
        return false;
    }
}
