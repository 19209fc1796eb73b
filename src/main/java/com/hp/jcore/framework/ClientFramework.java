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
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

/**
 * The ClientFramework object represents a client's connection to a framework
 * server. It holds a server connection handle, plus the following optional
 * data:
 * <ul>
 * <li>A server connection monitor
 * <li>A server connection target service specification
 * <li>A reference to the ClientComponentMgr object, which manages the
 * CLIENT_SIDE components connected to this framework.
 * </ul>
 * A server connection monitor can be specified at creation time; this
 * monitor will receive calls as the login operation progresses.
 * <p>
 * The login is performed on a separate daemon thread. Once the login process
 * is complete,
 * {@link com.hp.jcore.framework.ClientFramework#getComponentMgr() getComponentMgr}
 * can be used to retrieve the ClientComponentMgr object, which manages the
 * CLIENT_SIDE components. Unless the NO_UPDATE property is set, the component
 * manager is asked to update the local components of the COMPONENT_GROUP from
 * the server before they are loaded and started.
 */

public class ClientFramework extends JCoreFramework implements Runnable {

	// Login result codes.
    /**
     * Login succeeded.
     */
    public static final int LOGIN_SUCCESS = 0;
    
    /**
     * The FrameworkServer object could not be found in the registry
     */
    public static final int LOGIN_NOT_BOUND = 1;

    /**
     * The FrameworkServer object has rejected this connection.
     */
    public static final int LOGIN_REFUSED = 2;

    /**
     * The FrameworkServer has been locked by the server administrator.
     */
    public static final int LOGIN_SERVER_LOCKED = 3;

    /**
     * The server host is unknown.
     */
    public static final int LOGIN_UNKNOWN_HOST = 4;

    /**
     * Neither a target nor a login interface was specified.
     */
    public static final int LOGIN_NO_TARGET = 5;

    /**
     * An exception occurred while attempting a remote server connection. Likely
     * causes include corrupt framework.prp, unable to contact RMI registry,
     * etc.
     */
    public static final int LOGIN_EXCEPTION = 6;

    /**
     * Interrupted while waiting for login to complete
     */
    public static final int LOGIN_INTERRUPTED = 7;

    /**
     * No lookup services found.
     */
    public static final int LOGIN_NO_REGISTRY = 8;

    /**
     * Logged off
     */
    public static final int LOGIN_LOGGED_OFF = 9;

    /**
     * Application must completely restart now.
     */
    public static final int LOGIN_MUSTRESTART = 10;

    /**
     * Timeout expired
     */
    public static final int LOGIN_TIMEOUT_EXPIRED = 11;

    /**
     * Login is still in process
     */
    public static final int LOGIN_INPROCESS = 12;


    // Private Constants
    private static final int NUM_LOGINMSGS = 13;
	private static final long DEF_WAITFORLOGON_TIMEOUT = -1L;

    // private data members
    private boolean m_shutdown = false;

    private FrameworkIF r_server; // Handle to the server framework

    private ClientFrameworkMonitor m_monitor;

    private MultiTimer m_timer = null; // Timer used for the lease mechanism

    private int m_lease; // Client lease length in milliseconds

    private int m_leaseTimer; // Adjusted lease timer in ms

    private ServiceDescriptor m_target; // ServiceDescriptor selecting the
                                        // server to contact

    private ClientComponentMgr m_cmgr; // Handle to component manager.

    private volatile int m_loginResult = LOGIN_LOGGED_OFF; // login result

    private LoginIF m_rLogin = null; // Handle to login interface

    private JarClassLoader m_jarLoader;

    // List of listeners to server broken event.
    private Vector m_brokenListeners = new Vector();

    private volatile boolean m_aborted = false; // Has the client requested to
                                                // stop login?

    // private static data.

    private static boolean s_bSecurityMgr = false;

    // private static final definitions
    private static final String COMP_DB = "COMPONENT_DB";
    private static final String NO_UPDATE = "NO_UPDATE";
    private static final String COMPONENT_GROUP = "COMPONENT_GROUP";
    private static final String NET_DELAY = "NETWORK_DELAY";
    private static final String LEASE_LENGTH = "LEASE_LENGTH";
    private static final String PASSWORD = "PASSWORD";
    private static final int DEF_NETWORK_PROPAGATION = 5000;
    private static final int TIMER_DIVISOR = 10;

