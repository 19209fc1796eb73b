package com.hp.jcore.framework;

import com.hp.jcore.logger.Tracer;
import com.hp.jcore.q.ServiceMonitorFilter;
import com.hp.jcore.util.AgeoutListener;
import com.hp.jcore.util.AgingHashtable;
import com.hp.jcore.util.DBParseException;
import com.hp.jcore.util.DefaultMonitor;
import com.hp.jcore.util.Monitor;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

/** ServiceManager implements a simplified interface for locating
    remote services.
    It is implemented as a singleton object.

    It uses DiscoveryModuleIF implementations to perform
    discovery.  The reason for this technique is that not all
    remote services are equal: some are indexed in name services,
    some are found using multicasting techniques, etc etc.  This class
    is responsible for loading the modules to use based
    on the configuration data.
    
    Once the service is found, the ServiceManager is able to store
    the service using the ServiceDescriptor that 
    it was originally known by.

    Furthermore, future lookups for the same service are cached
    locally to speed up the service.

    The ServiceManager also provides for service registration.

    ServiceManager maintains a configuration file to identify
    default DiscoveryModuleIFs and their configurations.
*/
public class ServiceManager {
    /** getInstance is the singleton accessor for the
        ServiceManager.
        @return an instance of the ServiceManager object.
     */
    public static synchronized ServiceManager getInstance() {
        // Synchronized so only one instance is built. The first call reads the config file and
        // loads all discovery modules.
        if (m_instance == null) m_instance = new ServiceManager();
        return m_instance;
    }

    /** setTracer is called in the main() of an application
        to set a shared tracer instance to be used by the
        logger classes.  Prior to calling this function
        logging will still work, it just won't appear to be
        coming from the same program as other logging entities.
        @param trc is an instance of the tracer that is to be
        used by logger classes.
     */
    public static void setTracer(Tracer trc) {
        // Call this before the first getInstance(). The constructor reads s_tracer once, to choose
        // the VERBOSE default and to build the monitor, so a tracer set afterwards never reaches
        // ServiceManager's own logging.
        if (trc != null) {
            System.out.println("ServiceManager::setTracer setting trc");
            s_tracer = trc;
        } 
        else
            System.out.println("ServiceManager::setTracer trc is Null! <--------------------");
    }

    /** Add a ServiceChangeListener to a ServiceDescriptor.  Note that
        a ServiceDescriptor can exist and not have a service associated with
        it yet (null), so it is only known that whenever a service appears
        later that an object should be notified.
        @param sd is the ServiceDescriptor to listen for.
        @param listener is the ServiceChangeListener to notify for the service
        descriptor.
        @param frequency is passed on to each DiscoveryModuleIF that
        supports service change listeners.
        @return the number of DiscoveryModuleIFs that
        can be used to discover service change events.
    */
    public int addServiceChangeListener(ServiceDescriptor sd, 
        ServiceChangeListener listener, long frequency) {
        int count=0;
        Iterator i = m_modules.iterator();
        // The try is inside the loop. A NoSuchElementException is logged and the loop moves to the
        // next module; any other exception from a module ends the loop and reaches the caller. A
        // module that throws is not counted.
        while (i.hasNext()) try {
            DiscoveryModuleIF dm = (DiscoveryModuleIF)i.next();
            if (dm.supportsServiceChangeListeners()) {
                dm.addServiceChangeListener(sd, listener, frequency);
                ++count;
            }
        } catch (NoSuchElementException e) {
            if (m_monitor != null)
            m_monitor.stackTrace("addServiceChangeListener(): " + s_strBadIterator, e);
        }
        // A return of 0 means no module will report changes for sd.
        return count;
    }
    /** Remove a ServiceChangeListener from a ServiceDescriptor
        event stream.
        @param sd is the ServiceDescriptor associated with the
        service to target.
        @param listener is the ServiceChangeListener to remove from the
        service descriptor.
    */
    public void removeServiceChangeListener(ServiceDescriptor sd, 
        ServiceChangeListener listener) {
        Iterator i = m_modules.iterator();
        while (i.hasNext()) try {
            DiscoveryModuleIF dm = (DiscoveryModuleIF)i.next();
            if (dm.supportsServiceChangeListeners()) {
                dm.removeServiceChangeListener(sd, listener);
            }
        } catch (NoSuchElementException e) {
            if (m_monitor != null)
            m_monitor.stackTrace("removeServiceChangeListener(): " + s_strBadIterator, e);
        }
    }

