package com.hp.jcore.framework;

import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.JarClassLoader;
import com.hp.jcore.util.ProfileDictionary;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
* Base class of JCoreServer and JCoreClient for managing
* basic state information for both local and remote frameworks.
*
*
*/
public abstract class JCoreFramework {

	/**
	* getLocalHost returns the address named by the
	* java.rmi.server.hostname system property if it is set,
	* otherwise the address of the local host.
	*
	* @throws UnknownHostException if unable to obtain host name or address
	* @return the InetAddress of the local host
	* @see InetAddress
	*/

	public static InetAddress getLocalHost() throws UnknownHostException {
		String homeAddress = System.getProperty("java.rmi.server.hostname");

		if (homeAddress != null) {
			return InetAddress.getByName(homeAddress);
		}

		return InetAddress.getLocalHost();
	} // ---------------- getLocalHost --------------------

	/**
	* getLocalHostName returns the java.rmi.server.hostname system
	* property if it is set, otherwise the local host name,
	* or "localhost" if that cannot be determined.
	*
	* @return host name
	* @see InetAddress
	*/

	public static String getLocalHostName() {
		String homeAddress = System.getProperty("java.rmi.server.hostname");

		if (homeAddress != null) {
			return homeAddress;
		}

		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException uhe) {
			return "localhost";
		}
	} // ---------------- getLocalHostName --------------------

	/**
	* Constructor.
	*
	* @param          profile dictionary for this service, must not be null
	*/

	public JCoreFramework( ProfileDictionary profile) {
		m_profile = profile;

		// Assign a unique ID to this framework.

		synchronized( JCoreFramework.class) {
			m_uniqueID = s_maxID;
			s_maxID++;
		}

		// 
		// Record start time
		// 
		
		m_profile.setStringValue( "START_TIME", (new Date()).toString());
		
		// 
		// Java 2 mode is enabled if the third character of
		// java.version is '2' or higher, or if it has no "1." prefix (Java 9 on).
		// 
		String ver = System.getProperty("java.version");
		m_bJava2 = !ver.startsWith("1.") || ver.charAt(2) >= '2';

		if (m_bJava2) {
		  Thread t = Thread.currentThread();
		  t.setContextClassLoader(s_jarLoader);
		}
		
		// 
		// Determine tracing options
		// 
		
		m_bVerbose = m_profile.getBooleanValue( VERBOSE, false);

		if (m_bVerbose) {
			String logProp = m_profile.getStringValue( LOGGER_PROPKEY, "CoreServices.Main");
			String logDbFile = m_profile.getStringValue( LOGGER_DBFILE, "Loggers.prp");

			m_tracer = Tracer.makeExclusiveTracer( "JCoreMain" + m_uniqueID, logProp, "Framework", logDbFile);
		}
		else {
			m_tracer = null;
		}
		
		// 
		// Print system properties if first instance in this JVM
		// 
		
		synchronized (JCoreFramework.class) {
			if (m_logSysParams) {			
				log( 1, "System Properties:\n" + System.getProperties().toString());
				m_logSysParams = false;
			}
		}

		if (!m_bJava2) {
			return;
		}
		
		// 
		// Check existence of SocketFactory definition
		//  Register socket factory if specified
		// 
		
		String strFactory = m_profile.getStringValue( FACTORY, "None");

		if (strFactory.equals("None")) {
			log( 8, "Default Sockets being used");
			m_SocketFactory = null;

			return;
		}

		log( 8, "Using Custom Sockets: " + strFactory);

		try {
			m_SocketFactory = Class.forName(strFactory);
		}
		catch( Exception ex) {
			log( 8, "EXCEPTION loading custom socket factory: " + strFactory);
			log( 8, "EXCEPTION=" + ex);
			log( 8, "Default Sockets will be used");
			m_SocketFactory = null;
		}
		catch( Error er) {
			log( 8, "ERROR loading custom socket factory: " + strFactory);
			log( 8, "ERROR=" + er);
			log( 8, "Default Sockets will be used");
			m_SocketFactory = null;
		}
	} // ---------------- JCoreFramework ctor --------------------

/**
* Tracing for this framework.
* No tracing occurs unless the framework dictionary contains
* a property called VERBOSE which is set to true
*
* @param          severity  trace severity
* @param          content  message
*/

	public void log( int severity,String content) {
		if( m_debug)
		{
			if( m_debugLog != null)
			{
				m_debugLog.println( "#@!~ThreadName=" + Thread.currentThread().getName() );
				m_debugLog.println( content);
				m_debugLog.flush();
			}
		}

		if( m_tracer != null ) m_tracer.trace(severity, content);
	}

/**
* Trace exception stack trace.
* No tracing occurs unless the framework dictionary contains
* a property called VERBOSE which is set to true
*
* @param t source exception
*/

       public void logStackTrace(Throwable t){
        if (m_tracer != null) {
		m_tracer.stackTrace(5, "Throwable stacktrace:: ", t);
         } 
        }


/**
* Returns profile dictionary specified for this framework.
*
* @return         dictionary supplied at creation time
*/

	public ProfileDictionary getProfile() {
		return m_profile;
	} // ------------------- getProfile ---------------------

