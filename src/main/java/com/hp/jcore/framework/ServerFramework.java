package com.hp.jcore.framework;

import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.DBParseException;
import com.hp.jcore.util.Panic;
import com.hp.jcore.util.ProfileDictionary;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Server-side framework. The constructor performs the whole startup and, when bWait is true, does
 * not return until terminate() runs.
 */
public class ServerFramework extends JCoreFramework
{
	/**
	 * Create the server framework. 
	 */
	public ServerFramework( ServiceDescriptor sd, boolean bWait )
		throws IOException, DBParseException
	{
		super( sd );

		/* Create a private ServiceDescriptor out of the passed in one.
		   We want to hang onto it without the caller stomping on it. */
		m_sd = new ServiceDescriptor(sd);
		
		/* Clean out any non-target properties. */
		removeNonTargetProperties(m_sd);
		
		/* Load the persistent public properties. */
		try
		{
			// The persistent properties come from PerProp.txt in the working directory. A missing
			// file is not an error; m_ppp stays null until addPersistentPublicProperty creates it.
			m_ppp = new ProfileDictionary(PERSISTENT_PROPERTY_FILE);
		}
		catch(FileNotFoundException fnfe)
		{
			log(5, "ServerFramework:: No persistent properties file.");
			m_ppp = null;
		}
		// Persisted values overwrite same-named keys already in m_sd. Keys whose value is null are
		// skipped.
		if (m_ppp != null)
		{
			Enumeration keys = m_ppp.keys();
			while(keys.hasMoreElements())
			{
				String name = (String) keys.nextElement();
				String value = m_ppp.getStringValue(name);
				if (value != null)
				{
					log(5, "ServerFramework:: Adding property to service descriptor: "+name+"="+value);
					m_sd.setStringValue(name, value);
				}
			}
		}
		
		log(5, "ServerFramework:: Getting ServiceManager...");
		Tracer trc = getJCoreTracer();
		// Without a framework tracer, ServiceManager keeps whatever tracer it already had.
		if (trc != null)
			ServiceManager.setTracer(trc);
		ServiceManager smgr = ServiceManager.getInstance();

        log(5, "ServerFramework:: Getting name of component db...");
		/* Get name of component db to use. */
		String dbFileName = sd.getStringValue( SVRCOMP_DB );
		// A missing COMPONENT_DB is only logged here. The File constructor below throws
		// NullPointerException for a null name.
		if ( dbFileName == null )
			log(4, "ServerFramework::constructor missing COMPONENT_DB property" );
		m_dbFile = new File( dbFileName );
		m_compDB = new PropertyDB( m_dbFile );
		m_CompMgr = new ServerComponentMgr( this, m_compDB );

		try
		{
			/* Get our Login object. */
			log(5, "ServerFramework:: Creating Login object...");
			m_login = new Login( this );

			/* Get our administrative object. */
			log(5, "ServerFramework:: Creating JCoreAdmin object...");
			m_admin = new JCoreAdmin( this );

			/* Load the components without starting them. */
			log(5, "ServerFramework:: Loading Components...");
			// The order matters. All components are loaded, then started, then Login is told, and
			// only then is the service registered. Clients therefore cannot find the service
			// before every component has started.
			m_CompMgr.loadComponents( null, new ClientFrameworkMonitorAdapter() );
	
			/* Start the components that were loaded. */
			log(5, "ServerFramework:: Starting Components...");
			m_CompMgr.startComponents();

			m_login.allComponentsLoaded();

			/* Register the login's service with the smgr. */
			if ( !smgr.registerService( m_login ) )
				Panic.panic( "Unable to register service. Exiting (2).", null, 2, "JCorePanic" );
			
			/* Save the component db. */
			log(5, "ServerFramework:: Saving component db..." );
			saveComponentDB();
			
			/* Indicate that we are ready. */
			log(8, getServiceDescriptor().getServiceName()+" Server Framework ready..." );
			// This is set only after registration and the db save. From here on, property changes
			// re-register the service so the ServiceManager sees them.
			m_ready = true;
	
			/* Wait for terminate, if requested. */
			if ( bWait )
			{
				log(5, "ServerFramework:: Waiting for terminate..." );
				// Blocks the constructor on this object's monitor until terminate() has run.
				waitForTerminate();
			}
		}
		catch( RemoteException re )
		{
			Panic.panic( "RemoteException starting ServerFramework. Exiting (1).", re, 1, "JCorePanic" );
		}
	}

	public boolean isLocalCaller(String caller)
	{
		return m_admin.isLocalCaller(caller);
	}
	
	public int getNumCurrentClients()
	{
		return m_login.getNumCurrentClients();
	}
	
