// Stand-in for the reporting service's Java client library, which cannot be had here (see README.md).
package com.adventnet.zoho.client.report;

/**
 * Stand-in for the reporting service's client library (see ReportClient): an error that the
 * service answers with, carrying its error code.
 */
public class ServerException extends Exception {

    private final int errorCode;

    public ServerException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