/**
* Returns value of unique JCore identifier.
*
* @return         unique JCore identifier
*/

	public long getFrameworkID() {
		return m_uniqueID;
	} // ------------------- getFrameworkID ---------------------

/**
* Returns Socket factory associated with this framework.
*
* @return         socket factory, null if defaults are used
*/

	public Class getSocketFactory() {
		return m_SocketFactory;
	} // ---------------------- getSocketFactory ---------------------

/**
* Returns status regarding verbose tracing.
*
* @return         true if verbose events are being recorded
*/

	public boolean isVerbose() {
		return m_bVerbose;
	} // ------------------- isVerbose ---------------------

/**
* Returns status regarding use of Java 2 features.
*
* @return         true if Java 2 features are enabled
*/

	public boolean isJava2() {
		return m_bJava2;
	}

//------------------------------------------------------------
	public static JarClassLoader getJarLoader()
	{
		return s_jarLoader;
	}
//------------------------------------------------------------

/**
* Restart framework.
*
*/

	abstract public void restartFramework();

/**
* Add terminate listener to framework.
*
* @param l listener to be registered
*/

	public void addTerminateListener(TerminateListener l) {
		m_termListeners.addElement(l);
	} // -------------------- addTerminateListener --------------------

/**
* Remove terminate listener from framework.
*
* @param l listener to be removed
*/

	public void removeTerminateListener(TerminateListener l) {
		m_termListeners.removeElement(l);
	} // -------------------- removeTerminateListener ------------------

/**
* Remove non-target properties from ProfileDictionary.
* Many built-in properties are recorded in the dictionary.
* This method removes those values that should not be seen remotely.
* @param pd dictionary to be filtered
*/

	public void removeNonTargetProperties(ProfileDictionary pd) {
		pd.removeKey( "AUTHENTICATION");
		pd.removeKey( SVRCOMP_DB);
		pd.removeKey( "AUTHORIZED_CLIENTS");
		pd.removeKey( "PASSWORD");
		pd.removeKey( VERBOSE);
		pd.removeKey( "START_TIME");
		pd.removeKey( LOGGER_DBFILE);
		pd.removeKey( LOGGER_PROPKEY);
	}

	//----------------------------------------------------------------------##
	//------------------- PROTECTED -----------------------------------------##
	//----------------------------------------------------------------------##

/**
* Call registered terminate listeners to establish overall reaction.
*
* @param          reason termination reason
* @return         true if all listeners allow termination
* @see TerminateListener#terminateRequested
* @see ServerFramework#terminate
*/

	protected boolean callTerminateListeners(int reason) {
		boolean bOk = true;

		for(Enumeration e = m_termListeners.elements();
		e.hasMoreElements(); ) {
			TerminateListener tl = (TerminateListener) e.nextElement();

			boolean bResult = tl.terminateRequested(reason);

			if (bResult == false) {
				bOk = false;
			}
		}

		return bOk;
	}

	protected Tracer getJCoreTracer() {
		return m_tracer;
	}

	protected Tracer m_tracer = null;

	//------------------------------------------------------------

	/// profile dictionary for this framework
	private ProfileDictionary m_profile; // @member
	// java 2 mode enabled or not
	private boolean m_bJava2; // @member
	// status regarding verbose tracing
	private boolean m_bVerbose; // @member
	// vector of terminate listeners
	private Vector m_termListeners = new Vector(); // @member
	// custom socket factory class, null if defaults are used
	private Class m_SocketFactory = null; // @member
	// unique id of this framework
	private long m_uniqueID; // @member

 	static private final String FACTORY        = "SOCKETFACTORY";
	static private final String VERBOSE        = "VERBOSE";
	static private final String SVRCOMP_DB     = "COMPONENT_DB";
	static private final String LOGGER_PROPKEY = "TRACING_PROPERTY_KEY";
	static private final String LOGGER_DBFILE = "TRACING_DBFILE";
	static private final String JAVA_VERSION_2 = "1.2";

/**
* Base name for Timer threads.
*/

	static protected final String TIMER_THREAD_NAME = "JCore.frameworkTimer";

	private static JarClassLoader s_jarLoader; // @member
	private static long s_maxID; // @member

	static {

		// Activate elementary debugging if asked for

		if( System.getProperty( "com.hp.jcore.framework.DEBUG") != null
			|| new File( "JCoreDEBUG").exists() )
		{
			try
			{
				m_debug    = true;
				m_debugLog = new PrintWriter( new FileWriter( "JCoreDebug.log"));
			}
			catch( Throwable t)
			{
				System.err.println( "Unable to establish JCore debug logfile; got " + t);
			}
		}

		s_jarLoader = new JarClassLoader( JCoreFramework.class.getClassLoader());
		s_maxID     = 0;

	}  //static...

	/**
	 * Switch for debug operation
	 */
	private static boolean m_debug;
	/**
	 * Log file for debug mode
	 */
	private static PrintWriter m_debugLog;

	/**
	 * Switch for performing one-time initialization
	 */
	private static boolean m_logSysParams = true;
}