    // Message strings for messages.
    private static final String[] loginMsgs =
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
            "LOGIN IN PROCESS" };

    /**
     * Create a client framework and start logging in to the server on a
     * separate thread.
     * 
     * @param config
     *            Configuration ProfileDictionary to be used in the creation of
     *            the client framework
     */
	public ClientFramework(ProfileDictionary config, ServiceDescriptor target,
            LoginIF login, ClientFrameworkMonitor monitor) {
        super(config);

        // Setup the monitor interface
        if (monitor == null)
        	m_monitor = new ClientFrameworkMonitorAdapter();
        else
        	m_monitor = monitor;
        
        // Check to see if either a target or a login object was provided, else
        // we can't do much here and should exit NOW.
		if (target == null && login == null) {
			m_loginResult = LOGIN_NO_TARGET;
			return;
		} else
			m_loginResult = LOGIN_INPROCESS;

        // Setup the network propagation delay and lease length for the
        // application
		int rawNetworkDelay = config.getIntValue(NET_DELAY, -1);
		if (rawNetworkDelay == -1)
			rawNetworkDelay = DEF_NETWORK_PROPAGATION;

		int rawLeaseLength = config.getIntValue(LEASE_LENGTH, -1);
		if (rawLeaseLength == -1)
			m_lease = 15000; // default lease length in ms
		else
			m_lease = rawLeaseLength;

		m_leaseTimer = m_lease - rawNetworkDelay;
		if (m_leaseTimer < (TIMER_DIVISOR / 2))
			m_leaseTimer = m_lease / 2;

        // Set the login target.
        m_target = target;
		if (target != null)
			removeNonTargetProperties(m_target);

        // prepare to login.
		m_cmgr = null;
		m_rLogin = login;

        // Create and start the thread used to do the login to the server.
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.setName("JCoreClientFramework" + getFrameworkID());
        t.start();
    }

	public ClientFramework(ProfileDictionary config, ServiceDescriptor target)
	{
		this(config, target, null, null);
	}
	
	public ClientFramework(ProfileDictionary config, 
			ServiceDescriptor target, ClientFrameworkMonitor monitor)
	{
		this(config, target, null, monitor);
	}

	public ClientFramework(ProfileDictionary config, LoginIF login) {
		this(config, null, login, null);
	}
	
	public ClientFramework(ProfileDictionary config, 
			LoginIF login, ClientFrameworkMonitor monitor)
	{
		this(config, null, login, monitor);		
	}

    /**
	 * Return the ServiceDescriptor object specifying the server to which the
	 * client attempted to log into.
	 * 
	 * @return com.hp.jcore.framework.ServiceDescriptor specifying the server to
	 *         which the client should login.
	 */
    public ServiceDescriptor getTargetServiceDescriptor() {
        return m_target;
    }

    /** 
	 * Get client's current login status.
	 * 
	 * @return Status code representing the client's login status.
	 */
    public synchronized int getLogonStatus() {
        return m_loginResult;
    }

    /**
	 * Wait for the client to finish logging on to the server. To wait
	 * indefinitely, use a timeout value of -1.
	 * 
	 * @param timeout
	 *            timeout value in milliseconds:
     *    <li> -1 -- never timeout <br>
	<li> x -- wait x milliseconds, then return LOGIN_TIMEOUT_EXPIRED if the
	login is still in process <br>
	 *
	 * @return login result, or LOGIN_INTERRUPTED if the wait was interrupted
	 */
    public synchronized int waitForLogon(long timeout) {
        if (m_loginResult == LOGIN_INPROCESS) {
            try {
                if (timeout == DEF_WAITFORLOGON_TIMEOUT) wait();
                else {
                    wait(timeout);
                    if (m_loginResult == LOGIN_INPROCESS)
                        return LOGIN_TIMEOUT_EXPIRED;
                }
                return m_loginResult;
            } catch (InterruptedException ie) {}
            return LOGIN_INTERRUPTED;
        } else
            return m_loginResult;
    }
    
    /**
     * Wait indefinitely for the client to finish logging on to the server.
     *
	 * @return login result 
     */
    public synchronized int waitForLogon() {
        return waitForLogon(DEF_WAITFORLOGON_TIMEOUT);
    }

    /**
	 * Returns a string describing the specified logon result code. For an
	 * unknown code the value "UNKNOWN STATE" is returned.
	 * 
	 * @see #LOGIN_INPROCESS
	 * 
	 * @param rc
	 *            Return code from waitForLogon or waitForTerminate.
	 * @return String describing return code.
	 */
    public static String getLoginResultMsg(int rc) {
		if (rc >= 0 && rc < NUM_LOGINMSGS)
			return loginMsgs[rc];
		else
			return "UNKNOWN STATE";
	}

    /**
	 * Wait for the login to complete and, if it succeeded, wait until the
	 * login status changes again, e.g. by a shutdown of the framework.
	 * 
	 * @return <li> True -- logged in then notified <br>
	<li> False -- not logged in, or the wait was interrupted <br>
	 */
    public synchronized boolean waitForTerminate() {
        if (waitForLogon() == LOGIN_SUCCESS) {
            try {
                wait(); // The shutdown may be issued by this or another
                return true; // thread, then frame will notify...
            } catch (InterruptedException ie) {}
        }
        return false;
    }

    /**
     * Look up and log in to the server, then set up the component manager
     * and start the client components.
     */
    public void run() {
        ServiceManager smgr = ServiceManager.getInstance();
        boolean bRestart = false;

        int logonStatus = LOGIN_INPROCESS;

		if (m_rLogin == null) {
			// Locate the server in the JCore Lookup Services
            try {
				m_rLogin = smgr.lookupService(m_target, true);
			} catch (ServiceManagerException sme) {
				logonStatus = sme.getFailureCode();
				log(8,
						"ClientFramework::run Exception during lookupService: "
								+ sme);
				setLoggedOn(logonStatus);
				return;
			}

			// Inform the user that we have found a matching lookup service
			m_monitor.foundMatchingService();

			// do login
			logonStatus = loginToServer(m_rLogin);
			// on a network failure, look the service up again and retry once
			if (logonStatus == LOGIN_EXCEPTION) {
				try {
					m_rLogin = smgr.lookupService(m_target, false);
				} catch (ServiceManagerException sme1) {
					logonStatus = sme1.getFailureCode();
					log(8,
							"ClientFramework::run Exception during lookupService: "
									+ sme1);
					setLoggedOn(logonStatus);
					return;
				}

				// do login
                logonStatus = loginToServer(m_rLogin);
            }
        } else
            logonStatus = loginToServer(m_rLogin);

		if (m_aborted) {
			if (m_timer != null)
				m_timer.stop();
            m_timer = null;
			// a login that succeeded all the same is logged off again
			if (logonStatus == LOGIN_SUCCESS)
				logOffAborted();
			else
				setLoggedOn(logonStatus);
            return;
        }

		if (logonStatus == LOGIN_SUCCESS) {
			m_monitor.loginComplete(logonStatus);

			// login was successful.
            PropertyDB compDB = null;
			String dbFileName = getProfile().getStringValue(COMP_DB);

            File dbFile = null;
			try {
				if (dbFileName != null) {
	                dbFile = new File(dbFileName);
	                compDB = new PropertyDB(dbFile);
				} else {
					log(8, "ClientFramework::run missing " + COMP_DB +
							" property.");
				}
            } catch (DBParseException dbpe) {
                compDB = null;
				log(8, "ClientFramework::run invalid " + COMP_DB +
						" property.");
            } catch (IOException ioe1) {
                compDB = null;
				log(8, "ClientFramework::run IOException loading " +
						"components DB: \"" + dbFileName + "\"");
            }

            // Initialize ClientComponentMgr for this framework.
			m_cmgr = new ClientComponentMgr(r_server, this, compDB);

            // Download new or up to date components for the current
            // component group
			String sCompGroup = getProfile().getStringValue(COMPONENT_GROUP);
			boolean bNoUpdate = getProfile().getBooleanValue(NO_UPDATE, false);
			if (!bNoUpdate) {
				bRestart = m_cmgr.updateLocalComponents(r_server, sCompGroup,
						m_monitor);
			} else {
				m_monitor.outOfDateComponents(new Vector());
            }

            if (!bRestart) {

                // Start the local client components.
				m_cmgr.loadComponents(sCompGroup, m_monitor);
				m_cmgr.startComponents(m_monitor);
            }

            // If required update and store component DB.
			if (compDB != null && compDB.isDirty(true)) {
				if (compDB.isFile()) {
					try {
						compDB.store(true);
					} catch (IOException ioe) {
						log(8, "ClientFramework::run IOException storing "
								+ "component DB: " + ioe.toString());
					}
				}
            }
        }

        if (bRestart) {
            // some components requested restart on updates

			if (logonStatus == LOGIN_SUCCESS) {
				m_loginResult = logonStatus;

				// issue a restart notice before exiting
				log(8, "Shutting down ClientFramework due to "
						+ "a restart request.");
				shutdown(1, LOGIN_MUSTRESTART);
            } else
                setLoggedOn(logonStatus);
        } else {

            // let everyone know how the login went.
            setLoggedOn(logonStatus);
        }

		if (m_aborted) {
			if (m_timer != null)
				m_timer.stop();

            m_timer = null;
			if (m_cmgr != null)
				m_cmgr.shutdown();

            m_cmgr = null;
			if (m_loginResult == LOGIN_SUCCESS)
				logOffAborted();
            return;
        }
    }

    /**
     * Shut down the framework with a restart request; the login status
     * becomes LOGIN_MUSTRESTART.
     */
    @Override
    public void restartFramework() {
        shutdown(1, LOGIN_MUSTRESTART);
    }

    /**
     * Log off from the server and terminate the framework. The terminate
     * listeners are called first; the shutdown is stopped if they refuse it.
     */
    public void shutdown() {
        shutdown(0, LOGIN_LOGGED_OFF);
    }

    /**
     * Get the AdminIF object for this framework.
     * 
     * @return Handle to AdminIF object for this framework, or null.
     *  
     */
    public AdminIF getAdminInterface() {
        if (r_server != null) {
            try {
                return r_server.getAdminInterface();
            } catch (RemoteException re) {}
        }
        return null;
    }

    /**
     * Get the ClientComponentMgr associated with this framework
     * 
     * @return Handle to ClientComponentMgr associated with this framework
     */
    public ClientComponentMgr getComponentMgr() {
        return m_cmgr;
    }

    /**
     * Has this ClientFramework object been shut down?
     * 
     * @return True if the ClientFramework object has been shut down.
     */
    public boolean isShutdown() {
        return m_shutdown;
    }

    public FrameworkIF getServerFrameworkIF() {
        return r_server;
    }

    @Override
    public void finalize() {
        if (m_loginResult == LOGIN_SUCCESS)
            shutdown(0, LOGIN_LOGGED_OFF);
    }

    /**
     * Add a listener for broken server connections.
     * 
     * @param listener
     *            Object implementing the ServerBrokenListenerIF interface.
     */
    public void addServerBrokenListener(ServerBrokenListenerIF listener) {
        m_brokenListeners.addElement(listener);
    }

    /**
     * Remove a listener for broken server connections.
     * 
     * @param listener
     *            Object implementing the ServerBrokenListenerIF interface.
     */
    public void removeServerBrokenListener(ServerBrokenListenerIF listener) {
        m_brokenListeners.removeElement(listener);
    }

    /**
     * Stop the login process.
     * 
     * <p>Lookup and login already under way are not interrupted; the login
     * thread checks the flag afterwards, logs off again a login that
     * succeeded, and exits as soon as possible.
     */
    public synchronized void abortLogin() {
        m_aborted = true;
    }

    /**
     * Shutdown the client connection
     */
    private void shutdown(int reason, int state) {
        m_shutdown = true;
        if (callTerminateListeners(reason)) {
			if (m_loginResult == LOGIN_SUCCESS) {
				try {

                    // Shutdown the timer and component manager
					if (m_timer != null)
						m_timer.stop();
					if (m_cmgr != null)
						m_cmgr.shutdown();
                    r_server.logOff();
				} catch (RemoteException e) {
				} catch (NullPointerException npe) {
				}

                // null out local references.
				m_cmgr = null;

				setLoggedOn(state);
				m_timer = null;
                r_server = null;
				if (Boolean.getBoolean("com.hp.jcore.framework.ClientFramework.gcOnShutdown")) {
                    System.gc();
                }
            }
		} else {
			log(8, "Terminate Listeners called: result=stop");
        }
    }

    // End shutdown(int,int)

    /**
     * Log off from the server a login that succeeded after an abort, and
     * notify the waiting threads.
     */
    private void logOffAborted() {
        try {
            r_server.logOff();
        } catch (RemoteException re) {
        }
        setLoggedOn(LOGIN_LOGGED_OFF);
    }

    /**
     * Notify the waiting thread that the login process is complete.
     * 
     * @param result
     *            Final result of the login process.
     */
    private synchronized void setLoggedOn(int result) {
        m_loginResult = result;
        notifyAll();
    }

    /**
     * Attempt to log in to the server.
     * 
     * @return LOGIN_SUCCESS or failure code
     */
    private int loginToServer(LoginIF login) {
        int rc;
        try {
            Negotiator n = new Negotiator(this);
			String passWord = getProfile().getStringValue(PASSWORD);
			byte[] passPhrase;
            if (passWord != null) {
                passPhrase = Negotiator.createEncryptedPassPhrase(passWord);
            } else
                passPhrase = n.getPassPhrase();
			r_server = login.login(m_lease, passPhrase);
            if (r_server != null) {
                // start the client timer
				log(8,
						"Client successfully logged in to the server.");
				m_timer = new MultiTimer(m_leaseTimer,
						new LeaseTimerListener(), TIMER_THREAD_NAME);
				rc = LOGIN_SUCCESS;
            } else
                rc = LOGIN_REFUSED;
        } catch (RemoteException e) {
            r_server = null;
            rc = LOGIN_EXCEPTION;
            if (isVerbose()) e.printStackTrace();
            if (e.detail instanceof JCoreLoginException) {
                JCoreLoginException jle = (JCoreLoginException) e.detail;
                if (jle.getFailureCode() == JCoreLoginException.SERVER_LOCKED) {
                    rc = LOGIN_SERVER_LOCKED;
					log(8, "Client login was refused because " +
							"the server is locked.");
                } else if (jle.getFailureCode() == JCoreLoginException.UNAUTHORIZED) {
                    rc = LOGIN_REFUSED;
					log(8, "Client login was refused by the server.");
                }
            }
        }
        return rc;
    }

    // inner class used to manage the client lease timer
    class LeaseTimerListener implements TimerListener {
        public void timerFired(EventObject e) {
            try {
                r_server.renewLease();
            } catch (RemoteException e1) {
                m_shutdown = true;
				if (m_cmgr != null)
					m_cmgr.clearReferenceCache();

				if (m_target != null)
					log(8, "Server broken. Client="
							+ m_target.getServerHost());
				else
					log(7, "Server broken. Client target is NULL");

                // Post the server dead event on the client event server.
				if (m_cmgr != null) {
					LocalEventServer evSvr = (LocalEventServer) m_cmgr.
							getInterface("CLIENT_EVENT_SERVER");
					if (evSvr != null) {
						evSvr.postEvent(new SEvent(EventMap.CAT, 
								EventMap.SERVER_BROKEN, null));
					}
                } 

                // Inform server lost listeners about this event.
                callServerBrokenListeners();
                if (m_timer != null) m_timer.stop();
            }
        }
    }

    class ClientFrameworkMonitorAdapter implements ClientFrameworkMonitor {
		public void foundMatchingService() {
		}

		public void loginComplete(int logonStatus) {
		}

		public void outOfDateComponents(Vector vInfo) {
		}

		public void componentDownloaded(ComponentInfo info, boolean bSuccess) {
		}

		public void componentsUpToDate(Vector vInfo) {
		}

		public void componentLoaded(ComponentInfo info, boolean bSuccess) {
		}

		public void componentStarted(ComponentInfo info, boolean bSuccess) {
		}

		public void componentShutdown(ComponentInfo info) {
		}
    }

    private void callServerBrokenListeners() {
        Enumeration e = m_brokenListeners.elements();
        while (e.hasMoreElements()) {
            ServerBrokenListenerIF sbl = (ServerBrokenListenerIF)e.nextElement();
            if (sbl != null) 
            	sbl.serverBroken(this);
        }
    }

    void stopTimer() {
        try {
			if (m_timer != null)
				m_timer.stop();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }
}
