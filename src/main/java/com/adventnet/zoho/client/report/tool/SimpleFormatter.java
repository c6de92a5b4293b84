/*
 * Log formatter that puts a newline and the current time, with time zone, before each message; it
 * is synchronized because one Date and one SimpleDateFormat are reused.
 */
package com.adventnet.zoho.client.report.tool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SimpleFormatter extends Formatter {
    
    Date dat = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
    
	@Override
	public synchronized String format(LogRecord record) {
    	dat.setTime(System.currentTimeMillis());
		return "\n"+sdf.format(dat)+":"+formatMessage(record);
	}
}
