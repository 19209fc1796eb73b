/*
 * Pairs a log entry with the logger that will process it on the queue thread.
 */
package com.hp.jcore.logger;

class LogQElement {
	public Logger _logger;
	public LogEntry _entry;
	
	public LogQElement(Logger l, LogEntry entry) {
		_logger = l;
		_entry = entry;
	}
}
