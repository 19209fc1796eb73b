package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.DBParseException;
import com.hp.jcore.util.JarClassLoader;
import com.hp.jcore.util.MultiTimer;
import com.hp.jcore.util.ProfileDictionary;
import com.hp.jcore.util.PropertyDB;
import com.hp.jcore.util.TimerListener;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.EventObject;
import java.util.Vector;

/**
 * Client framework that logs on to a server framework on a daemon thread started by the
 * constructor. If logon fails, or the lease later cannot be renewed, it runs the components in
 * standalone mode and retries the connection on a reconnect timer.
 */
public class SelfHealingClientFramework extends JCoreFramework implements Runnable
{
	/**
	  * Generic logon status code indicating that the frameworkID successfully logged on.
	**/
	public final static int LOGIN_SUCCESS       = 0;

	/**
	  * Login failure status code. The Login object was not bound in the
	  * Admin registry in the server JVM.
    **/
    public final static int LOGIN_NOT_BOUND     = 1;

	/**
	  * Login failure status code. The username and/or password were not found
	  * in the admin database.
	**/
	public final static int LOGIN_REFUSED       = 2;

	/**
	  * Login failure status code. The server was temporarily locked. 
	  * Typically, this means that there are multiple clients being registered
	  * and that only one may take place at a time.
	**/
	public final static int LOGIN_SERVER_LOCKED = 3;

	/**
	  * Login failure status code. The server host address could not be
	  * determined by DNS.
	**/
	public final static int LOGIN_UNKNOWN_HOST  = 4;

	/**
	  * Login failure status code. The server host address was not specified.
	**/
	public final static int LOGIN_NO_TARGET     = 5;

	/**
	  * Login failure status code. Network-related failure such as refused 
	  * network connection or no registry running on the server JVM.
	**/
	public final static int LOGIN_EXCEPTION     = 6;

	/**
	  * Login failure status code. The wait for logon was interrupted.
	**/
	public final static int LOGIN_INTERRUPTED   = 7;

	/**
	  * Login failure status code. An exception was encountered while 
	  * searching for matching lookup services.
	**/
	public final static int LOGIN_NO_REGISTRY	= 8;

	/**
	  * Login failure status code. The frameworkID logged off or is being logged
	  * off.
	**/
	public final static int LOGIN_LOGGED_OFF	= 9;

	/**
	  * Login failure status code. A client components have been updated
	  * and a framework restart is needed.
	**/
	public final static int LOGIN_MUSTRESTART   = 10;

	/**
	  * Login failure status code. The a timeout was specified for the waitForLogon()
	  * method and it has expired.
	**/
	public final static int LOGIN_TIMEOUT_EXPIRED = 11;     

	/**
	 * Status after starting without a server connection, or after a lease renewal failed. Lookup
	 * and login failure codes are replaced by this value once the components are started.
	 */
	public final static int LOGIN_STANDALONE	= 12;

	/**
	  * Status code indicating that logon is in process.
	**/
	public final static int LOGIN_INPROCESS	= 13;

	/**
	  * The number of login status codes known.
	**/
	private final static int NUM_LOGINMSGS	= 14;


	/**
	  * Default timeout for waitForLogon().
	**/
	private final static long DEF_WAITFORLOGON_TIMEOUT = -1L;


	/**
	  * Indicates ClientFramework mode.
	**/
	public final static int MODE_CLIENT = 1;

	/**
	  * Indicates a standalone mode.
	**/
	public final static int MODE_STANDALONE = 2;

