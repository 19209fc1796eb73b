/*
 * Filters trace messages by a numeric threshold and passes the ones that get through to a Logger
 * as LogEntry records tagged with a category, client ID and client IP. Every constructor
 * increments the Logger's reference count, which finalize decrements. trace refreshes the
 * threshold when the Logger's update timestamp changes, while traceAndHold gathers text that the
 * next trace or flush writes as one entry.
 */
package com.hp.jcore.logger;

import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;

public class Tracer
{
  // Tracer levels
    public static final int TL_MINOR = 8;
    /**
     * A severity passes only when it is below the threshold.
     */
    public static final int TL_MEDIUM = 7;
    public static final int TL_MAJOR = 5;
    
  // Log levels
  public static final int LL_MINOR  = 4;
  public static final int LL_MEDIUM = 3;
  public static final int LL_MAJOR  = 1;
  
  protected Tracer(String name, String propertyKey, String category,
                   String dbFile)
  {
    PropertyDB pdb = null;

    File file = new File(dbFile);
    // If dbFile cannot be read, a PropertyDB named DEF_LOGGERS_NAME is used instead, with a
    // warning on standard error.
    try {pdb = new PropertyDB(file); }
    catch(IOException e)
    {
      pdb = new PropertyDB(DEF_LOGGERS_NAME);
      System.err.println(
        "Tracer::makeExclusiveTracer Logger property file not found! Filename:" +
        dbFile);
    }
    initTracer(name, propertyKey, category, pdb);
  }

  protected Tracer(String name, String propertyKey, String category, PropertyDB pdb)
  {
     initTracer(name, propertyKey, category, pdb);
  }

  private void initTracer(String name, String propertyKey, String category,
                          PropertyDB pdb)
  {
    // Builds this tracer's own Logger; propertyKey selects its settings, including Threshold.
    LoggerDB logdb = new LoggerDB(pdb);

    m_propertyKey = propertyKey;
    m_logger = new Logger(name, propertyKey, logdb);
    m_logger.incReferenceCount();
    m_category = category;
    m_logServ = null;
    m_clientID = -1;
    m_clientIP = "localhost";
    // Without a Threshold entry, the default 0 drops every non-negative severity.
    m_threshold = logdb.getInteger(propertyKey, "Threshold", 0);
    m_updateTimestamp = m_logger.getUpdateTimestamp();
    // Unless getIsFormatted returns true, the announcement is logged directly at LL_MINOR,
    // skipping the threshold check.
    if(!getIsFormatted())
    {
      m_logger.log(new LogEntry("Tracer", LL_MINOR,
                    "New Tracer established: Category=" + category +
                    " PropertyKey=" + propertyKey,
                    m_clientID, m_clientIP));
    }
  }



  public boolean getIsFormatted() { return false; }

  /**
   * Attaches to a caller's Logger instead of creating one; the threshold still comes from the
   * given LoggerDB.
   */
  public Tracer(LoggerDB pdb, String propertyKey, Logger logger, String category,
                LocalLoggerService logServ, long clientID, String clientIP)
  {
    m_propertyKey = propertyKey;
    m_logger = logger;
    m_logger.incReferenceCount();
    m_category = category;
    m_logServ = logServ;
    m_clientID = clientID;
    m_clientIP = clientIP;
    m_threshold = pdb.getInteger(propertyKey, "Threshold", 0);
    m_updateTimestamp = logger.getUpdateTimestamp();
    if(!getIsFormatted())
    {
      m_logger.log(new LogEntry("Tracer", LL_MINOR,
                    "New Tracer established: Category=" + category +
                    " PropertyKey=" + propertyKey,
                    m_clientID, m_clientIP));
    }
  }

  /**
   * Undoes the reference count taken on the Logger at construction.
   */
  @Override
  public void finalize()
  {
    m_propertyKey = null;
    m_logger.decReferenceCount();
    m_logger = null;
    m_category = null;
    m_logServ = null;
    m_clientIP = null;
  }