	public int getNumCurrentRemoteClients()
	{
		return m_login.getNumCurrentRemoteClients(m_admin);
	}
	
	public void processDB()
	{
	  try
	  {
		// Re-reads the component db from disk on every call and replaces m_compDB. Any failure is
		// printed and swallowed.
		m_compDB = new PropertyDB( m_dbFile );
		m_CompMgr.processDB(m_compDB);
	  }
	  catch (Exception e)
	  {
	  	e.printStackTrace();
	  }
	}
	
	public void reloadServerComponentsDB()
	{
	  try
	  {
	    m_compDB = new PropertyDB(m_dbFile);
	    m_CompMgr.processServerDB(m_compDB);
	  }
	  catch (Exception e)
	  {
	    e.printStackTrace();
	  }
	}

	public ServiceDescriptor getServiceDescriptor()
	{
		return m_sd;
	}
	
	/* Add a new name value pair to the service descriptor. If already
	   registered in the service manager, then re-register so that the
	   new property is used. */
	public void addPublicProperty(String name, String value)
	{
		log(1,"ServerFramework.addPublicProperty:: name="+name+" value="+value);
		ServiceManager smgr = ServiceManager.getInstance();
		// Uses the same monitor as terminate() and waitForTerminate(). The service is removed and
		// registered again so the ServiceManager holds the updated descriptor. Either step failing
		// is only logged.
		synchronized(this)
		{
			if ( m_ready )
			{
				if ( smgr.removeService( m_login ) )
					log(1,"ServerFramework.addPublicProperty:: Unregistered old service descriptor.");
				else
					log(1,"ServerFramework.addPublicProperty:: Unable to remove service. May have duplicate services registered.");
				m_sd.setStringValue(name, value);
				if ( smgr.registerService( m_login ) )
					log(1,"ServerFramework.addPublicProperty:: Registered new service descriptor.");
				else
					log(1,"ServerFramework.addPublicProperty:: Unable to register service. ");
			}
			else
			{
				log(5,"ServerFramework.addPublicProperty:: Framework not yet ready, just adding the key to the ServiceDescriptor");
				m_sd.setStringValue(name, value);
			}
		}
	}

	/* Remove a name-value pair from the service descriptor. If previously
	   registered in the service manager, then re-register so that the
	   removed property no longer exists. */
	private void removePublicProperty(String name)
	{
		log(1,"ServerFramework.removePublicProperty:: name="+name);
		synchronized(this)
		{
			// Removing a key that is absent only logs; registration is left untouched.
			if (m_sd.getStringValue(name) != null)
			{
				ServiceManager smgr = ServiceManager.getInstance();
				if ( m_ready )
				{
					if ( smgr.removeService( m_login ) )
						log(1,"ServerFramework.removePublicProperty:: Unregistered old service descriptor.");
					else
						log(1,"ServerFramework.removePublicProperty:: Unable to remove service. May have duplicate services registered.");
					m_sd.removeKey(name);
					if ( smgr.registerService( m_login ) )
						log(1,"ServerFramework.removePublicProperty:: Registered new service descriptor.");
					else
						log(1,"ServerFramework.removePublicProperty:: Unable to register service.");
				}
				else
				{
					log(5,"ServerFramework.removePublicProperty:: Framework not yet ready, just removing the key from the ServiceDescriptor");
					m_sd.removeKey(name);
				}
			}
			else
			{
				log(5,"ServerFramework.removePublicProperty:: value does not exist for name="+name);
			}
		}
	}
	
	/* Add a persistent public property. The value will be added to the live
	   ServiceDescriptor, and will be saved in PERSISTENT_PROPERTY_FILE. */
	public void addPersistentPublicProperty(String name, String value)
		throws RemoteException
	{
		if (m_ppp == null)
		{
			// Starts an empty dictionary when PerProp.txt was missing at startup.
			m_ppp = new ProfileDictionary();
		}
		m_ppp.setStringValue(name, value);
		// An IOException from store is discarded. The live descriptor still changes, so the value
		// may not survive a restart.
		try { m_ppp.store(PERSISTENT_PROPERTY_FILE); }
		catch(IOException ioe) {}
		
		addPublicProperty(name, value);
	}
	
	/* Remove a persistent public property. The value will be removed from the
	   live ServiceDescriptor, and the name-value pair will be removed from
	   PERSISTENT_PROPERTY_FILE. */
	public void removePersistentPublicProperty(String name)
		throws RemoteException
	{
		// With no dictionary loaded or created, nothing is removed, not even from the live
		// descriptor.
		if (m_ppp == null) return;
		// The live descriptor loses the key only if it was persisted. A non-persistent property of
		// the same name stays.
		if (m_ppp.getStringValue(name) != null)
		{
			removePublicProperty(name);
		}
		m_ppp.removeKey(name);
		try { m_ppp.store(PERSISTENT_PROPERTY_FILE); }
		catch(IOException ioe) {}
	}
	
