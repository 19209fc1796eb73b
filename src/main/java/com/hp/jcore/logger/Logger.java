package com.hp.jcore.logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 *
 * <p>The <code>Logger</code> implementation for Logger service.
 *
 */
public class Logger implements LoggerIF
{
   /////////////////////////////////////////////////////////////////////////////
   // Public constants for properties

   // ActionWhenFull is the action to take when a logger fills it's log
   // file.  There are two options: RollOver and StopCollecting, which
   // basically indicates what to do with the MaxNumFiles property.  When
   // RollOver is specified (the default), the oldest file is rolled over
   // into and events continue to be managed.  When StopCollecting is
   // specified, the logger simply closes the last file and stops managing
   // events but remains in place.
   //
   public static final String LP_ACTIONWHENFULL = "ActionWhenFull";
   public static final String LDP_ROLLOVER = "RollOver";
   public static final String LDP_STOPCOLLECTING = "StopCollecting";

   // Directory is the file directory in which the set of log files are
   // created.
   //
   public static final String LP_DIRECTORY = "Directory";
   public static final String LDP_DIRECTORY = ".";

   // BaseFilename is the base file name which is appended with the
   // logger name, the file number, ".", and the extension
   //
   public static final String LP_BASEFILENAME = "BaseFileName";
   // When Filename timestamp is true, the .zip or FileExtension ending has the time
   // when the first record of the file was created and last one added.
   public static final String LP_FILETIMESTAMP = "FilenameTimestamp";

   // FileExtension is the file extension, and defaults to ".slg"
   //
   public static final String LP_FILEEXTENSION = "FileExtension";
   public static final String LDP_FILEEXTENSION = "slg";

   // FileEncoding is the file encoding, and defaults to null implicitly meaning
   // the system default
   //
   public static final String LP_FILEENCODING = "FileEncoding";

   // MaxFileSize is the maximum size for each of the set of log files in
   // bytes. The default size is 2000000 (i.e. ~2MB).
   //
   public static final String LP_MAXFILESIZE = "MaxFileSize";
   public static final int LDP_MAXFILESIZE = 2000000;

   // MaxNumFiles is the maximum number of files in the set of log files
   // for this logger.  The default is 3.
   //
   public static final String LP_MAXNUMFILES = "MaxNumFiles";
   public static final int LDP_MAXNUMFILES = 3;

   // Threshold is the minimum severity threshold required in order for
   // the logger accept the log entry
   //
   public static final String LP_THRESHOLD = "Threshold";

   // ReflectionThreshold is the minimum severity threshold required
   // in order for this log entry to be propagated to the admin client
   // reflector.
   //
   public static final String LP_REFTHRESHOLD = "ReflectionThreshold";
   public static final int LDP_REFTHRESHOLD = 0;

   // Delete the existing log files when the logger is created
   public static final String LP_DELETEONCREATE = "DeleteOnCreate";

   // DO Append to the current log file. False by default
   public static final String LP_APPEND = "Append";
   public static final boolean LDP_APPEND = false;

   // Format timestamps and dates in human-readable form
   public static final String LP_TIMEFORMAT = "TimeFormat";
   public static final String LDP_TIMEFORMAT = "Native";
   public static final String LPV_TIMEFORMAT = "HumanReadable";

   // FormatString describes the time and date portion of a string when
   // formatted in human readable form.
   public static final String LP_FORMATSTRING = "FormatString";
   public static final String LDP_FORMATSTRING = "yyyy.MM.dd 'at' HH:mm:ss.SSS";

   // Small headers do not have extra timestamp information.  The default
   // timestamp is the event timestamp.  The default value is "false." -- write
   // the extra header.
   public static final String LP_SMALLHEADER = "SmallHeader";

   // Comma separated output - if true an entry is written on a single line
   public static final String LP_CSV = "CSV";

   // Compress the log file output into a .zip file.
   public static final String LP_COMPRESS = "Compress";

   /////////////////////////////////////////////////////////////////////////////

   /**
    * Create a new <code>Logger</code>
    *
    * @param name the name of the logger
    * @param propertyKey the key in the PropertyDB file for the logger's props
    * @param lls the local logger service
    * @param remLogger the remote logger service, or null
    */
   public Logger(String name, String propertyKey, LocalLoggerService lls, RemoteLoggerServiceIF remLogger)
   {
      // ask the management system for the client ID to associate
      // with all the work associated with this session.
      //
      long clientID = lls.getClientID();
      m_logServicer = ServerLoggerService.getLogQServicer();
      m_compressedLogServicer = ServerLoggerService.getCompressedLogQServicer();
      
      LoggerDB config = lls.getLoggerPDB();
      m_refCount = 0;
      m_lls = lls;

      readProperties(config, propertyKey, name);

      // use a date format different than the default if configured
      String sFormatString=(config != null ? config.getString(propertyKey, LP_FORMATSTRING, LDP_FORMATSTRING) : LDP_FORMATSTRING );
      // The same formatter is used both to write times and to parse them back for timestamped
      // names.
      m_formatter = new SimpleDateFormat(sFormatString);

      m_propertyKey = propertyKey;
      m_name = name;
      m_fileCount = 0;
      m_fileSize = 0;
      m_updateTimestamp = System.currentTimeMillis();

      if (remLogger != null)
      {
         try
         {
            // create and save a reflector for the client server.
            m_reflector = remLogger.createReflector(clientID, propertyKey, name);
         }
         catch (RemoteException re)
         {
            m_reflector = null;
         }
      }
      else
      {
         m_reflector = null;
      }

      // This must run after readProperties and after m_name is set, because file names are built
      // from m_baseFilename and m_name.
      m_outputFileName = initializeFiles();
      // If CSV we dont put the message in the beginning output file

      if (!m_csv)
      {
         // m_csv is always false here, so the message always includes toString().
         log(new LogEntry("Logger", 1, (m_csv ? "Logger Started." : "Logger Started. " + toString())));
      }
   }

