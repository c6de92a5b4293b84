/*
 * Entry point that hands its arguments unchanged to the DB upload tool.
 */
package com.client.report.tool;

import com.adventnet.zoho.client.report.tool.ZohoReportUploadDataFromDB;

public class UploadDataFromDB
{
	public static void main(String args[]) throws Exception
	{
		ZohoReportUploadDataFromDB.main(args);
	}
}