	/**
	  * Constructs a framework instance given a ProfileDictionary instance.
	  * @param config the ProfileDictionary instance used to configure the framework.
	  * @param target the {@link ServiceDescriptor} used to find the panel server.
	  * @param login the {@link LoginIF} instance used to login to the server.
	  * This may be <CODE>null</CODE>.  In that case, the {@link ServiceManager}
	  * will resolve a <CODE>LoginIF</CODE> that will be used to login to the 
	  * server.
	  * @param monitor the {@link ClientFrameworkMonitor} instance used
	  * to monitor the framework.  This may be <CODE>null</CODE>.
	**/
	public SelfHealingClientFramework(ProfileDictionary config,ServiceDescriptor target,LoginIF login,ClientFrameworkMonitor monitor)
	{
		super(config);
		if (monitor == null)
			m_monitor = new ClientFrameworkMonitorAdapter();
		else
			m_monitor = monitor;
		// With neither a target nor a login there is nothing to connect to, so no thread is
		// started. waitForLogon() then returns LOGIN_NO_TARGET at once.
		if ((target == null) && (login == null))
		{
			m_loginResult = LOGIN_NO_TARGET;
			return;
		}
		m_loginResult = LOGIN_INPROCESS;
		int networkDelay = config.getIntValue(NET_DELAY,-1);
		if (networkDelay == -1)
			networkDelay = DEF_NETWORK_PROPAGATION;

		int leaseLength = config.getIntValue(LEASE_LENGTH,-1);
		if (leaseLength == -1)
			m_lease = 15000;
		else
			m_lease = leaseLength;
		// Renew early enough for the request to reach the server before the lease ends. For
		// example, with the defaults, 15000 - 5000 renews every 10000 ms. If the delay leaves 4 ms
		// or less, half the lease is used instead: a lease of 4000 with a delay of 5000 renews
		// every 2000 ms.
		m_leaseTimer = m_lease - networkDelay;
		if (m_leaseTimer <= 4)
			m_leaseTimer = m_lease / 2;
		// This field is static, so each new instance sets the reconnect interval for every
		// instance in the JVM.
		RECONNECT_ATTEMPT_INTERVAL = config.getIntValue(NAME_RECONNECT_ATTEMPT_INTERVAL, DEF_RECONNECT_ATTEMPT_INTERVAL);

		m_target = target;
		if (target != null)
			removeNonTargetProperties(m_target);
		m_cmgr = null;

		m_rLogin = login;
		// Started last so that run() sees every field set above. As a daemon it does not keep the
		// JVM alive.
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.setName("JCoreClientFramework" + getFrameworkID());
		t.start();
		
	}

	public SelfHealingClientFramework(ProfileDictionary config,ServiceDescriptor target)
	{
		this(config,target,null,null);
	}

	public SelfHealingClientFramework(ProfileDictionary config,ServiceDescriptor target, ClientFrameworkMonitor monitor)
	{
		this(config,target,null,monitor);
	}

	public SelfHealingClientFramework(ProfileDictionary config,LoginIF login)
	{
		this(config,null,login,null);
	}

	public SelfHealingClientFramework(ProfileDictionary config,LoginIF login,ClientFrameworkMonitor monitor)
	{
		this(config,null,login,monitor);
	}
	

	public ServiceDescriptor getTargetServiceDescriptor()
	{
		return m_target;
	}

	/**
	  * Return the logon result code.
	**/
	public synchronized int getLogonStatus()
	{
		return m_loginResult;
	}

	/**
	  * Wait for client to log on until one of the following conditions
	  * occurs:
	  * <OL>
	  * <LI>Status has changed from LOGIN_INPROCESS.</LI>
	  * <LI>The current thread is interrupted.</LI>
	  * <LI>The wait has timed out (a timeout of -1 waits without limit).</LI>
	**/
	public synchronized int waitForLogon(long timeout)
	{
		if (m_loginResult == LOGIN_INPROCESS)
		{
			try
			{
				// A timeout of 0 also waits without limit, as Object.wait(0) does.
				if (timeout == - 1L)	
					wait();
				else
				{
					wait(timeout);
					// Still in process after the timed wait means no one called setLoggedOn()
					// within the timeout.
					if (m_loginResult == LOGIN_INPROCESS)
						return LOGIN_TIMEOUT_EXPIRED;
				}
				return m_loginResult;
			}
			catch (InterruptedException ie)
			{
				return LOGIN_INTERRUPTED;
			}
		}
		else
			return m_loginResult;
	}