   /**
    * Create a new <code>Logger</code> without a client side
    *
    * @param name the name of the logger
    * @param propertyKey the key in the PropertyDB file for the logger's props
    * @param config the configuration database
    */
   public Logger(String name, String propertyKey, LoggerDB config)
   {
      m_logServicer = ServerLoggerService.getLogQServicer();
      m_compressedLogServicer = ServerLoggerService.getCompressedLogQServicer();
      
      m_lls = null;
      m_pdb = config;

      readProperties(config, propertyKey, name);

      // use a date format different than the default if configured
      String sFormatString=config.getString(propertyKey,LP_FORMATSTRING, LDP_FORMATSTRING);
      m_formatter = new SimpleDateFormat(sFormatString);

      m_propertyKey = propertyKey;
      m_name = name;
      m_fileCount = 0;
      m_fileSize = 0;
      m_updateTimestamp = System.currentTimeMillis();
      m_reflector = null;


      m_outputFileName = initializeFiles();
      if (!m_csv)
      {
         log(new LogEntry("Logger", 1, "Logger Started. " + toString()));
      }
   }

   /**
    *  Increments the number of clients this Logger is operating for by 1.
    */
   public void incReferenceCount()
   {
      m_refCount++;
   }

   /**
    * Decrements the number of clients this Logger is operating for by 1.
    */
   public void decReferenceCount()
   {
      m_refCount--;
      // The logger is closed when the count reaches zero or below. A logger without a local
      // service is never closed here.
      if (m_refCount <= 0 && m_lls != null)
      {
         m_lls.closeLogger(m_name);
      }
   }

   private void readProperties(LoggerDB config, String key, String name)
   {
      if (config != null)
      {
         m_actionWhenFull  = config.getString (key, LP_ACTIONWHENFULL, LDP_ROLLOVER);
         m_directory       = config.getString (key, LP_DIRECTORY,       LDP_DIRECTORY);
         // The base name defaults to the logger name, so a logger "Main" writes "MainMain.slg".
         m_baseFilename    = config.getString (key, LP_BASEFILENAME,    name);
         m_fileExtension   = config.getString (key, LP_FILEEXTENSION,   LDP_FILEEXTENSION);
         m_maxFileSize     = config.getInteger(key, LP_MAXFILESIZE,     LDP_MAXFILESIZE);
         m_maxNumFiles     = config.getInteger(key, LP_MAXNUMFILES,     LDP_MAXNUMFILES);
         m_threshold       = config.getInteger(key, LP_THRESHOLD,       10);
         m_refThreshold    = config.getInteger(key, LP_REFTHRESHOLD,    2);
         m_bDeleteOnCreate = config.getBoolean (key, LP_DELETEONCREATE, true);
         m_bAppend         = config.getBoolean (key, LP_APPEND,         LDP_APPEND);
         // Only the exact value "HumanReadable" formats times. Any other value writes raw
         // milliseconds.
         m_bFormatTimes    = (config.getString (key, LP_TIMEFORMAT, LDP_TIMEFORMAT).equals(LPV_TIMEFORMAT));
         m_smallHeader     = config.getBoolean(key, LP_SMALLHEADER, false);
         m_fileEncoding    = config.getString(key, LP_FILEENCODING, null);
         m_csv             = config.getBoolean(key, LP_CSV, false);
         m_compress        = config.getBoolean(key, LP_COMPRESS, false);
         // CSV forces the small header so that each entry stays on one line.
         if (m_csv)
         {
            m_smallHeader = true;
         }
         m_filenameTimestamp = config.getBoolean(key, LP_FILETIMESTAMP, false);
         // With timestamped names, append is forced off, so startup shifts any existing output
         // unless DeleteOnCreate is set.
         if (m_filenameTimestamp)
         {
            m_bAppend = false;
         }
      }
      else
      {
         // ensure all members are initialized.
         m_actionWhenFull  = LDP_ROLLOVER;
         m_directory       = LDP_DIRECTORY;
         // With no config the base is "Trace" and existing files are kept rather than deleted.
         m_baseFilename    = "Trace";
         m_fileExtension   = LDP_FILEEXTENSION;
         m_maxFileSize     = LDP_MAXFILESIZE;
         m_maxNumFiles     = LDP_MAXNUMFILES;
         m_threshold       = 10;
         m_refThreshold    = 2;
         m_bDeleteOnCreate = false;
         m_bAppend         = LDP_APPEND;
         m_bFormatTimes    = false;
         m_smallHeader     = false;
         m_csv             = false;
         m_compress        = false;
         m_filenameTimestamp = false;
      }
   }