    /** startContinuousDiscovery is not implemented; no
        continuous discovery is started.
        @param sd is the ServiceDescriptor to discover.
        @param callback is an optional ServiceMonitorFilter.
        @param frequency is the frequency of the discovery.
        @return always -1.
    */
    public int startContinuousDiscovery(ServiceDescriptor sd, 
        ServiceMonitorFilter callback, long frequency) {
        // TODO This is a method for later.
        return -1;
    }
    /** stopContinuousDiscovery is not implemented and does nothing.
        @param id is the handle of a continuous discovery.
     */
    public void stopContinuousDiscovery(int id) {
    }


    /** Find all services matching a given ServiceDescriptor.
        @param sd is the ServiceDescriptor to use for service discovery.
        @param maxMatches is the maximum number of results to return.
        @param timeout is the number of milliseconds to
        wait for matches.
        @return A Vector of zero or more LoginIF objects that
        may be cast to a target DefaultService subclass.
     */
    public Vector findServiceMatches(ServiceDescriptor sd, 
        int maxMatches, long timeout) {
        // The Map values are copied into a new Vector in the Map's iteration order.
        return new Vector(lookupServices(sd, maxMatches, timeout).values());
    }

    /** Find all qualified match services with their ServiceDescriptor names;
        lookupServices returns a Map of LoginIF objects indexed
        by their respective ServiceDescriptor.
        @param sd is the ServiceDescriptor to use for service discovery.
        @param maxMatches is the maximum number of results to return.
        @param timeout is the number of milliseconds to
        wait for matches.
        @return a Map of zero or more LoginIF objects that
        may be cast to a target DefaultService subclass.
    */
    public Map lookupServices(ServiceDescriptor sd, 
        int maxMatches, long timeout) {
        // Every module fills the same collector, which is capped at maxMatches. The wait for
        // results happens once, after all modules have been asked.
        ServiceCollector sc = new ServiceCollector(maxMatches);
        Iterator i = m_modules.iterator();
        while (i.hasNext()) try  {
            DiscoveryModuleIF dm = (DiscoveryModuleIF)i.next();
            dm.discoverAllServices(sc, sd, maxMatches, timeout, m_defTries);
        } catch (NoSuchElementException e) {
            if (m_monitor != null)
            m_monitor.stackTrace("findServiceMatches(): " + s_strBadIterator, e);
        }
        sc.waitForServices(timeout);
        return sc.getFoundServices();
    }

    /** Locate a service using the configured default timeout.
        @param sd the ServiceDescriptor for the desired service.
        @param bLookInCache set to true to search the local cache first,
        then perform a network lookup.
        @throws ServiceManagerException with a clear indication
        of what went wrong.
        @return the LoginIF servicing sd.
    */
    public LoginIF lookupService(ServiceDescriptor sd, boolean bLookInCache) throws ServiceManagerException {
        return lookupService(sd, m_defTimeout, bLookInCache);
    }
    /** Locate a service using a ServiceDescriptor entry.  
        @param sd the ServiceDescriptor for the desired service.
        @param timeout how long to look for the service.
        @param bLookInCache set to true to search the local cache first,
        then perform a network lookup.
        @return the LoginIF servicing sd.
        @throws ServiceManagerException if the lookup could not be
        performed or the service was not found.
    */
    public LoginIF lookupService(ServiceDescriptor sd, long timeout, 
        boolean bLookInCache)  throws ServiceManagerException {
        LoginIF login = null;
        // With bLookInCache false, the cached entry is dropped before the network lookup. If that
        // lookup then fails, no entry is left for sd.
        if (m_bCacheEnabled) {
            if (bLookInCache) {
                login = (LoginIF)m_loginCache.get(sd);
                if (login != null) return login;
            }
            else
                m_loginCache.remove(sd);
        }
        // Only one match is requested, and only the first element is cached and returned.
        Vector matches = findServiceMatches(sd, 1, timeout);
        if (matches == null)
            throw new ServiceManagerException(s_strUnableLookup, 
                ServiceManagerException.UNABLE);
        if (matches.size() > 0) {
            login = (LoginIF)matches.elementAt(0);
            if (m_bCacheEnabled)
                m_loginCache.put(sd, login);
            return login;
        }

        // Zero matches within the timeout gives NOT_BOUND, not UNABLE.
        throw new ServiceManagerException("Service not found",
            ServiceManagerException.NOT_BOUND);
    }