	/**
	  * Wait without limit for client to log on until one of the following
	  * conditions occurs:
	  * <OL>
	  * <LI>Status has changed from LOGIN_INPROCESS.</LI>
	  * <LI>The current thread is interrupted.</LI>
	**/
	public synchronized int waitForLogon()
	{
		return waitForLogon(DEF_WAITFORLOGON_TIMEOUT);
	}

	/**
	  * Returns a String message given a logon status code.
	**/
	public static String getLoginResultMsg(int rc)
	{
		// loginMsgs is indexed by status code, so its order must match the LOGIN_ constants. Only
		// 0 to NUM_LOGINMSGS - 1 are covered.
		if (rc >= 0 && rc < NUM_LOGINMSGS)
			return loginMsgs[rc];
		else
			return "UNKNOWN STATE";
	}

	/**
	  * Wait until the client has shut down or until an exception occurs.
	  * If, during initialization, the client does not log on,
	  * then this method returns immediately. One may obtain the logon result
	  * by invoking one of the respective <CODE>getLogon</CODE> methods.
	  * @return <CODE>true</CODE> if the method successfully waited for the
	  * client to terminate, <CODE>false</CODE> otherwise.
	  * @see #getLogonStatus
	**/
	public synchronized boolean waitForTerminate()
	{
		// The monitor is reentrant, so the logon wait can run under this lock. The second wait()
		// releases the lock and ends when shutdown() calls setLoggedOn().
		if (waitForLogon() == LOGIN_SUCCESS)
		{
			try
			{
				wait();
				return true;
			}
			catch (InterruptedException ie)
			{
				return false;
			}
		}
		else
			return false;
	}


	/**
	 * Finds a login service if none was given, logs on, and then starts the components in client
	 * mode on success or standalone mode otherwise. Only a LOGIN_EXCEPTION result leads to a
	 * second lookup.
	 */
	public void run()
	{
		// get the service manager.
		ServiceManager smgr = ServiceManager.getInstance();
		int logonStatus = LOGIN_INPROCESS;

		// find a login that matches what we need to talk to.
		if (m_rLogin == null)
		{
			try
			{
				m_rLogin = smgr.lookupService(m_target,true);
			}
			catch (ServiceManagerException sme)
			{
				logonStatus = sme.getFailureCode();
				log(8,"ClientFramework::run Exception during lookupService: " + sme);
				// A lookup failure still starts the components, in standalone mode.
				startupFramework(MODE_STANDALONE,logonStatus);
				return;
			}
			m_monitor.foundMatchingService();

			// login to the server's registry and get a reference to the framework
			logonStatus = loginToServer(m_rLogin);
			if (logonStatus == LOGIN_EXCEPTION)
			{
				// retry once with a fresh lookup
				try
				{
					m_rLogin = smgr.lookupService(m_target,false);
				}
				catch (ServiceManagerException sme)
				{
					logonStatus = sme.getFailureCode();
					log(8,"ClientFramework::run Exception during lookupService: " + sme);
					startupFramework(MODE_STANDALONE,logonStatus);
					return;
				}
				// login to the server's registry and get a reference to the framework
				logonStatus = loginToServer(m_rLogin);
			}
		}
		else
		{
			logonStatus = loginToServer(m_rLogin);
		}
		// Abort is checked after logon so that an aborted login loads no components. A lease timer
		// started by a successful login is stopped here, the server logged off, and waiters told.
		if (m_aborted)
		{
			if (m_timer != null)
				m_timer.stop();
			m_timer = null;
			if (logonStatus == LOGIN_SUCCESS)
				logOffAborted();
			else
				setLoggedOn(logonStatus);
			return;
		}

		if (logonStatus == LOGIN_SUCCESS)
		{
			m_monitor.loginComplete(logonStatus);
			startupFramework(MODE_CLIENT,logonStatus);
		}
		else
			startupFramework(MODE_STANDALONE,logonStatus);

		// An abort raised while components were starting also shuts down the component manager
		// and the reconnect timer, and logs off from the server.
		if (m_aborted)
		{
			if (m_timer != null)
				m_timer.stop();
			m_timer = null;
			if (m_mtReconnect != null)
				m_mtReconnect.stop();
			m_mtReconnect = null;
			if (m_cmgr != null)
				m_cmgr.shutdown();
			m_cmgr = null;
			if (m_loginResult == LOGIN_SUCCESS)
				logOffAborted();
			return;
		}
	}

