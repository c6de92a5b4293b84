/*
 * Holds the settings of one query read from the queries XML: the SQL or MongoDB source, the target
 * table and import type, batching limits, and the ids of earlier queries it must wait for. Each
 * instance is filled through its setters and then read by the threads that run the query. The
 * temporary log folder is a static field, so every query in a run shares the same value. Most
 * setters store their argument unchanged; only setBatchImport turns a string into a flag.
 */
package com.adventnet.zoho.client.report.advancedtool;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One Query element of database_sql_queries.xml, as AdvancedUploader.parseXML reads it.
 */
public class InfoFromXML {

    /**
     * Folder of this run's temporary logs, set once before any query thread starts.
     */
    private static String tempLogFolderName;

    /**
     * Query number; other queries refer to this value in their dependentQueries sets.
     */
    private int id;
    private String query;
    private String dbName;
    private String tableName;
    private String importType;
    /**
     * Kept as the raw attribute text; this class does not split it into column names.
     */
    private String matchingCols;
    private String selectCols;
    /**
     * Both stay 0 when the XML gives no value, because no other default is set here.
     */
    private int skipTop;
    private int batchSize;
    /**
     * Files written ahead of the import; the writer waits while the queue holds this many.
     */
    private int queueSize = 5;
    /**
     * Defaults to true, so a Query without a batchimport attribute is uploaded in batches.
     */
    private boolean batchImport = true;

    /* MongoDB */
    private String collectionName;
    private String fields;
    private String alias;
    /**
     * Boxed, so a caller can store null through the setter; the initial value is FALSE rather than
     * null.
     */
    private Boolean extractDateFromObjectId = Boolean.FALSE;
    private String extractedDateColumnName;

    /**
     * Ids of the earlier queries whose upload must complete before this one starts.
     */
    private final Set<Integer> dependentQueries = new LinkedHashSet<Integer>();

    /**
     * Static, so all queries in the run read the same folder, whichever instance is in hand.
     */
    public static String getTempLogFolderName() {
        return tempLogFolderName;
    }

    public static void setTempLogFolderName(String folderName) {
        tempLogFolderName = folderName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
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

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public String getMatchingCols() {
        return matchingCols;
    }

    public void setMatchingCols(String matchingCols) {
        this.matchingCols = matchingCols;
    }

    public String getSelectCols() {
        return selectCols;
    }

    public void setSelectCols(String selectCols) {
        this.selectCols = selectCols;
    }

    public int getSkipTop() {
        return skipTop;
    }

    public void setSkipTop(int skipTop) {
        this.skipTop = skipTop;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    /**
     * False only when the batchimport attribute says "false": the whole result then goes in one
     * file.
     */
    public boolean getBatchImport() {
        return batchImport;
    }

    public void setBatchImport(String batchImport) {
        // The argument must not be null, because trim() runs first. Ignoring case and surrounding
        // spaces, only "false" turns batching off: " FALSE " gives false, while "no" or "" gives
        // true.
        this.batchImport = !"false".equalsIgnoreCase(batchImport.trim());
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Boolean getExtractDateFromObjectId() {
        return extractDateFromObjectId;
    }

    public void setExtractDateFromObjectId(Boolean extractDateFromObjectId) {
        this.extractDateFromObjectId = extractDateFromObjectId;
    }

    public String getExtractedDateColumnName() {
        return extractedDateColumnName;
    }

    public void setExtractedDateColumnName(String extractedDateColumnName) {
        this.extractedDateColumnName = extractedDateColumnName;
    }

    /**
     * Returns the field itself rather than a copy, so callers add ids straight into it;
     * LinkedHashSet keeps them in the order they were added and drops duplicates.
     */
    public Set<Integer> getDependentQueries() {
        return dependentQueries;
    }
}
