// Stand-in for the reporting service's Java client library, which cannot be had here (see README.md).
package com.adventnet.zoho.client.report;

/**
 * Stand-in for the reporting service's client library (see ReportClient): the connection
 * settings. They are kept as given; only the server URL is read again, in the URIs.
 */
public class BaseClient {

    protected String reportServerURL = "http://localhost";
    protected String iamServerURL;
    protected String proxyHost;
    protected int proxyPort;
    protected String proxyUserName;
    protected String proxyPassword;
    protected String proxyType;
    protected boolean ntlmProxy;
    protected int connectionTimeOut;
    protected int readTimeout;
    protected int batchRetryCount;
    protected boolean domainAuthorization;
    protected boolean skipParseError;

    public void setReportServerURL(String url) {
        reportServerURL = url;
    }

    public void setIamServerURL(String url) {
        iamServerURL = url;
    }

    public void setProxy(String host, int port, String userName, String password, String type) {
        proxyHost = host;
        proxyPort = port;
        proxyUserName = userName;
        proxyPassword = password;
        proxyType = type;
    }

    public void setNTLMProxy(String host, int port, String userName, String password, String type) {
        setProxy(host, port, userName, password, type);
        ntlmProxy = true;
    }

    public void setConnectionTimeOut(int millis) {
        connectionTimeOut = millis;
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    public void setBatchRetryCountOnFailure(int count) {
        batchRetryCount = count;
    }

    public void setDomainAuthorization() {
        domainAuthorization = true;
    }

    public void skipParseError() {
        skipParseError = true;
    }
}
