/*
 * A Tracer that takes an entry as several string fields. It joins them into one line with the
 * logger's entry formatter and passes that line to the Tracer's single-string trace. The formatter
 * is fetched from m_logger on first use and cached, so m_logger must be non-null by the first
 * trace call. trace1 through trace8 fix the severity to their digit.
 */
package com.hp.jcore.logger;

import com.hp.jcore.util.PropertyDB;

public class FormattedTracer extends Tracer {
		
	/**
	 * Null until the first trace call. There is no synchronization, so concurrent first calls may
	 * each fetch and store it.
	 */
	private LogFileEntryFormatter _formatter;
	
	public FormattedTracer(LoggerDB pdb, String propertyKey, Logger logger, String category, LocalLoggerService logServ, long clientID, String clientIP) {
		super(pdb, propertyKey, logger, category, logServ, clientID, clientIP);
	}
	
	protected FormattedTracer(String name, String propertyKey, String category, PropertyDB pdb) {
		super(name, propertyKey,category,pdb);
	}
	
	protected FormattedTracer(String name, String propertyKey, String category, String dbFile) {
		super(name, propertyKey, category, dbFile);
	}
	
	public boolean getIsFormatted() {
		return true;
	}
	
	/**
	 * If the logger's formatter is CSVEntryFormatter, trace(3, "a", "b,c") sends the line a,"b,c"
	 * at severity 3.
	 */
	public void trace(int severity, String... content) {
		if(_formatter==null) {
			_formatter = m_logger.getEntryFormatter();
		}
		super.trace(severity, _formatter.format(content));
	}
	
	public void trace1(String... content) {
		if(_formatter==null) {
			_formatter = m_logger.getEntryFormatter();
		}
		super.trace(1, _formatter.format(content));
	}
	
	public void trace2(String... content) {
		if(_formatter==null) {
			_formatter = m_logger.getEntryFormatter();
		}
		super.trace(2, _formatter.format(content));
	}
	
	public void trace3(String... content) {
		if(_formatter==null) {
			_formatter = m_logger.getEntryFormatter();
		}
		super.trace(3, _formatter.format(content));
	}
	
	public void trace4(String... content) {
		if(_formatter==null) {
			_formatter = m_logger.getEntryFormatter();
		}
		super.trace(4, _formatter.format(content));
	}
	
	public void trace5(String... content) {
		if(_formatter==null) {
			_formatter = m_logger.getEntryFormatter();
		}
		super.trace(5, _formatter.format(content));
	}
	
	public void trace6(String... content) {
		if(_formatter==null) {
			_formatter = m_logger.getEntryFormatter();
		}
		super.trace(6, _formatter.format(content));
	}
	
	public void trace7(String... content) {
		if(_formatter==null) {
			_formatter = m_logger.getEntryFormatter();
		}
		super.trace(7, _formatter.format(content));
	}
	
	public void trace8(String... content) {
		if(_formatter==null) {
			_formatter = m_logger.getEntryFormatter();
		}
		super.trace(8, _formatter.format(content));
	}
	
}