	/**
	 * Builds the component manager, updates components from the server in client mode, then loads
	 * and starts them. A missing or unreadable component DB is logged, and the manager is given
	 * null.
	 */
	private void startupFramework(int mode,int logonStatus)
	{
		String dbFileName = getProfile().getStringValue(COMP_DB);
		File dbFile = null;
		PropertyDB compDB = null;
		try
		{
			if (dbFileName != null)
			{
				dbFile = new File(dbFileName);
				compDB = new PropertyDB(dbFile);
			}
			else
				log(8,"ClientFramework::run missing COMPONENT_DB property.");
		}
		catch (DBParseException dbpe)
		{
			compDB = null;
			log(8,"ClientFramework::run invalid COMPONENT_DB property.");
		}
		catch (IOException ioe)
		{
			compDB = null;
			log(8,"ClientFramework::run IOException loading components DB: \"" + dbFileName + "\"");
		}

		// create a new component manager
		m_cmgr = new SelfHealingClientComponentMgr(r_server,this,compDB,mode);	// pass self to client components
		boolean bRestart = false;
		String sCompGroup = 	getProfile().getStringValue(COMPONENT_GROUP);	
		if (mode == MODE_CLIENT)
		{
			boolean bNoUpdate = getProfile().getBooleanValue(NO_UPDATE,false);		// false by default.
			// update the client components
			if (!bNoUpdate)
			{
				// A true result means updated components need a restart, so they are not loaded
				// here.
				bRestart = m_cmgr.updateLocalComponents(r_server,sCompGroup,m_monitor);
			}
			else
			{
				m_monitor.outOfDateComponents(new Vector());
			}
		}
		else
		{
			logonStatus = LOGIN_STANDALONE;		// for display purposes...
		}
		// This is set without notifying. Threads in waitForLogon() wake only in setLoggedOn(),
		// after the components have started.
		m_loginResult = logonStatus;	// for use by the ClientFramework monitor.
		if (!bRestart)
		{
			m_cmgr.loadComponents(sCompGroup,m_monitor);
			m_cmgr.startComponents(m_monitor);
		}
		if (compDB != null)
		{
			// update the components DB
			if (compDB.isDirty(true) && compDB.isFile())
			{
				try
				{
					compDB.store(true);
				}
				catch (IOException ioe)
				{
					log(8,"ClientFramework::run IOException storing component DB: " + ioe.toString());
				}
			}
		}
		if (bRestart)
		{
			if (logonStatus == LOGIN_SUCCESS)
			{
				m_loginResult = logonStatus;
				log(8,"Shutting down ClientFramework due to a restart request.");
				// The restart shuts the framework down with LOGIN_MUSTRESTART, so waiters see that
				// code instead of success.
				shutdown(1, LOGIN_MUSTRESTART);
			}
			else
			{
				setLoggedOn(LOGIN_STANDALONE);
			}
		}
		else
		{
			setLoggedOn(logonStatus);
		}

		if (mode == MODE_STANDALONE)
		{
			// Standalone start begins the periodic attempts to reach the server.
			m_mtReconnect = new MultiTimer(RECONNECT_ATTEMPT_INTERVAL, new ReconnectTimer(),"JCore.frameworkTimer");
		}
	}

