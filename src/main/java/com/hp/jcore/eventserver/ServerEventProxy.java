/*
 * Connects local event listeners to a remote event server. Listeners are registered with a local
 * EventDispatcher, while a per-category count decides when this client's interest in a category is
 * added to or removed from the remote server. Outgoing events travel through a CeReceiverSocket
 * built from the server's delivery port and mapped IP address. reconnect takes a new client ID and
 * server, retargets or creates the socket and re-registers every counted category. shutdown
 * unregisters those categories and releases the socket and dispatcher, after which the monitor
 * methods do nothing.
 */
package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.util.RMISocketAdapter;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;

public class ServerEventProxy {
    private RemoteEventServerIF m_rServer;
    private EventDispatcher     m_receiver;
    /**
     * Maps each category name to an Integer count of local listeners; an entry exists only while
     * its count is at least one, and the first entry for a category is what triggers the server
     * registration.
     */
    private HashMap             m_catMap;
    private long                m_clientID;
    private CeReceiverSocket    m_rcvrSocket;
    private int                 m_svrPort;
    private ComponentMgr        m_mgr;

	public ServerEventProxy(	ComponentInfo 		info,
								ComponentMgr 		mgr, 
								long 				clientID,
								RemoteEventServerIF rServer,
								long fid) {
        m_clientID = clientID;
        m_rServer = rServer;
        m_catMap = new HashMap();
        m_receiver = new EventDispatcher(info, mgr, "CEventReceiver" + fid);
        m_mgr = mgr;
        if (m_rServer != null) {
        	m_svrPort = getServerPort(m_rServer);
        	InetAddress ia = getServerAddress(m_rServer);
        	
	        m_rcvrSocket = new CeReceiverSocket(ia, m_svrPort, clientID, m_receiver, mgr.getJarLoader());
	     } else {
	     	// Without a server there is no delivery port or socket, so postEvent drops events
	     	// until reconnect supplies a server.
	     	m_svrPort = -1;
	     	m_rcvrSocket = null;
	     }
	}        

	//==========================================================================================
	/** Called when client is reconnecting to the framework to change some of the internal 
	 *  reference.
	 */
	//==========================================================================================
	public void reconnect(long clientID, RemoteEventServerIF server) {
		m_clientID = clientID;
		m_rServer = server;
		// With no server the port is -1 and the address null, so the socket drops its connection.
		m_svrPort = (server != null) ? getServerPort(m_rServer) : -1;
		InetAddress ia = (server != null) ? getServerAddress(m_rServer) : null;
		if (m_rcvrSocket == null) {
			m_rcvrSocket = new CeReceiverSocket(ia, m_svrPort, clientID, m_receiver, m_mgr.getJarLoader());
		} else {
			m_rcvrSocket.reconnect(ia, m_svrPort, clientID);
		}
		if (server != null) {
			//	Re-register all local subscriptions so remote server is updated.
			Iterator i = m_catMap.keySet().iterator();
			while (i.hasNext()) {
				String cat = (String)i.next();
				Integer iNum = (Integer)m_catMap.get(cat);
				System.out.println("ServerEventProxy::reconnect re-registering listener with server for cat="+cat+" NumListener="+iNum);
				try {
					// Registers once per category rather than once per listener, matching the
					// single server call addListener makes when a count goes from zero to one.
					m_rServer.addListener(m_clientID, cat);
				}
				catch (RemoteException re) {
					re.printStackTrace();
				}
			}
		}
	}
	
    public void addListener(String category, LocalEventListener listener) {
        m_receiver.addLocalListener(category, listener);
        
        // Check to see if this listener has been added to the server as well.
        Integer iRefCnt = (Integer)m_catMap.get(category);
        // First listener for this category: the count starts at 1 and the server is told, so two
        // addListener calls for the same category give one remote call and a count of 2.
        if (iRefCnt == null) {
        	iRefCnt = new Integer(1);
        	m_catMap.put(category, iRefCnt);
			try {
				// A RemoteException is only printed; the count is still stored, so a later
				// reconnect retries the registration.
				if (m_rServer != null) m_rServer.addListener(m_clientID, category);
			}
			catch (RemoteException re) {
				re.printStackTrace();
			}
        } else {
        	iRefCnt = new Integer(iRefCnt.intValue()+1);
        	m_catMap.put(category, iRefCnt);
        }
    }
    
    public void removeListener(String category, LocalEventListener listener) {
    	Integer iRefCnt = (Integer)m_catMap.get(category);
        if (iRefCnt != null) {
        	// Counts drop by one and the server is unregistered only when the last listener goes;
        	// a count of 2 becomes 1 with no remote call.
        	int iref = iRefCnt.intValue()-1;
        	if (iref == 0) {
				try {
					if (m_rServer != null) m_rServer.removeListener(m_clientID, category);
				}
				catch (RemoteException re) {
					re.printStackTrace();
				}
	        	// The entry is removed even if the remote call failed, so reconnect will not
	        	// re-register this category.
	        	m_catMap.remove(category);
        	}
        	else {
        		m_catMap.put(category, new Integer(iref));
        	}
        }
        // The local listener is removed even when the category had no count entry.
        m_receiver.removeLocalListener(category, listener);
    }
    
    public void postEvent(SEvent event) {
    	// Events go out over the delivery socket, not through the RMI interface.
    	if (m_rcvrSocket != null) m_rcvrSocket.postEvent(event);
    }
    
    //==========================================================================================
    /** Shutdown operation
    */
    //==========================================================================================
    public void shutdown() {
    	if (m_rServer != null) {
	    	// Remove all listeners on the server. 
	    	Iterator i = m_catMap.keySet().iterator();
	    	while (i.hasNext()) {
	    		String cat = (String)i.next();
	    		try {
	    			m_rServer.removeListener(m_clientID, cat);
	    		}
	    		catch (RemoteException re) {
	    			re.printStackTrace();
	    		}
	    	}
	    }
        // Cleared whether or not a server was present, so a later reconnect has nothing to
        // re-register.
        m_catMap.clear();

        if (m_rcvrSocket != null) m_rcvrSocket.shutdown();
        m_rcvrSocket = null;
        
        m_receiver.shutdown();
        m_receiver = null;
        
        m_rServer = null;
    }
    
    public void setEventServerMonitor( String category, EventServerMonitorIF monitor ) {
        if ( m_receiver != null ) {
            m_receiver.setEventServerMonitor( category, monitor );
        }
    }
    
    public void removeEventServerMonitor( String category ) {
        if ( m_receiver != null ) {
            m_receiver.removeEventServerMonitor( category );
        }
    }

    //==========================================================================================
    /** Get the auxiliary port to which we can post events.
     */
    //==========================================================================================
    private int getServerPort(RemoteEventServerIF rSvr) {
		try {
			// A RemoteException yields -1, the same port value used when there is no server.
			return rSvr.getEventDeliveryPort();
		}
		catch (RemoteException re) {
			re.printStackTrace();
			return -1;
		}	
	}

    //==========================================================================================
    /** Get the IP address of the event server so we can set up the socket for event delivery
     */
    //==========================================================================================
    private InetAddress getServerAddress(RemoteEventServerIF rSvr) {
		try {
			InetAddress ia = rSvr.getIpAddress();
			// The address the server reports is passed through RMISocketAdapter.mapIpAddress
			// before the socket uses it; a RemoteException yields null instead.
			ia = RMISocketAdapter.mapIpAddress(ia);
			return ia;
		}
		catch (RemoteException re) {
			re.printStackTrace();
			return null;
		}	
	}
}