    /** flushCache removes all previous service location entries.
     */
    public void flushCache() {
        // m_loginCache is null when the cache is disabled.
        if (m_loginCache != null)
            m_loginCache.clear();
    }
    /** Register a service so others can also find it.
        @param service the configured service implementing the
        LoginIF login token.
        @return true if the service was successfully registered.
    */
    public boolean registerService(LoginIF service) {
	    if (service == null) {
            if (m_monitor != null)
                m_monitor.trace(s_strBadRegisterSvc);
	        return false;
	    }

	    ServiceDescriptor profile = null;
	    // A RemoteException or a null descriptor returns false before any module is contacted.
	    try {
		    profile = service.getServerProperties();
	    } catch (RemoteException re) {
            if (m_monitor != null)
            m_monitor.stackTrace(s_strRegisterNoProfile, re);
		    return false;
	    }
	    if (profile == null) {
            if (m_monitor != null)
            m_monitor.trace(s_strRegisterNullProfile);
		    return false;
	    }
	    boolean agregate = false;

        if (m_monitor != null)
        m_monitor.trace(s_strRegisterRegistering + ": service=" + service +
            "; descriptor=" + profile);

	    Iterator i = m_modules.iterator();
        while (i.hasNext()) try {
            DiscoveryModuleIF dm = (DiscoveryModuleIF)i.next();
            boolean success = dm.registerService(profile, service);
	        if (m_monitor != null)
	        m_monitor.trace(s_strRegister2Module + dm.getName() + "; success=" +
                success);
            // The result is true if any module reported success. A NoSuchElementException resets
            // it to false, although a later module's success can set it back to true.
            agregate = agregate || success;
        } catch (NoSuchElementException e) {
            if (m_monitor != null)
            m_monitor.stackTrace("registerService(): " + s_strBadIterator, e);
            agregate = false;
        }
	    return agregate;
    }
    /** Remove the registration for a service.
        @param service the LoginIF service to remove 
        @return true if successfully removed.
     */
    public boolean removeService(LoginIF service) {
	    if (service == null) {
            if (m_monitor != null)
            m_monitor.trace("removeService() service is null. Not deregistering service.");
	        return false;
	    }

	    ServiceDescriptor profile = null;
	    // The same precondition applies as in registerService: no descriptor means no module is
	    // asked to deregister.
	    try {
		    profile = service.getServerProperties();
	    } catch (RemoteException re) {
            if (m_monitor != null)
            m_monitor.stackTrace("removeService() Unable to obtain ServiceDescriptor from service. Not deregistering service.", re);
		    return false;
	    }
	    if (profile == null) {
            if (m_monitor != null)
            m_monitor.trace("removeService() Obtained a null ServiceDescriptor from service. Not deregistering service.");
		    return false;
	    }
	    boolean agregate = false;

	    Iterator i = m_modules.iterator();
        while (i.hasNext()) try {
            DiscoveryModuleIF dm = (DiscoveryModuleIF)i.next();
            boolean success = dm.deregisterService(profile, service);
	        if (m_monitor != null)
	        m_monitor.trace("removeService() deregistration to module " + dm.getName() + "; success=" +
                success);
            agregate = agregate || success;
        } catch (NoSuchElementException e) {
            if (m_monitor != null)
            m_monitor.stackTrace("removeService(): " + s_strBadIterator, e);
            // As in registerService, this drops any earlier success; only later modules can make
            // the result true again.
            agregate = false;
        }
	    return agregate;
    }