	@Override
	public void restartFramework()
	{
		shutdown(1, LOGIN_MUSTRESTART);
	}

	/**
	  * Shutdown the client.
	**/
	public void shutdown()
	{
		shutdown(0,LOGIN_LOGGED_OFF);
	}


	/**
	  * Return an {@link AdminIF} instance that may be used to administer the
	  * framework to which this client is connected to.
	**/
	public AdminIF getAdminInterface()
	{
		if (r_server != null)
		{
			try
			{
				return r_server.getAdminInterface();
			}
			catch (RemoteException re)
			{
				return null;
			}
		}
		else
			return null;
	}

	/**
	  * Return the {@link SelfHealingClientComponentMgr} instance used to manage the
	  * framework's client components.
	**/
	public SelfHealingClientComponentMgr getComponentMgr()
	{
		return m_cmgr;
	}
	
	public boolean isShutdown() { return m_shutdown;}

	private boolean m_shutdown = false;

	/**
	  * Returns the {@link FrameworkIF} instance used by the components
	  * to communicate with the server-side framework.  This method should
	  * <B>never</B> be invoked by ClientComponent instances.
	**/
	public FrameworkIF getServerFrameworkIF()
	{
		return r_server;
	}

	@Override
	public void finalize()
	{
		if (m_loginResult == LOGIN_SUCCESS)
		{
			shutdown(0,LOGIN_LOGGED_OFF);
		}
	}

	/**
	  * Aborts the login process.
	**/
	public synchronized void abortLogin()
	{
		m_aborted = true;
	}



	/**
	 * Terminate listeners can stop the shutdown. m_shutdown is set even then.
	 */
	private void shutdown(int reason, int state)
	{
		m_shutdown = true;
		if (callTerminateListeners(reason))
		{
			// stop lease renewal timer.
			if (m_timer != null)
				m_timer.stop();

			//stop reconnect timer
			if (m_mtReconnect != null)
				m_mtReconnect.stop();

			if (m_cmgr != null)
				m_cmgr.shutdown();
	
			// Log off only while logged on, and before r_server is cleared.
			if (m_loginResult == LOGIN_SUCCESS)
			{
				try
				{
					r_server.logOff();
				}
				catch (java.rmi.RemoteException re) { }
				catch (java.lang.NullPointerException npe) {}
			}
			m_cmgr = null;
			// Wakes threads blocked in waitForLogon() or waitForTerminate().
			setLoggedOn(state);
			m_timer = null;
			r_server = null;
			// A GC is forced only when this system property is set to true.
			if (Boolean.getBoolean("com.hp.jcore.framework.ClientFramework.gcOnShutdown"))
				System.gc();
		}
		else
			log(8,"Terminate Listeners called: result=stop");
	}

	/**
	 * Logs off from the server a login that succeeded after an abort, and tells the waiters.
	 */
	private void logOffAborted()
	{
		try
		{
			r_server.logOff();
		}
		catch (RemoteException re) { }
		setLoggedOn(LOGIN_LOGGED_OFF);
	}

	/**
	 * This is the only place that notifies threads waiting on this object.
	 */
	private synchronized void setLoggedOn(int result)
	{
		m_loginResult = result;
		notifyAll();
	}