	public AdminIF getAdminInterface()
	{
		return m_admin;
	}

	public ServerComponentMgr getComponentMgr()
	{
		return m_CompMgr;
	}

	public int disableClientAccess(boolean bWaitForZero)
	{
		return m_login.disableClientAccess(bWaitForZero);
	}

	public void enableClientAccess()
	{
		m_login.enableClientAccess();
	}

	public void saveComponentDB()
		throws IOException
	{
		if ( m_compDB != null )
		{
			// Writes only when the db has changed.
			if ( m_compDB.isDirty( true ) )
				m_compDB.store( true );
		}
	}
	
	@Override
	public void restartFramework()
	{
	    // Reason 1 marks a restart. terminate() passes 0.
	    terminate(1);
	}
	
	/* Notify any terminators that we are going down and shutdown. */
	public synchronized void terminate()
	{
	    terminate(0);
	}
	
	public synchronized void terminate(int reason)
	{
		// Shutdown runs only if the terminate listeners return true. Otherwise nothing happens.
		// The service is unregistered first so no new client finds it while components go down.
		if (callTerminateListeners(reason))
		{
			/* Unregister the service name. */
			ServiceManager smgr = ServiceManager.getInstance();
			smgr.removeService( m_login );
	
			/* Terminate the components. */
			m_CompMgr.shutdown();
	
			/* Shut down the login object. */
			m_login.shutdown();
	
			/* Wakeup any thread that was waiting for terminate. */
			m_terminated = true;
			notify();
	
			/* Save the component db. */
			try { saveComponentDB(); } catch (IOException ioe) {}
			// Once these are cleared, saveComponentDB() does nothing and processDB() no longer has
			// a file.
			m_compDB = null;
			m_dbFile = null;
		}
	}
	
	/* Wait until the framework is terminated. */
	public void waitForTerminate()
	{
		// Returns once terminate() has shut the framework down, or on an interrupt. After that it
		// sleeps one second before returning.
		synchronized ( this )
		{
			try { while ( !m_terminated ) wait(); }
			catch(Exception e)
			{
				/* Report the interruption and stop waiting. */
				System.err.println( e );
			}
		}
		/* Yield to anybody who was waiting for terminate. */
		try { Thread.sleep(1000); } catch(InterruptedException ie) {}
	}

	boolean loadComponent( ComponentInfo info )
	{
		return m_CompMgr.loadComponentOnDemand( info );
	}

	boolean unloadComponent( ComponentInfo info )
	{
		return m_CompMgr.unloadComponentOnDemand( info );
	}

	/* m_ready is set to true when the framework has finished initialization
       and is ready for client connections. */
	private volatile boolean m_ready = false;

	/* m_terminated is set to true when terminate() has shut the framework down. */
	private boolean m_terminated = false;

	/* m_login is our Login object. This is the primary interface for
   	   the ServerFramework. */
	private Login m_login;

	/* m_admin is the administrative interface found on the server. */
	private JCoreAdmin m_admin;
	
	/* m_CompMgr is our component manager object. */
	private ServerComponentMgr m_CompMgr;

	private Process m_registry;
	
	/* m_compDB is our component db. */
	private PropertyDB m_compDB;
	
	/* m_dbFile is the file that contains the component db. */
	private File m_dbFile;

	/* Our private copy of the ServiceDescriptor. */
	private ServiceDescriptor m_sd;

	/* Our private copy of the persistent public properties. */
	private ProfileDictionary m_ppp;

	/* Property keys, defaults and file names. */
	private static final String SVRCOMP_DB = "COMPONENT_DB";
	private static final String SERVICE_NAME = "SERVICE_NAME";
	private static final String DEF_SERVICE = "JCoreServer";
	private static final String VERBOSE = "VERBOSE";
	private static final String PERSISTENT_PROPERTY_FILE = "PerProp.txt";

	/**
	 * Ignores every monitor callback. loadComponents on the server gets it so component progress
	 * is reported nowhere.
	 */
	class ClientFrameworkMonitorAdapter implements ClientFrameworkMonitor
    {
		public void foundMatchingService() { }
		public void loginComplete( int logonStatus ) { }
		public void componentDownloaded( ComponentInfo info, boolean bSuccess ) { }
		public void outOfDateComponents( Vector vInfo ) { }
		public void componentsUpToDate( Vector vInfo ) { }
		public void componentLoaded( ComponentInfo info, boolean bSuccess ) { }
		public void componentStarted( ComponentInfo info, boolean bSuccess ) { }
		public void componentShutdown( ComponentInfo info ) { }
    }
}