   /**
    * This method is called to notify the logger that the reflector to
    * an attached server has broken.  As a result, log messages are no
    * longer sent on the reflector.
    */
   public void serverBroken()
   {
      m_reflector = null;
      log(new LogEntry("LoggerState", 1, "Server connection broken"));
   }

   /**
    * Shuts this logger down.
    */
   public synchronized void shutdown()
   {
      // This is set before the final writes, so any later log() calls are dropped.
      m_isShutdown = true;
      // A logger that stopped collecting when full has already closed its files.
      if (m_out == null)
         return;
      if (m_lls != null)
      {
         long clientID = m_lls.getClientID();
         String clientIP = m_lls.getLocalHostIP();
         // Ensure that the file is closed.
         if (!m_csv)
         {
            // The shutdown line is written directly, not through the queue.
            writeEntry(m_out, new LogEntry("Logger", 1, "Logger shutdown", clientID, clientIP));
         }
         if (m_compress && !m_csv)
         {
            writeEntry(m_zipout, new LogEntry("Logger", 1, "Logger shutdown", clientID, clientIP));
         }
      }
      else
      {
         // ensure that the file is closed.
         if (!m_csv)
         {
            writeEntry(m_out, new LogEntry("Logger", 1, "Logger shutdown", -1L, "localhost"));
         }
         if (m_compress && !m_csv)
         {
            writeEntry(m_zipout, new LogEntry("Logger", 1, "Logger shutdown", -1L, "localhost"));
         }
      }

      // The zip writer is closed before the plain writer.
      if (m_compress)
      {
         m_zipout.close();
      }

      m_out.close();
   }
   
   /**
    * Gets the name of this logger.
    */
   public String getName()
   {
      return m_name;
   }

   /**
    * Gets the update time stamp of this logger.
    */
   public long getUpdateTimestamp()
   {
      return m_updateTimestamp;
   }

   /**
    * Reloads properties of the logger from a new PDB.
    * Only a small number of properties are actually changable.
    */
   public void reloadProperties(LoggerDB pdb)
   {
      // must be able to reset these parameters in real-time
      // So assign the new value to the appropriate data members

      m_maxFileSize  = pdb.getInteger(m_propertyKey, LP_MAXFILESIZE, LDP_MAXFILESIZE);
      m_maxNumFiles  = pdb.getInteger(m_propertyKey, LP_MAXNUMFILES, LDP_MAXNUMFILES);
      // Only these four values change at runtime. File names, compression and format stay as they
      // were read at construction.
      m_threshold    = pdb.getInteger(m_propertyKey, LP_THRESHOLD, 0);
      m_refThreshold = pdb.getInteger(m_propertyKey, LP_REFTHRESHOLD, LDP_REFTHRESHOLD);

      m_updateTimestamp = System.currentTimeMillis();
   }


   /**
    * Formatter use to format the log entries (including the timestamp)
    */
   public LogFileEntryFormatter getEntryFormatter()
   {
      // The formatter is chosen by m_csv, which is fixed at construction.
      if (null == m_entryFormatter)
         m_entryFormatter = m_csv ? new CSVEntryFormatter() : new SimpleLogEntryFormatter();
      return m_entryFormatter;
   }

   /**
    * Logs the entry in this logger.
    *
    * @param entry the LogEntry to log
    */
   public void log(LogEntry entry)
   {
      // Locking on the class serializes enqueueing across every Logger.
      synchronized (this.getClass())
      {
         // entries are dropped once the logger has been shut down
         if (!this.m_isShutdown)
         {
            LogQElement logEle = new LogQElement(this, entry);
            
            // A compressed entry goes only to the compressed queue, whose thread writes the zip and
            // then the plain file, so the zip rolls over with the entries it holds.
            if (m_compress) {
               m_compressedLogServicer.addLogEntry(logEle);
            } else {
               m_logServicer.addLogEntry(logEle);
            }
         }
      }
   }
   
   void processCompressedLogEntry(LogQElement logEle)
   {
      synchronized (logEle)
      {
         LogEntry entry = logEle._entry;
         if (m_zipout != null) {
            writeEntry(m_zipout, entry);
         }
         processLogEntry(logEle);
      }
   }
      