	/**
	 * Logs on with the configured lease length. On success it starts lease renewal at
	 * m_leaseTimer. A PASSWORD profile value overrides the Negotiator's default pass phrase.
	 */
	private int loginToServer(LoginIF login)
	{
		int rc;
		try
		{
			Negotiator n = new Negotiator();
			String passWord = getProfile().getStringValue(PASSWORD);
			byte[] passPhrase;
			if (passWord != null)
			{
				passPhrase = Negotiator.createEncryptedPassPhrase(passWord);
			}
			else
			{
				passPhrase = n.getPassPhrase();
			}
			r_server = login.login(m_lease,passPhrase);
			if (r_server != null)
			{
				log(8,"Client successfully logged in to the server.");
				m_timer = new MultiTimer(m_leaseTimer,new LeaseTimerListener(),"JCore.frameworkTimer");
				rc = LOGIN_SUCCESS;
			}
			else
			{
				rc = LOGIN_REFUSED;
			}
		}
		catch (java.rmi.RemoteException re)
		{
			r_server = null;
			rc = LOGIN_EXCEPTION;
			if (isVerbose())
				re.printStackTrace();
			// SERVER_LOCKED maps to LOGIN_SERVER_LOCKED and UNAUTHORIZED maps to LOGIN_REFUSED. Any
			// other remote failure stays LOGIN_EXCEPTION.
			if (re.detail instanceof JCoreLoginException)
			{
				JCoreLoginException jle = (JCoreLoginException)re.detail;
				if (jle.getFailureCode() == JCoreLoginException.SERVER_LOCKED)
				{
					rc = LOGIN_SERVER_LOCKED;
					log(8,"Client login was refused because the server is locked.");
				}
				else if (jle.getFailureCode() == JCoreLoginException.UNAUTHORIZED)
				{
					rc = LOGIN_REFUSED;
					log(8,"Client login was refused by the server.");
				}				
			}
		}
		return rc;
	}

	void stopTimer()
	{
		try
		{
			if (m_timer != null)
				m_timer.stop();
		}
		catch (NullPointerException npe)
		{
			npe.printStackTrace();
		}
	}

	/**
	 * A failed lease renewal moves the client to standalone mode. Components are sent
	 * SERVER_BROKEN, renewal stops, and reconnect attempts begin.
	 */
	class LeaseTimerListener implements TimerListener
	{
		public void timerFired(EventObject e)
		{
			try
			{
				r_server.renewLease();
			}
			catch (RemoteException re)
			{
				m_shutdown = true;
				if (m_cmgr != null)
					m_cmgr.clearReferenceCache();
				if (m_target != null)
					log(8,"Server broken. Client="+m_target.getServerHost());
				else
					log(7,"Server broken. Client target is NULL");

				// Notify components about the break in connection
				if (m_cmgr != null)
				{
					LocalEventServer evSvr = (LocalEventServer)m_cmgr.getInterface("CLIENT_EVENT_SERVER");
					if (evSvr != null)
						evSvr.postEvent(new SEvent(EventMap.CAT, EventMap.SERVER_BROKEN, null));
				}
				// This is called from inside the lease timer's own callback.
				stopTimer();        // Stop lease renewal thread.
				m_loginResult = LOGIN_STANDALONE;    // for use by the ClientFramework monitor.
				setupSelfHealer();
			}
		}
	}

	
	/**
	 * The server reference and login are cleared so that the next reconnect does a fresh lookup.
	 */
	private void setupSelfHealer()
	{
		r_server = null;		
		m_rLogin = null;
		if (m_cmgr != null)
		{
			m_cmgr.standaloneMode();
		}
		m_mtReconnect = new MultiTimer(RECONNECT_ATTEMPT_INTERVAL, new ReconnectTimer(), "JCore.frameworkTimer");
	}

	
	/**
	 * Each firing tries one fresh lookup and login. A failed lookup returns and leaves the timer
	 * running for the next attempt.
	 */
	class ReconnectTimer implements TimerListener
	{
		public void timerFired(EventObject evt)
		{
			ServiceManager smgr = ServiceManager.getInstance();
			try
			{
				m_rLogin = smgr.lookupService(m_target,false);
			}
			catch (ServiceManagerException sme)
			{
				log(8,"ClientFramework::run Exception trying to re-establish connection: " + sme);
				return;
			}

			int logonStatus = loginToServer(m_rLogin);
			if (logonStatus == LOGIN_SUCCESS)
			{
				m_mtReconnect.stop();
				m_mtReconnect = null;
				if (m_cmgr != null)
				{
					// The connection is reset first, then the event server is reconnected, and
					// only then are components sent SERVER_RESTORED. The server is then told
					// this client has started, with its ID and component group.
					m_cmgr.resetConnection(r_server);
					LocalEventServer evSvr = (LocalEventServer)m_cmgr.getInterface("CLIENT_EVENT_SERVER");
					if (evSvr != null)
					{
						evSvr.reconnect(m_cmgr);
						evSvr.postEvent(new SEvent(EventMap.CAT, EventMap.SERVER_RESTORED, null));
						long cid = m_cmgr.getClientID();
						String sCompGroup = getProfile().getStringValue(COMPONENT_GROUP);

						SEvent se = new SEvent(EventMap.PRIVATE_CAT, EventMap.CLIENTRESTART,ClientComponentMgr.makeClientStartedEventPayload(cid,sCompGroup));
						evSvr.postServerEvent(se);
					}
				}
			}
			else
				logonStatus = LOGIN_STANDALONE;    // for use by the ClientFramework monitor.
			// Set without notifyAll(), so waiting threads are not woken by a reconnect.
			m_loginResult = logonStatus;
		}
	}