    /** getSuggestedRemotePort returns the suggested remote port to use for clients and
        servers to use during RMI communications.  Zero is the default.
        @param cfg is optional; if null or not present in an otherwise-good
        PropertyDB then getSuggestedRemotePort() is returned.
        @return the configuration information associated with PropertyDB
        or a global configuration if cfg was not good or didn't contain the port.
     */
    public static int getSuggestedRemotePort(PropertyDB cfg) {
        // The global port comes from the singleton, so this call may construct the ServiceManager
        // and read its config file. A cfg without RMI_PORT falls back to that global value.
        int ret = 0;
        if (cfg != null) ret=cfg.getInteger(null, NAM_ROOT_RMI_PORT,
            getInstance().m_suggestedRemotePort);
        else
            ret = getInstance().m_suggestedRemotePort;
        return ret;
    }
    /** getSuggestedRemotePort without parameters basically returns
        the global configuration of the ServiceManager instance.
        @return the global configuration for RMI ports, if there
        is one configured.
     */
    public static int getSuggestedRemotePort() {
        return getInstance().m_suggestedRemotePort;
    }


    /** This class is a straight instantiator only--it reads the
        config data and creates the discovery modules based on
        those entries.  No "magic" here, save for the config file and
        CLASSPATH managment...
     */
    protected ServiceManager() {
        // The default path is relative to the process working directory.
        String cfgFile = System.getProperty(
            "com.hp.jcore.framework.ServiceManager.configFile",
            "./config/ServiceManager.cfg");
        System.out.println("ServiceManager::ctor value of config file is=" + cfgFile);
	    File file = new File(cfgFile);
	    // A missing, unreadable or unparsable file all give an empty PropertyDB. Every setting
	    // then falls back to its default: 10000 ms timeout, 3 tries, port 0, cache on with 30000
	    // ms ageout.
	    if (!file.exists()) { 
            System.out.println("ServiceManager::ctor " + cfgFile + " does not exist--creating default");
    	    m_db = new PropertyDB(KEY_ROOT);
	    } 
	    else try {
		    m_db = new PropertyDB(file);
	    } catch (DBParseException dbpe) {
		    m_db = new PropertyDB(KEY_ROOT);
	    } catch (IOException ioe) {
		    m_db = new PropertyDB(KEY_ROOT);
    	}

        // time to acquire some information...
        m_defTimeout = m_db.getLong(null, NAM_ROOT_MAXWAIT,
            DEF_MAXWAIT);
        m_defTries = m_db.getInteger(null, NAM_ROOT_DEFTRIES, DEF_DEFTRIES);
        // RMI Port to use...
        m_suggestedRemotePort = m_db.getInteger(null, NAM_ROOT_RMI_PORT, DEF_RMI_PORT);

        // are we going to be noisy?
        m_bVerbose = m_db.getBoolean(null, NAM_ROOT_VERBOSE, s_tracer != null);
        System.out.println("ServiceManager::ctor get value of VERBOSE=" + m_bVerbose);
        if (m_bVerbose) {
            if (s_tracer != null)
                m_monitor = new DefaultMonitor(s_tracer, "[ServiceManager] ");      
            else
                m_monitor = new DefaultMonitor("[ServiceManager] ");      
            if (m_monitor != null) m_monitor.trace(s_strStartSvcMgr);
        }

        // The cache is on by default. When it is off, m_loginCache stays null, so every use of the
        // cache checks m_bCacheEnabled or null first.
        m_bCacheEnabled = m_db.getBoolean(null, NAM_ROOT_ENABLECACHE, true);

        if (m_bCacheEnabled) { // even initialize the object?
            m_loginCache = new AgingHashtable(m_db.getLong(null,
                NAM_ROOT_AGEOUTTIME, DEF_AGEOUTTIME));
	        // listen only in verbose mode
	        if (m_bVerbose) 
	            m_loginCache.addAgeoutListener(new LoginAgeoutListener());
        }

        PropertyDB modsDB = m_db.getSubkeyDB(s_strModuleSubkey);
        // If the subkey is absent, scanning uses "./config". When the subkey exists but has no
        // SCAN_DIR, the scan uses ".".
        if (modsDB == null) { // oops
            if (m_monitor != null)
            m_monitor.trace(s_strNoModuleSubkey);
            modsDB = new PropertyDB(s_strModuleSubkey);
            modsDB.setString(null, s_strScanDir, s_strDefScanDir);
        }
        // check for Filespec reload
        String scanSpec = modsDB.getString(null, s_strScanFS, ".dmc");
        String dir = modsDB.getString(null, s_strScanDir, ".");
        if (dir != null)  {// may be left null... 
            // The scan's return value is used only as the error count in the trace.
            int errors = modsDB.scanFilespec(dir, scanSpec);
            if (m_monitor != null)
            m_monitor.trace("Scan dir=" + dir + s_strScanMsg + 
                errors + s_strScanErr);
        }
        else
            if (m_monitor != null)
            m_monitor.trace("Scan dir=" + dir + " Bad scan directory--omitting scan"); 

        Vector keys = modsDB.getSubkeys(null);
        // When nothing is configured, a default QDiscoveryModule setup is built in memory only. It
        // uses a multicast transceiver on port 7770 that both sends and receives, plus a unicast
        // agent on port 7755.
        if (keys.isEmpty()) { // nothing configured?
            if (m_monitor != null)
            m_monitor.trace(s_strEmptySet);
            PropertyDB qdm = new PropertyDB(s_strQDMName);
            qdm.setString(null, s_strQDMClassName, s_strQDMClassValue);
            qdm.setString(null, s_strQDMModuleName, s_strQDMModuleValue);
            qdm.setBoolean(null, s_strQDMsupportsSCL, true);
            PropertyDB q = new PropertyDB(s_strQName);
            PropertyDB mt = new PropertyDB(s_strQSrvr);
            mt.setString(null, s_strIP, s_strIPVal);
            mt.setInteger(null, s_strPORT, 7770);
            mt.setBoolean(null, s_strTran, true);
            mt.setBoolean(null, s_strReceiveF, true);
            q.addSubkey(mt);
            // configure the agent
            PropertyDB ua = new PropertyDB(s_strReceiver);
            ua.setInteger(null, s_strPORT, 7755);

            PropertyDB f = new PropertyDB(s_strFinder);
            // The same agent PropertyDB instance is attached to both FINDER and RESPONDER, so both
            // see identical settings.
            f.addSubkey(ua);

            PropertyDB r = new PropertyDB(s_strResponder);
            r.addSubkey(ua);

            q.addSubkey(f);
            q.addSubkey(r);

            qdm.addSubkey(q);
            modsDB.addSubkey(qdm);

            // The keys are read again so the loop below picks up the default module just added.
            keys = modsDB.getSubkeys(null);
        }
        // This list is filled only here in the constructor. Later methods only iterate it, without
        // locking.
        m_modules = new ArrayList(keys.size());
        Enumeration e = keys.elements();
        while (e.hasMoreElements()) {
            PropertyDB db = modsDB.getSubkeyDB((String)e.nextElement());
            if (m_monitor != null)
            m_monitor.trace(s_strCreatingModule + db.getDBName());
            // An entry without ClassName is skipped without failing construction.
            String classname = db.getString(null, s_strClassName);
            if (classname == null) {
                if (m_monitor != null)
                m_monitor.trace(s_strNoClassName + db.getDBName() + s_strUnableToLoad);
                continue;
            }
            // A module is added only after initialize() returns. Any failure in loading, casting
            // or initializing skips that module and goes on to the next, so m_modules can end up
            // empty.
            try {
                // now for the cool part--create the class & init it..
                Class c = Class.forName(classname);
                DiscoveryModuleIF dm = (DiscoveryModuleIF)c.newInstance();
                // when initialized, the class is ready to recv
                // lookups.
                dm.initialize(db, m_monitor);
                m_modules.add(dm);
            } catch (InstantiationException ie) {
                if (m_monitor != null)
                m_monitor.stackTrace(s_strFailModule + 
                    "\"" + classname + "\"", ie);
            } catch (ClassNotFoundException cnfe) {
                if (m_monitor != null)
                m_monitor.stackTrace(s_strFailModule + 
                "\"" + classname + "\"", cnfe);
                continue;
            } catch (IllegalAccessException iae) {
                if (m_monitor != null)
                m_monitor.stackTrace(s_strFailModule + 
                    "\"" + classname + "\"", iae);
                continue;
            } catch (ThreadDeath td) {
            // belt and suspenders
                throw td;
            } catch (Throwable t) {
                if (m_monitor != null)
                m_monitor.stackTrace(s_strFailModule + 
                    "\"" + classname + "\"", t);
                continue;
            }
        }
        if (m_monitor != null)
        m_monitor.trace(s_strSuccessLoading + m_modules.toString());
    }

