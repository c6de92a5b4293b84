/*
 * Entry point that hands its arguments to the CSV uploader.
 */
package com.client.report.tool;

public class CSVUploader
{
       public static void main(String args[]) throws Throwable
       {
          com.adventnet.zoho.client.report.tool.CSVUploader.main(args);
       }
}