	private FrameworkIF r_server;
	private ClientFrameworkMonitor m_monitor;
	private MultiTimer m_timer = null;
	private MultiTimer m_mtReconnect = null;
	private int m_lease;
	private int m_leaseTimer;
	private ServiceDescriptor m_target;
	private SelfHealingClientComponentMgr m_cmgr;
	/**
	 * Read without the lock by the timer callbacks, so it is volatile.
	 */
	private volatile int m_loginResult = LOGIN_LOGGED_OFF;
	private LoginIF m_rLogin = null;
	private JarClassLoader m_jarLoader;
	private volatile boolean m_aborted = false;
	private static boolean s_bSecurityMgr = false;
	private static final String COMP_DB = "COMPONENT_DB";
	private static final String NO_UPDATE = "NO_UPDATE";
	private static final String COMPONENT_GROUP = "COMPONENT_GROUP";
	private static final String NET_DELAY = "NETWORK_DELAY";
	private static final String LEASE_LENGTH = "LEASE_LENGTH";
	private static final String PASSWORD = "PASSWORD";


	private static final int DEF_RECONNECT_ATTEMPT_INTERVAL = 30 * 1000; 		// 30 seconds
	private static int RECONNECT_ATTEMPT_INTERVAL = DEF_RECONNECT_ATTEMPT_INTERVAL; 		// 30 seconds
	private static final String NAME_RECONNECT_ATTEMPT_INTERVAL = "ReconnectInterval";
	private static final int DEF_NETWORK_PROPAGATION = 5000;	// in ms
	private static final int TIMER_DIVISOR = 10;

	private static final String loginMsgs[] = 
										{
											"SUCCESS",
											"NOT BOUND IN REGISTRY",
											"REFUSED AUTHENTICATION",
											"SERVER TEMPORARILY LOCKED",
											"UNKNOWN HOST",
											"NO TARGET SPECIFIED",
											"NETWORK FAILURE OR NO RMI REGISTRY",
											"WAIT INTERRUPTED",
											"NO LOOKUP SERVICES FOUND",
											"LOGGED OFF",
											"APPLICATION MUST RESTART",
											"TIMEOUT EXPIRED",
											"IN STANDALONE MODE",
											"LOGIN IN PROCESS"
										};
	 
	class ClientFrameworkMonitorAdapter implements ClientFrameworkMonitor
	{
		public void foundMatchingService() {}

		public void loginComplete(int logonStatus) { }

		public void outOfDateComponents(Vector vInfo) {}

		public void componentDownloaded(ComponentInfo info, boolean bSuccess) {}

		public void componentsUpToDate(Vector vInfo) {}

		public void componentLoaded(ComponentInfo info, boolean bSuccess) {}

		public void componentStarted(ComponentInfo info, boolean bSuccess) {}

		public void componentShutdown(ComponentInfo info) {}
	}


}
