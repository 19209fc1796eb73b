/*
 * Turns a row of fields into one log line and supplies optional head and tail tags.
 */
package com.hp.jcore.logger;

public interface LogFileEntryFormatter {
	
	public String format(String[] fields);
	public String getHeadTag();
	public String getTailTag();
	
}