    /**
     * Set only in the constructor. It is null unless VERBOSE is true.
     */
    private volatile Monitor m_monitor = null;
    private Collection m_modules = null;
    private boolean m_bVerbose;
    private PropertyDB m_db;
    private boolean m_bCacheEnabled;
    private long m_defTimeout;
    private int m_defTries;
    private AgingHashtable m_loginCache;
    private int m_suggestedRemotePort;
    private static final String KEY_ROOT = "ServiceManager";
    private static final String NAM_ROOT_MAXWAIT = "DEFAULT_TIMEOUT";
    private static final String NAM_ROOT_DEFTRIES = "DEFAULT_NUMTRIES";
    private static final String NAM_ROOT_VERBOSE = "VERBOSE";
    private static final String NAM_ROOT_AGEOUTTIME = "AgeoutTime";
    private static final String NAM_ROOT_ENABLECACHE = "ENABLE_CACHE";
    private static final String NAM_ROOT_RMI_PORT = "RMI_PORT";
    private static Tracer s_tracer = null;
    private static ServiceManager m_instance = null;
    private static final int DEF_MAXWAIT = 10000, DEF_DEFTRIES = 3,
        DEF_RMI_PORT = 0;
    private static final long DEF_AGEOUTTIME = 30000;
    private static final String s_strStartSvcMgr = "Starting ServiceManager";
    private static final String s_strBadRegisterSvc = "registerService() service is null. Not registering service.";
    private static final String s_strRegisterNoProfile = "registerService() Failed to acquire ServiceDescriptor. Not registering service.";
    private static final String s_strRegisterNullProfile = "registerService() Obtained a null ServiceDescriptor from service. Not registering service.";
    private static final String s_strRegisterRegistering = "registerService() registering";
    private static final String s_strRegister2Module = "registerService() registration to module ";
    private static final String s_strModuleSubkey = "DiscoveryModules";
    private static final String s_strScanDir = "SCAN_DIR";
    private static final String s_strScanFS = "SCAN_FILESPEC";
    private static final String s_strScanErr = " errors in scan.";
    private static final String s_strScanMsg = " Scanned for modules, ";
    private static final String s_strDefScanDir = "./config";
    private static final String s_strEmptySet = "No modules config'd. Adding default module.";
    private static final String s_strPORT = "PORT";
    private static final String s_strReceiveF = "RECEIVE";
    private static final String s_strTran = "SEND";
    private static final String s_strQDMName = "QDiscoveryModule";
    private static final String s_strQDMClassName = "ClassName";
    private static final String s_strQDMClassValue = "com.hp.jcore.q.QDiscoveryModule";
    private static final String s_strQDMModuleName = "ModuleName";
    private static final String s_strQDMModuleValue = "QDiscoveryModule";
    private static final String s_strQDMsupportsSCL = "SupportsServiceChangeListeners";
    private static final String s_strBadIterator = "bad iterator.";
    private static final String s_strQName = "QDISCOVERY";
    private static final String s_strQSrvr = "MULTICAST_TRANSCEIVER";
    private static final String s_strIP = "GROUP";
    private static final String s_strIPVal = "228.7.6.7";
    private static final String s_strFinder = "FINDER";
    private static final String s_strResponder = "RESPONDER";
    private static final String s_strReceiver = "UNICAST_AGENT";
    private static final String s_strCreatingModule = "Creating module for config=";
    private static final String s_strClassName = "ClassName";
    private static final String s_strNoClassName = "No ClassName specified for module ";
    private static final String s_strUnableToLoad = ". Not loading this DiscoveryModule.";
    private static final String s_strFailModule = "Failed to load discovery module ";
    private static final String s_strSuccessLoading = "Successfully loaded discovery modules: ";
    private static final String s_strNoModuleSubkey = "Module subkey is null, creating empty subkey.";
    private static final String s_strUnableLookup = "Unable to perform service lookup";

    private class LoginAgeoutListener implements AgeoutListener {
        LoginAgeoutListener() {}
        /**
         * Only traces the key being aged out. It always returns true.
         */
        public boolean ageoutObject(Object key, Object obj) {
            if (m_monitor != null)
            m_monitor.trace(s_strLoginAged + key.toString());
            return true;
        }
    
        private static final String s_strLoginAged = "Aging out reference to: ";
    }
}
