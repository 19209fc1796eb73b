package com.hp.jcore.logger;

/**
 * Joins field values into one comma-separated line with no header or trailer, quoting a value only
 * when it needs it.
 */
public class CSVEntryFormatter implements LogFileEntryFormatter {
	public CSVEntryFormatter() {
		
	}
	
	/**
	 * A null array gives an empty string. A comma goes between fields but not after the last, so
	 * ["a","b"] gives a,b.
	 */
	public String format(String[] fields) {
		StringBuilder csv = new StringBuilder();
		String s;
		
		if(fields!=null) {
			for(int i=0; i<fields.length; ++i) {
				s = formatEntry(fields[i]);
				if(s!=null)csv.append(s);
				if(i+1!=fields.length)csv.append(",");
			}
		}
		
		return csv.toString();
	}
	
	public String getHeadTag() {
		return null;
	}
	
	public String getTailTag() {
		return null;
	}
	
	private String formatEntry(String colVal) {
		// Embedded quotes are doubled and the value wrapped, so a"b becomes "a""b". A null value
		// stays null, and format leaves its field empty.
		if(colVal==null) {
			return null;
		} else if(colVal.contains("\"")) {
			colVal = colVal.replaceAll("\"", "\"\"");
			colVal = "\"" + colVal + "\"";
		} else if(colVal.contains(",") || colVal.contains("\n") || colVal.contains("\r")) {
			colVal = "\"" + colVal + "\"";
		}
		return colVal;
	}
}
