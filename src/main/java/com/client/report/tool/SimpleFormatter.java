/*
 * Formats each log record as a new line, then the formatting time with zone, a colon and the
 * message. The record's own timestamp is not used.
 */
package com.client.report.tool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SimpleFormatter extends Formatter
{
    /**
     * The Date and the formatter are shared across calls, which is why format is synchronized.
     */
    Date dat = new Date();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");

    @Override
    public synchronized String format (LogRecord record)
	{
       	dat.setTime(System.currentTimeMillis());
		final StringBuilder sb = new StringBuilder();
		sb.append("\n");
		sb.append(sdf.format(dat));
		sb.append(":");
		sb.append(formatMessage(record));
		return sb.toString();
	}
}