   void processLogEntry(LogQElement logEle)
   {
      LogEntry entry = logEle._entry;
      synchronized (logEle)
      {
         if (m_out != null)
         {
            // Size is added before the write and the limit is checked after it. A file can
            // therefore exceed m_maxFileSize by up to one entry.
            m_fileSize += calculateEntrySize(entry);
            writeEntry(m_out, entry);
         }
         if (m_reflector != null)
         {
            // Only entries with severity below m_refThreshold are reflected. With the default of
            // 2, severities 0 and 1 pass.
            if (entry.getSeverity() < m_refThreshold)
            {
               // A remote failure is ignored, so file logging continues.
               try
               {
                  m_reflector.log(entry);
               }
               catch (RemoteException re)
               {
               }
            }
         }
         if (m_fileSize >= m_maxFileSize)
         {
            // current output file is full, so swap to another file
            m_filesWritten++;         
            // Any ActionWhenFull other than exactly "RollOver" (a case-sensitive match) stops
            // logging once m_filesWritten reaches m_maxNumFiles. m_out is then null, so the check
            // above skips every later entry. m_filesWritten counts fills since construction, not
            // files on disk.
            if (!m_actionWhenFull.equals(LDP_ROLLOVER) && (m_filesWritten >= m_maxNumFiles))
            {
               // stop log file
               if (m_compress) {
                  m_zipout.close();
               }
               m_out.close();
               m_out = null;
               m_fileSize = 0;
            }
            else
            {
               // The zip is closed first, so the archive is finished before shiftZipFiles renames
               // it. shiftZipFiles also advances m_fileCount, and the new zip entry takes that
               // updated number.
               if (m_compress) {
                  m_zipout.close();
                  String filename = makeOutputZipFileName();
                  shiftZipFiles(filename);
                  
                  createOutputZipFile(m_directory, filename, makeNumberedFileName(m_fileCount), false);
               }
               // close current file
               m_out.close();
               // shift files if necessary
               shiftFiles(m_outputFileName);
               // create new output file
               createOutputFile(m_directory, m_outputFileName, false);
               m_fileSize = 0;
            }
         }
      }
   }

   /**
    * Allows control of the last update time stamp value. Use this method to force an update
    * to ensure all clients are informed about log elements.
    *
    * @param milliseconds the time to set the timestamp to.
    */
   public void setUpdateTimestamp(long milliseconds)
   {
      m_updateTimestamp = milliseconds;
   }


   /**
    * Gets the acceptance threshold of this logger.
    */
   public int getThreshold()
   {
      return m_threshold;
   }

   /**
    * Gets the reflection threshold of this logger.
    */
   public int getReflectionThreshold()
   {
      return m_refThreshold;
   }

   /**
    * Gets the number of files this logger shifts through.
    */
   public int getMaximumNumberOfFiles()
   {
      return m_maxNumFiles;
   }

   /**
    * Actually write properties to file. Must be synchronous
    */
   private synchronized void saveFile()
   {
      // The local service's database is used, or the configuration of a logger without one. This
      // is reached only when save is true. Only three values are stored, and a failed store is
      // ignored.
      LoggerDB pdb = (m_lls != null ? m_lls.getLoggerPDB() : m_pdb);
      pdb.setInteger(m_propertyKey, LP_THRESHOLD,    m_threshold);
      pdb.setInteger(m_propertyKey, LP_REFTHRESHOLD, m_refThreshold);
      pdb.setInteger(m_propertyKey, LP_MAXNUMFILES,  m_maxNumFiles);

      try
      {
         pdb.store(true);
      }
      catch (IOException ioe)
      {
      }
   }

   /**
    * Sets the acceptance threshold of this logger.
    */
   public synchronized void setThreshold(int threshold, boolean save)
   {
      m_threshold = threshold;
      // Only the acceptance threshold setter updates the timestamp.
      setUpdateTimestamp(System.currentTimeMillis());
      if (save)
      {
         saveFile();
      }
   }

   /**
    * Sets the reflection threshold of this logger.
    */
   public synchronized void setReflectionThreshold(int threshold, boolean save)
   {
      m_refThreshold = threshold;
      if (save)
      {
         saveFile();
      }
   }

   /**
    * Sets the number of files this logger shifts through.
    */
   public synchronized void setMaximumNumberOfFiles(int files, boolean save)
   {
      m_maxNumFiles = files;
      if (save)
      {
         saveFile();
      }
   }

   /**
    * Returns the filename for this logger.
    */
   public String getFilename()
   {
      return makeOutputFileName();
   }

   /**
    * Returns the id in the property db for this logger.
    */
   public String getPropertyKey()
   {
      return m_propertyKey;
   }

   /**
    * Returns, modulo formatting, the properties associated with this logger.
    */
   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append("Logger: " + m_name + "\n\tBaseFileName  :\t" + m_baseFilename);
      sb.append("\n\tFileExtension    :\t" + m_fileExtension + "\n\tDirectory     :\t" + m_directory);
      sb.append("\n\tMaxNumFiles      :\t" + m_maxNumFiles + "\n\tMaxFileSize   :\t" + m_maxFileSize);
      sb.append("\n\tThreshold        :\t" + m_threshold + "\n\tReflection    :\t" + m_refThreshold);
      sb.append("\n\tActionWhenFull   :\t" + m_actionWhenFull + "\n\tDeleteOnCreate:\t" + m_bDeleteOnCreate);
      sb.append("\n\tPropertyKey      :\t" + m_propertyKey + "\n\tAppend:\t" + m_bAppend);
      sb.append("\n\tFileEncoding     :\t");
      // With no encoding set, the JVM default encoding is shown.
      sb.append(m_fileEncoding == null ? System.getProperty("file.encoding") : m_fileEncoding);
      sb.append("\n\tCSV              :\t");
      sb.append(m_csv);
      sb.append("\n\tCompress         :\t");
      sb.append(m_compress);
      sb.append("\n\tFilenameTimestamp:\t");
      sb.append(m_filenameTimestamp);

