package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.MultiTimer;
import com.hp.jcore.util.PropertyDB;
import com.hp.jcore.util.TimerListener;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client-side manager. It caches remote interfaces fetched from the framework server, and a timer
 * drops entries not read within AGEOUT_PERIOD.
 */
public class ClientComponentMgr extends ComponentMgr {

    private final static String COMPONENT_GROUP = "COMPONENT_GROUP";

    private FrameworkIF r_server;
    private String      m_groupName;
	private long		m_clientID;
	
    public ClientComponentMgr(FrameworkIF server, JCoreFramework fw, PropertyDB compDB) {
        super(fw,compDB,"CLIENT");
        r_server = server;
		try {
			if (server != null)
				m_clientID = r_server.getClientID();
			else
				m_clientID = -1;
		} catch (RemoteException e) {
			// -1 means no client ID, both when there is no server and when the remote call fails.
			m_clientID = -1;
		}
		
        m_groupName = fw.getProfile().getStringValue(COMPONENT_GROUP);
        
        m_ageoutTimer = new MultiTimer( TIMER_PERIOD, new AgeoutTimerListener(), JCoreFramework.TIMER_THREAD_NAME );
    }

	//==========================================================================================
    /** Re-establish remote connection to the Framework server. 
     */
    //==========================================================================================
    public void resetConnection(FrameworkIF server) {
    	r_server = server;
    	try {
    		// The reference cache is left as is here; clearReferenceCache empties it.
    		m_clientID = r_server.getClientID();
    	}
    	catch (RemoteException e) {
    		m_clientID = -1;
    	}
    }
    
	public long getClientID() {
		return m_clientID;
	}
    	
    @Override
    public Remote getServerInterface(String name) {
        
        // if there's no valid server reference (right now) then there's no point
        // proceeding. It'll just throw an exception.
        if (r_server == null) {
        	return null;
        }
                
        // see if we already been given this reference.
        Remote r = null;
        ComponentRef ref = null;
        
        synchronized (m_refMap) {
            ref = (ComponentRef)m_refMap.get(name);
        }
        if (ref != null) {
            // isGoodRef only checks for a non-null stub and does not contact the server.
            // getReference also refreshes the access time, which delays age-out.
            if (ref.isGoodRef()) {
                return ref.getReference();
            }
            
            // The reference must have become stale, so remove it.
            synchronized (m_refMap) {
                m_refMap.remove(name);
                ref = null;
            }
        }
        
        // After getting out of the synchronized block (to grab a reference from
        // the hashtable), the server could have disconnected, check one more time
        // that there's a valid connection before proceeding.
         if (r_server == null) {
        	return null;
         }

        // Since we don't have it yet, get the real reference from the server.
        try {
			Thread t = Thread.currentThread();
			// Lets returned stubs resolve classes from the jar loader. The loader stays set on the
			// calling thread afterwards.
			t.setContextClassLoader(getJarLoader());
			r  = r_server.getServerInterface(name);
        }
        catch (RemoteException e) {
            r = null;
            // Only a ClassNotFoundException cause is logged. Any remote failure yields null.
            if (e.detail instanceof ClassNotFoundException) {
            	String className = e.detail.getMessage();
            	log(8,"ClientComponentMgr::getServerInterface ClassNotFoundException: "+className);
            }
            
        }

		// If we were able to get the reference, remember it in case
        // anybody ever asks for it again.
        if (r != null) {
            ref = new ComponentRef(r);
            // Two threads missing the cache together both fetch, and the later put wins.
            m_refMap.put(name, ref);
        }
        return r;
    }
    
    public Vector listServerInterfaces() {
        if (r_server == null) {
        	return new Vector();
        }
        // No server gives an empty Vector, while a failed remote call gives null.
        try {
            return r_server.listServerInterfaces();
        }
        catch (RemoteException e) {
            System.out.println(e);
            return null;
        }
    }
        