  /**
   * Returns a FormattedTracer with its own Logger read from dbFile.
   */
  public static Tracer makeExclusiveTracer(String name, String propertyKey,
                                           String category, String dbFile)
  {
    return new FormattedTracer(name, propertyKey, category, dbFile);
  }

  public static Tracer makeExclusiveTracer(String name, String propertyKey,
                                           String category, PropertyDB pdb)
  {
    return new FormattedTracer(name, propertyKey, category, pdb);
  }

  public void trace(int severity, String content)
  {
    // Held text is written first, so it reaches the Logger ahead of this message.
    synchronized(this)
    {
      if(m_buffer != null)
        flush();
    }
    // The threshold is reloaded from the Logger only when its update timestamp differs from the
    // cached one.
    if(m_updateTimestamp != m_logger.getUpdateTimestamp())
    {
      m_threshold = m_logger.getThreshold();
      m_updateTimestamp = m_logger.getUpdateTimestamp();
    }
    // Example: with threshold 5, trace(4, ...) is logged and trace(5, ...) is dropped.
    if(severity < m_threshold)
    {
      m_logger.log(new LogEntry(m_category, severity, content,
                                m_clientID, m_clientIP));
    }
  }

  /**
   * Uses the cached threshold without checking the timestamp; the first held call fixes the
   * entry's severity, and later calls only append their text.
   */
  public synchronized void traceAndHold(int severity, String content)
  {
    if(severity < m_threshold)
    {
      if(m_buffer == null)
        m_buffer = new Buffer(severity, content);
      else
        m_buffer.append(content);
    }
  }

  public synchronized void flush()
  {
    if(m_buffer != null)
    {
      m_logger.log(m_buffer.getLogEntry());
      m_buffer = null;
    }
  }

  public void trace1(String content)
  {
    trace(1, content);
  }

   public void trace2(String content)
  {
    trace(2, content);
  }

   public  void trace3(String content)
  {
    trace(3, content);
  }

   public void trace4(String content)
  {
     trace(4, content);
  }

   public void trace5(String content)
  {
     trace(5, content);
  }

   public void trace6(String content)
  {
     trace(6, content);
  }

   public void trace7(String content)
  {
     trace(7, content);
  }

   public void trace8(String content)
  {
     trace(8, content);
  }

  /**
   * The message and t's full stack trace go out as one entry, separated by a newline.
   */
  public void stackTrace(int severity, String msg, Throwable t)
  {
    java.io.StringWriter sw = new java.io.StringWriter();
    java.io.PrintWriter pw  = new java.io.PrintWriter(sw);
    t.printStackTrace(pw);
    String sStackTrace = sw.toString();
    trace(severity, msg + "\n" + sStackTrace);
    try
    {
      sw.close();
      pw.close();
    }
    catch(java.io.IOException ioe) {}
  }

  /**
   * Can lag behind the Logger until the next trace call refreshes it.
   */
  public int getThreshold()
  {
    return m_threshold;
  }

  protected Logger m_logger;

  private class Buffer
  {
    public Buffer(int severity, String content)
    {
      m_entry = new LogEntry(m_category, severity, content,
                             m_clientID, m_clientIP);
      m_sBuffer = new StringBuffer(content.length() * 2);
      m_sBuffer.append(content);
    }

    public void append(String content)
    {
      m_sBuffer.append(content);
    }

    public LogEntry getLogEntry()
    {
      // The entry created at the first hold is reused, with its content replaced by all the
      // gathered text.
      m_entry.setContent(new String(m_sBuffer));
      return m_entry;
    }

    private StringBuffer m_sBuffer;
    private LogEntry m_entry;
  }

  private String m_propertyKey;

  private String m_category;
  private LocalLoggerService m_logServ;
  private long m_clientID;
  private String m_clientIP;
  private int m_threshold;
  private long m_updateTimestamp;
  private Buffer m_buffer = null;

  public static final String DEF_LOGGERS_NAME = "Loggers";

}