      return sb.toString();
   }

   /////////////////////////////////////////////////////////////////////////////
   // Data Members
   private int m_fileCount = 0; // this number corresponds to base file name - and is used in numbered logs *_1.slg.
   private long m_fileSize;       // the size of the current log file.

   /**
    * The name under which this logger is registered under.
    */
   private String m_name;

   /**
    * The key used into the PropertyDB for this logger's properties.
    */
   private String m_propertyKey;

   /**
    * The <code>RemoteLoggerIF</code> object to use for reflection.
    */
   private RemoteLoggerIF m_reflector;


   /**
    * The local logger service this logger belongs to, or null.
    */
   private LocalLoggerService m_lls;

   /**
    * The configuration database of a logger without a local service, or null.
    */
   private LoggerDB m_pdb;
   
   /*
    * The logging queue servicer
    */
   private LogQServicer m_logServicer;
   private LogQServicer m_compressedLogServicer;

   /**
    * Formatter for the log entries, created on first use.
    */
   private volatile LogFileEntryFormatter m_entryFormatter;

   /**
    * The writers to put log entries into.
    */
   private PrintWriter m_out;
   private PrintWriter m_zipout;

   private long m_updateTimestamp;

   /**
    * How many clients are using this <code>Logger</code>. <p>
    */
   private int m_refCount = 0;

   private String m_actionWhenFull;
   private String m_directory;
   private String m_baseFilename;
   private String m_fileExtension;
   private String m_fileEncoding;
   private String m_outputFileName = null;
   /**
    * This counter only grows and is never reset.
    */
   private int m_filesWritten = 0;
   private int m_maxFileSize;
   private int m_maxNumFiles;
   private int m_threshold;
   private int m_refThreshold;
   private boolean m_filenameTimestamp = false;

   private boolean m_bDeleteOnCreate;
   private boolean m_bAppend;

   private boolean m_bFormatTimes;
   private boolean m_smallHeader;
   private boolean m_csv;
   private boolean m_compress;
   private volatile boolean m_isShutdown = false;
  
   private SimpleDateFormat m_formatter; // setable via FormatString
   private Date m_dateBuffer; // buffer to hold a Date to avoid creation GC

   /**
    * This tag opens every full-header entry line.
    */
   private static final String ENTRYTAG     = "$#$==> ";

   private static final int MAXFILENUMBER = 999999;
   private static final int MINFILENUMBER = -1;

   private static long IDLETHREADTIMEOUT = 2 * 60 * 1000;  // milliseconds. (2 minutes)
   private String[] _timeField = new String[1];
   private long m_zipStartDate;

   /**
    * Method that initializes the log files through the tedious task of determining the
    * current file numbers (or finding the open file).
    */
   private String initializeFiles()
   {
      String filename;
      File    outf;

      // gather the set of existing files for this logger
      File dir = new File(m_directory);

      // check for existence of log directory, create it if necessary
      if (!dir.exists()) {
         dir.mkdirs();
      }

      if (!m_compress) {
         // start by finding the filenumber of the current available output file.
         LogFileFilter lff = new LogFileFilter();
         // dir.list calls accept on every name, and accept fills m_high and m_low. The list must
         // therefore come before the resolve loop, which compares against m_high.
         String[] names = dir.list(lff);

         for (int idx = 0; idx < names.length; idx++)
         {
            lff.resolve(m_bDeleteOnCreate, m_maxNumFiles, dir, names[idx]);
         }
         // When DeleteOnCreate is set, numbering restarts at 0.
         m_fileCount = lff.getFileCounter(m_bDeleteOnCreate);
      }
      else
      {
         LogFileFilter lff = new LogFileFilter("zip");
         String[] names = dir.list(lff);

         for (int idx = 0; idx < names.length; idx++)
         {
            lff.resolve(m_bDeleteOnCreate, m_maxNumFiles, dir, names[idx]);
         }
         m_fileCount = lff.getFileCounter(m_bDeleteOnCreate);
      }

      // are we logging to a compressed file
      if (m_compress)
      {
         filename = makeOutputZipFileName();

         // Shifting is skipped when appending, so the existing file is reused, and when deleting,
         // because resolve has already removed the files.
         if (!m_bAppend && !m_bDeleteOnCreate)
            shiftZipFiles(filename);

         // save file size info upon new log creation...
         // this allows use to avoid calling length() more often... is it worth it? it could
         // be ~100mbytes in size, after all... assume that it is zero at the beginning until
         // we know we are using the output file and its length is valid.

         // always create the first file
         createOutputZipFile(m_directory, filename, makeNumberedFileName(m_fileCount), m_bAppend);
         m_fileSize = 0;
      }
      
      filename = makeOutputFileName();

      if (!m_bAppend && !m_bDeleteOnCreate)
         shiftFiles(filename);

      createOutputFile(m_directory, filename, m_bAppend);

      // save file size info upon new log creation...
      // this allows use to avoid calling length() more often... it could
      // be ~100mbytes in size, after all.
      if (!m_compress)
      {
         outf = new File(m_directory, filename);
         // When appending uncompressed, the size starts at the existing length, so rollover counts
         // the earlier content. In compress mode it stays 0.
         m_fileSize = outf.length();
      }

      // return the name of the output file.
      return filename;
   }

   /**
    * method that creates a connection to a log file of the appropriate name.
    */
   private void createOutputZipFile(String dir, String name, String entryName, boolean append)
   {
      String fname = dir + File.separatorChar + name;
      // When appending, the existing zip is moved aside and its entry is copied into the new zip.
      File prev = new File(fname + ".prev");
      if (!(append && new File(fname).renameTo(prev)))
      {
         prev = null;
      }
      try
      {
         ZipEntry ze = new ZipEntry(entryName);
         // Each zip holds one deflated entry, named like a numbered log file, for example
         // "TraceMain_0.slg".
         ze.setMethod(ZipOutputStream.DEFLATED);
         
         FileOutputStream fos = new FileOutputStream(fname);
         ZipOutputStream zip = new ZipOutputStream(fos);
         zip.setMethod(ZipOutputStream.DEFLATED);
         zip.setLevel(Deflater.BEST_COMPRESSION);
         zip.putNextEntry(ze);
         
         if (m_fileEncoding == null)
         {
           m_zipout = new PrintWriter(new BufferedWriter(new OutputStreamWriter(zip)), true);
         }
         else
         {
           m_zipout = new PrintWriter(new BufferedWriter(new OutputStreamWriter(zip, m_fileEncoding)), true);  
         }
         if (prev != null)
         {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(prev));
            if (zin.getNextEntry() != null)
            {
               zin.transferTo(zip);
            }
            zin.close();
            prev.delete();
         }
      }
      catch (IOException ioe)
      {
         // indicate the problem to the user
         ioe.printStackTrace();
         System.err.println("Unable to create Logger file: " + fname);
      }
   }

   /**
    * method that creates a connection to a log file of the appropriate name.
    */
   private void createOutputFile(String dir, String name, boolean append)
   {
      String fname = dir + File.separatorChar + name;

      try
      {
         // With append false, an existing file is truncated.
         FileOutputStream fos = new FileOutputStream(fname, append);
         if (m_fileEncoding == null)
         {
           m_out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(fos)), true);
         }
         else
         {
           m_out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(fos, m_fileEncoding)), true);  
         }
      }
      catch (IOException ioe)
      {
         // indicate the problem to the user
         ioe.printStackTrace();
         System.err.println("Unable to create Logger file: " + fname);
      }
   }

   private void shiftZipFiles(String filename)
   {
      File outf;
      
      // Epoch milliseconds do not depend on the zone, so this equals System.currentTimeMillis().
      // Every shift resets m_zipStartDate.
      Calendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
      m_zipStartDate = gmt.getTimeInMillis();

     
      outf = new File(m_directory, filename);

      if (outf.exists())
      {
         File newf;

         String newfilename = null;

         if (m_filenameTimestamp)
         {
            // The start time is read from the plain output file, not from the zip. Both receive
            // the same entries.
            newfilename = makeNumberedTimestampFileName(m_fileCount, new File(m_directory + File.separator + getFilename()), ".zip");
         }
         else
         {
            newfilename = makeNumberedZipFileName(m_fileCount);
         }
         newf = new File(m_directory, newfilename);
         outf.renameTo(newf);

         // increment counters, since we've now used a new file.
         m_fileCount++;
      }

      // maintain MaxNumFiles limit by deleting file (m_fileCount - maxfiles), if it exists.
      // Note that if a limit was previously set larger, we will keep out of range files past
      // the current limit, i.e. no attempt made to mop up out of range files.
      File delf;

      // The counter has already been advanced here. Example with m_fileCount 5 and m_maxNumFiles
      // 3: the current zip becomes _5, the count goes to 6, and _3 is deleted, leaving _4 and _5
      // beside the active zip.
      if (m_fileCount - m_maxNumFiles >= 0)
      {
         delf = findNumberedFile(m_fileCount - m_maxNumFiles, "zip");
         if (delf != null)
         {
            if (delf.exists())
            {
               delf.delete();
            }
         }
      }
   }

   /**
    * Builds the numbered file name carrying the timestamp read from the
    * first line of the given file and the current time
    *  <br>BaseFilename_Logname_0[stamp1-stamp2].zip
    *
    * @param fileCount the number of the file to process
    * @param f the file object to query about
    * @param ext file extension (.zip or .log)
    * @return the file name to use
    */
   private String makeNumberedTimestampFileName(int fileCount, File f, String ext)
   {
      // The end date is now
      long startDate, endDate;
      Calendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
      endDate = startDate = gmt.getTimeInMillis();

      // figure out the start date from the first line of the file
      BufferedReader buff = null;
      try
      {
         buff = new BufferedReader(new FileReader(f));
      }
      catch (FileNotFoundException e)
      {
         e.printStackTrace();
      }

      String line = null;
      if (buff != null)
      {
         try
         {
            line = buff.readLine();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }

      try
      {
         if (buff != null)
         {
            buff.close();
         }
      }
      catch (Exception e1)
      {
      }

      if (line != null)
      {
         String[] values;
         if (m_csv)
         {
            // CSV lines split on commas and others on tabs. Only the first field is parsed.
            values = line.split(",");
         }
         else
         {
            values = line.split("\t");
         }
         // A full-header first line starts with ENTRYTAG and the severity; its time is the next field.
         if (line.startsWith(ENTRYTAG))
            values[0] = values[1];

         try
         {
            if (m_bFormatTimes)
            {
               startDate = m_formatter.parse(values[0].trim()).getTime();
            }
            else
            {
               startDate = Long.valueOf(values[0].trim());
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      // Example: base "Trace", name "Main", count 2 and ext ".log" give
      // "TraceMain_2[1000-5000].log". If the first field of the first line does not parse as a
      // time, the exception is printed and start stays equal to end.
      return m_baseFilename + m_name + "_" + fileCount + "[" + startDate + "-" + endDate + "]" + ext;
   }

   /**
    * Shuffle the current output file out of the way in case
    * we are spilling over or restarting.
    *
    * @param filename the current output file name
    */
   private void shiftFiles(String filename)
   {
      File outf;

      outf = new File(m_directory, filename);

      if (m_compress)
      {
         // In compress mode the plain file is only deleted, and m_fileCount is left to
         // shiftZipFiles.
         if (outf.exists())
         {
            outf.delete();
            outf = new File(m_directory, filename);
         }
      }
      else
      {

         File newf;

         String newfilename = null;

         if (m_filenameTimestamp)
         {
            newfilename = makeNumberedTimestampFileName(m_fileCount, outf, "." + m_fileExtension);
         }
         else
         {
            newfilename = makeNumberedFileName(m_fileCount);
         }

         newf = new File(m_directory, newfilename);

         if (outf.exists())
         {
            outf.renameTo(newf);
         }

         // maintain MaxNumFiles limit by deleting file (m_fileCount - maxfiles), if it exists.
         // Note that if a limit was previously set larger, we will keep out of range files past
         // the current limit, i.e. no attempt made to mop up out of range files.
         File delf;

         // Example with m_maxNumFiles 3 and m_fileCount 5: the current file becomes _5, _2 is
         // deleted, and _3, _4 and _5 remain beside the active file.
         if (m_fileCount - m_maxNumFiles >= 0)
         {
            delf = findNumberedFile(m_fileCount - m_maxNumFiles, m_fileExtension);
            if (delf != null)
            {
               if (delf.exists())
               {
                  delf.delete();
               }
            }
         }

         // increment counters, since we've now used a new file.
         m_fileCount++;
      }
   }

   private String makeOutputZipFileName()
   {
      return m_baseFilename + m_name + ".zip";
   }

   private File findNumberedFile(int num, String ext)
   {
      File f = null;

      // This is a prefix match up to the character that ends the number (as in getFileNumber), so
      // a timestamped name such as "_3[...].zip" is found, and "_1" does not match "_10".
      LogFileFilter ff = new LogFileFilter(m_baseFilename + m_name + "_" + num + (m_filenameTimestamp ? "[" : "."), ext);
      File parent = new File(m_directory);

      String[] listing = parent.list(ff);

      // File.list gives no guaranteed order, so only the first match is used. The result is null
      // when nothing matches.
      if (listing.length > 0)
      {
         f = new File(m_directory, listing[0]);
      }

      return f;
   }

   private String makeNumberedZipFileName(int fileCount)
   {
      return m_baseFilename + m_name + "_" + fileCount + ".zip";
   }

   private String makeOutputFileName()
   {
      return m_baseFilename + m_name + "." + m_fileExtension;
   }

   /**
    * method that contructs the file name based on the base name, logger name, number, and extension
    */
   private String makeNumberedFileName(int fileCount)
   {
      return m_baseFilename + m_name + "_" + fileCount + "." + m_fileExtension;
   }

   private long calculateEntrySize(LogEntry e)
   {
      long now  = System.currentTimeMillis();
      long time = e.getTimestamp();

      String sNow;
      String sTime;

      if (m_bFormatTimes)
      {
         // One Date is reused for formatting both the current time and the entry time.
         if (m_dateBuffer == null)
         {
            m_dateBuffer = new Date();
         }

         m_dateBuffer.setTime(now);
         sNow = m_formatter.format(m_dateBuffer);
         m_dateBuffer.setTime(time);
         sTime = m_formatter.format(m_dateBuffer);
      }
      else
      {
         sNow = "" + now;
         sTime = "" + time;
      }

      if (m_smallHeader)
      {
         String s1;
         s1 = (m_csv ? sTime + "," + e.getContent() : sTime + "\t " + e.getContent());
         // A small header writes one line, so the +2 allows one separator. This layout has to
         // match the one writeEntry produces.
         return s1.length() + 2;
      }

      String s1 = ENTRYTAG + e.getSeverity() + "\t" + sTime + "\t" + sNow + "\t" + e.getClientID() + "\t" + e.getClientIP() + "\t" + e.getCategory();
      String s2 = "\t" + e.getContent();

      // The two println calls each end a line, and the +4 allows two characters per separator. The
      // count is in chars, not bytes, so with a multibyte encoding the file on disk can be larger
      // than m_fileSize.
      return s1.length() + s2.length() + 4;
   }

   private void writeEntry(PrintWriter p, LogEntry e)
   {
      long now  = System.currentTimeMillis();
      long time = e.getTimestamp();

      String sNow;
      String sTime;

      if (m_bFormatTimes)
      {
         if (m_dateBuffer == null)
         {
            m_dateBuffer = new Date();
         }

         m_dateBuffer.setTime(now);
         sNow = m_formatter.format(m_dateBuffer);
         m_dateBuffer.setTime(time);
         sTime = m_formatter.format(m_dateBuffer);
      }
      else
      {
         sNow = "" + now;
         sTime = "" + time;
      }

      if (m_smallHeader)
      {
         String s1;
         // The shared one-slot array is handed to the CSV formatter instead of allocating a new
         // array for every entry.
         _timeField[0] = sTime;
         s1 = (m_csv ? getEntryFormatter().format(_timeField) + "," + e.getContent() : sTime + "\t " + e.getContent());
         p.println(s1);
      }
      else
      {
         String s1 = ENTRYTAG + e.getSeverity() + "\t" + sTime + "\t" + sNow + "\t" + e.getClientID() + "\t" + e.getClientIP() + "\t" + e.getCategory();
         String s2 = "\t" + e.getContent();

         p.println(s1);
         p.println(s2);
      }
   }

   /**
    * Matches names of the form base+name, then a number, then the extension. It records the
    * highest and lowest numbers seen while listing.
    */
   private class LogFileFilter implements FilenameFilter
   {
      private String m_base;
      private String m_ext;
      private int m_low;
      private int m_high;

      public LogFileFilter()
      {
         m_base = m_baseFilename + m_name;
         m_ext = "." + m_fileExtension;
         // These sentinels make the first accepted number set both bounds.
         m_low = MAXFILENUMBER;
         m_high = MINFILENUMBER;
      }

      public LogFileFilter(String ext)
      {
         m_base = m_baseFilename + m_name;
         m_ext = "." + ext;
         m_low = MAXFILENUMBER;
         m_high = MINFILENUMBER;
      }

      public LogFileFilter(String name, String ext)
      {
         m_base = name;
         m_ext = "." + ext;
         m_low = MAXFILENUMBER;
         m_high = MINFILENUMBER;
      }

      public int getFileCounter(boolean bStartOver)
      {
         if (bStartOver)
            return 0;

         // The next number is one above the highest found. With no numbered files m_high stays at
         // -1, so counting starts at 0. Starting over returns 0 because resolve has already
         // deleted every numbered file.
         return m_high+1;
      }

      public boolean accept(File dir, String name)
      {
         if (name.startsWith(m_base) && name.endsWith(m_ext))
         {
            int num = getFileNumber(name);
            if (num < 0)
               return false;

            if (num > m_high)
               m_high = num;
            if (num < m_low)
               m_low = num;

            return true;
         }

         return false;
      }

      public void resolve(boolean bDel, int maxNum, File dir, String name)
      {
         int num = getFileNumber(name);
         if (num >= 0)
         {
            // Deletes numbered files that would push the set past maxNum once a new file is added.
            // Example: m_high 5 and maxNum 3 delete numbers 3 and below and keep 4 and 5. The next
            // file is then 6, which makes three. With bDel true every numbered file goes.
            if (bDel || (num <= m_high - maxNum + 1))
            {
               File target = new File(dir, name);
               target.delete();
            }
         }
      }

      private int getFileNumber(String name)
      {
         int idxU = name.indexOf('_');

         if (idxU > 0)
         {
            // The number is taken between the first '_' and the first '.', or the first '[' when
            // filename timestamps are on. Example: "TraceMain_2.slg" gives 2. The active file
            // "TraceMain.slg" has no '_', gives -1, and is never counted or deleted. A '_' inside
            // the base or logger name makes the text non-numeric, so such files are ignored.
            int idxD = name.indexOf(m_filenameTimestamp ? '[' : '.');

            if (idxD > 0)
            {
               String snum = name.substring(idxU + 1, idxD);
               int inum = -1;

               try
               {
                  inum = Integer.parseInt(snum);
                  return inum;
               }
               catch(NumberFormatException nfe)
               {
                  return -1;
               }
            }
         }

         return -1;
      }
   }
}