    @Override
    public void startComponents(ClientFrameworkMonitor monitor) {

        // proceed with local processing. This will allow all the
        // local components to start and begin listening for framework
        // events.
        super.startComponents( monitor );

        LocalEventServer evSvr = (LocalEventServer)getInterface("CLIENT_EVENT_SERVER");
        if( evSvr != null ) {
            // Local listeners get the Framework event first. The server then gets the
            // client-started event carrying this client's ID and group.
            evSvr.postEvent(new SEvent(EventMap.CAT, EventMap.COMPSSTARTED, null));

            long cid = getClientID();
            SEvent se = new SEvent(EventMap.PRIVATE_CAT, EventMap.CLIENTSTARTED, makeClientStartedEventPayload(cid, m_groupName));
            evSvr.postServerEvent(se);
        }
    }

    /**
     * Index 0 holds the client ID as a Long and index 1 the group name. For example, cid 42 and
     * "G1" give {42L, "G1"}.
     */
    static Object[] makeClientStartedEventPayload(long cid, String groupName) {
        Object[] objs = new Object[2];
        objs[0] = new Long(cid);
        objs[1] = groupName;
        return objs;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // The timer is stopped before its field is nulled, so no age-out pass runs against the
        // cleared map.
        m_ageoutTimer.stop();
        m_refMap.clear();
        // After this, nothing that locks or reads m_refMap may be called.
        m_refMap = null;
        r_server = null;
        m_ageoutTimer = null;
    }

	//==========================================================================================
    /** Clear out the reference cache because the server reference has become invalid.
     */
    //==========================================================================================
    void clearReferenceCache() {
        synchronized (m_refMap) {
        	m_refMap.clear();
        }
    }
    
    private Hashtable  m_refMap = new Hashtable();

    private MultiTimer m_ageoutTimer;

    private static int TIMER_PERIOD = 60000;
    private static long AGEOUT_PERIOD = 600000;
   
    static {
        // Both periods can be overridden by system properties, read once at class load and before
        // any constructor uses TIMER_PERIOD. The defaults are 60000 ms and 600000 ms.
        try {
            TIMER_PERIOD = Integer.getInteger("com.hp.jcore.framework.ClientComponentMgr.TIMER_PERIOD", 60000).intValue();
            AGEOUT_PERIOD = Long.getLong("com.hp.jcore.framework.ClientComponentMgr.AGEOUT_PERIOD", 600000).longValue();
        } catch (NumberFormatException nfe) {
           
        }
    }
    
    private class ComponentRef {

        private long   m_lastAccess;
        private Remote m_robj;

        public ComponentRef(Remote robj) {
            m_robj = robj;
            m_lastAccess = System.currentTimeMillis();
        }

        public synchronized Remote getReference() {
            m_lastAccess = System.currentTimeMillis();
            return m_robj;
        }

        public synchronized boolean isAgedOut() {
            long elapsed = System.currentTimeMillis() - m_lastAccess;
            // An entry goes at the first timer tick after 600000 ms without access. With 60000 ms
            // ticks, that can take up to about 660000 ms.
            return elapsed > AGEOUT_PERIOD;
        }

        public synchronized boolean isGoodRef() {
            return (m_robj != null);
        }
    }

	//==========================================================================================
    /**  Remove cached references that have not been accessed
     *   within the age-out period.
     */
    //==========================================================================================

    private class AgeoutTimerListener implements TimerListener {
        public void timerFired(EventObject evt) {
            Hashtable t;
            String key;
            ComponentRef ref;

            synchronized (m_refMap) {
                // Scanning a clone keeps the lock short while isAgedOut is called on each entry.
                t = (Hashtable)m_refMap.clone();
            }

            for (Enumeration e = t.keys(); e.hasMoreElements() ;) {
                key = (String)e.nextElement();
                ref = (ComponentRef)t.get(key);
                if (ref.isAgedOut()) {
                    synchronized (m_refMap) {
                        // Removal is by key, so a reference stored under the same name after the
                        // clone is dropped too. The next lookup fetches it again.
                        m_refMap.remove(key);
                    }
                }
            }
        }
    }
}
