/*
 * In-process framework whose constructor reads the component database named by the COMPONENT_DB
 * profile entry, then loads and starts components through a LocalComponentMgr with a monitor that
 * ignores every callback, and writes the database back if it changed. Failures to read the
 * database leave it null and are reported on stderr only in verbose mode, so the manager is still
 * created without a database.
 */
package com.hp.jcore.framework;

import com.hp.jcore.util.DBParseException;
import com.hp.jcore.util.ProfileDictionary;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class LocalFramework extends JCoreFramework {
    private static final String COMP_DB = "COMPONENT_DB";
    public LocalFramework( ProfileDictionary dict)
    {
	super(dict);	
	// create a local monitor
	LocalFrameworkMonitorAdapter cfMonitor = new LocalFrameworkMonitorAdapter();
	// create the component db
	String dbFileName = getProfile().getStringValue(COMP_DB);
	      File dbFile = null;
	      PropertyDB compDB = null;
	      try
		  {	     
		  // Without a COMPONENT_DB entry no file is opened and compDB stays null.
		  if(dbFileName != null)
		      {
		      dbFile = new File(dbFileName);
		      compDB = new PropertyDB(dbFile);
		      }
		  else
		      {
		      if(isVerbose())
			System.err.println("LocalFramework::ctor missing " + COMP_DB + " property.");
		      }
		  }		  
	      catch(DBParseException dbpe)
		  {
		  // Parse errors and read failures both fall back to a null database instead of stopping
		  // construction.
		  compDB = null;
		  if(isVerbose())
		      {
		      System.err.println("LocalFramework::ctor invalid " + COMP_DB + " property.");
		      }
		  }
	      catch(IOException ioe)
		  {
		  compDB = null;
		  if(isVerbose())
		      {
		      System.err.println("LocalFramework::ctor IOException loading " +
					 "components DB");
		      }
		  }
	      // create component mgr
	      m_lmgr = new LocalComponentMgr(this,compDB);
	      // load components
	      m_lmgr.loadComponents(null,cfMonitor);
	      // start components
	      m_lmgr.startComponents(cfMonitor);      
	      // save db
	      if((compDB != null) && (compDB.isDirty(true)))
		  {
		  if(dbFile != null)
		      {
		      // A database that changed during loading is stored back to its file; a failed write
		      // is reported only in verbose mode.
		      try
			  {
			  compDB.store(true);
			  }
		      catch(IOException ioe)
			  {
			  if(isVerbose())
			      {
			      System.err.println("LocalFramework::ctor IOException " +
						 "storing component DB");
			      }
			  }
		      }
		  }
	    }
	
     /**
      * Shuts down at most once: the manager is cleared afterwards, so repeat calls do nothing and
      * getComponentMgr then returns null.
      */
     public void shutdown()
	 {
	 if(m_lmgr != null)
	     {
	     m_lmgr.shutdown();
	     m_lmgr = null;
	     }
	 }
      public void restartFramework()
	  {
	  // nothing
	  }
      public LocalComponentMgr getComponentMgr()
	  {
	  return m_lmgr;
	  }
      
  private LocalComponentMgr m_lmgr;
  //------------------------------------------
  class LocalFrameworkMonitorAdapter implements ClientFrameworkMonitor
    {
    public void foundMatchingService()
	{
	}

    public void loginComplete(int logonStatus)
	{
	}

    public void outOfDateComponents(Vector v)
	{
	}

    public void componentDownloaded(ComponentInfo ci, boolean bStatus)
	{
	}

    public void componentsUpToDate(Vector v)
	{
	}

    public void componentLoaded(ComponentInfo ci, boolean bStatus)
	{
	}
    public void componentStarted(ComponentInfo ci, boolean bStatus)
	{
	}
    public void componentShutdown(ComponentInfo ci)
	{
	}	
  }
  }
