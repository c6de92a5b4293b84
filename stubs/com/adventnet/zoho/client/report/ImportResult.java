// Stand-in for the reporting service's Java client library, which cannot be had here (see README.md).
package com.adventnet.zoho.client.report;

/**
 * Stand-in for the reporting service's client library (see ReportClient): the outcome of one
 * import call, or the totals of several.
 */
public class ImportResult {

    private long totalRowCount;
    private long successRowCount;
    private long rowsWithWarningsCount;
    private final StringBuilder importErrors = new StringBuilder();
    private String impIdStr;
    private boolean lastBatchCommitted;

    ImportResult(String impIdStr, boolean lastBatchCommitted) {
        this.impIdStr = impIdStr;
        this.lastBatchCommitted = lastBatchCommitted;
    }

    void addRow(boolean imported, String warning) {
        totalRowCount++;
        if (imported) {
            successRowCount++;
        } else {
            rowsWithWarningsCount++;
            importErrors.append(warning).append('\n');
        }
    }

    void add(ImportResult batch) {
        totalRowCount += batch.totalRowCount;
        successRowCount += batch.successRowCount;
        rowsWithWarningsCount += batch.rowsWithWarningsCount;
        importErrors.append(batch.importErrors);
    }

    /** Rows read from the file, imported or not. */
    public long getTotalRowCount() {
        return totalRowCount;
    }

    public long getSuccessRowCount() {
        return successRowCount;
    }

    public long getRowsWithWarningsCount() {
        return rowsWithWarningsCount;
    }

    public String getImportErrors() {
        return importErrors.toString();
    }

    public String getImpIdStr() {
        return impIdStr;
    }

    public boolean isLastBatchCommitted() {
        return lastBatchCommitted;
    }

    @Override
    public String toString() {
        return "Import ID: " + impIdStr + "\nTotal Row Count: " + totalRowCount + "\nSuccess Row Count: "
                + successRowCount + "\nWarnings: " + rowsWithWarningsCount + "\nLast Batch Committed: "
                + lastBatchCommitted + "\nImport Errors:\n" + importErrors;
    }
}
