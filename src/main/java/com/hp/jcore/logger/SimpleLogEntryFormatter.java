/*
 * Formats a log entry by joining its fields in order with no separator, and supplies no head or
 * tail tags.
 */
package com.hp.jcore.logger;

public class SimpleLogEntryFormatter implements LogFileEntryFormatter {
  public SimpleLogEntryFormatter() {
  }

    public String getHeadTag()
    {
        return null;
    }

    public String format(String[] fields)
  {
    StringBuilder val = new StringBuilder();
    // A null array, or null fields, add nothing to the result.
    if(fields != null) {
      for(String s: fields) {
        if (s != null)
          val.append(s);
      }
    }
    return val.toString();
  }

  public String getTailTag()
  {
    return null;
  }
}
