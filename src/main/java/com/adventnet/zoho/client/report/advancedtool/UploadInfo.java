package com.adventnet.zoho.client.report.advancedtool;

/**
 * Progress of one query, shared by its writer and import threads and the status display. Status
 * values are the codes named in AdvancedUploader (NOT_STARTED to ERROR).
 */
public class UploadInfo {

    private int queryId;
    private String dbName;
    private String tableName;
    private volatile int writeStatus = AdvancedUploader.NOT_STARTED;
    private volatile int uploadStatus = AdvancedUploader.NOT_STARTED;

    /**
     * Each counter is updated by one thread only: the writer adds to recordsWritten, the importer
     * to the other two.
     */
    public volatile long recordsWritten = 0;
    public volatile long recordsUploaded = 0;
    public volatile long warningCount = 0;

    public int getQueryId() {
        return queryId;
    }

    public void setQueryId(int queryId) {
        this.queryId = queryId;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public int getWriteStatus() {
        return writeStatus;
    }

    public void setWriteStatus(int writeStatus) {
        this.writeStatus = writeStatus;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }
}
