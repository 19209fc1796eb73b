package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.PropertyDB;
import com.hp.jcore.util.Timer;
import com.hp.jcore.util.TimerListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventObject;
import java.util.Vector;

/**
 * The framework uses the ClientInstance class to represent the server-side
 * client. A client instance is created at login and returned to the client for
 * use in a remote method call.
 */

public class ClientInstance extends JCoreUnicastRemoteObject implements
        FrameworkIF {
    private String m_IP;

    private Login m_login;

    private int m_lease;

    private ServerComponentMgr m_mgr;

    private LocalEventServer m_evSvr;

    private long m_id;

    private Timer m_timer;

    public ClientInstance(Login login,
                          long id,
                          int leaseLength,
                          String clientIP,
                          GCRunner gcRunner,
                          ServerComponentMgr mgr) throws RemoteException {
        super(ServiceManager.getSuggestedRemotePort());
        mgr.log(5, "New ClientInstance created: ID=" + id
                                           + " IP=" + clientIP + " Lease=" + leaseLength);
        m_IP = clientIP;
        m_login = login;
        m_mgr = mgr;
        m_id = id;
        m_lease = leaseLength;
        // give me the server event server from the manager.
        m_evSvr = (LocalEventServer)m_mgr.getInterface("EVENT_SERVER");

        // Lease timer; fires when the client stops renewing its lease.
        m_timer = new Timer(m_lease, new ClientTimerListener(this));
        m_gcRunner = gcRunner;
    }

    public long getClientID() throws RemoteException {
        return m_id;
    }

    public String getClientIP() {
        return m_IP;
    }

    public Remote getServerInterface(String name) throws RemoteException {
        return m_mgr.getServerInterface(name);
    }

    public Vector listServerInterfaces() throws RemoteException {
        return m_mgr.listServerInterfaces();
    }

    public boolean renewLease() throws RemoteException {
        if (m_timerFired) {
            m_mgr.log(5,
                    "Client " + m_id + " renewed lease after timeout expired." +
                    " Killing connection.");
            throw new RemoteException("Client " + m_id
                                      + " renewed lease after timeout expired.");
        } else {
            m_timer.reset();
        }
        return true;
    }

    public ComponentVersion getClientComponentsVersion() {
        return m_mgr.getClientComponentsVersion();
    }

    public Vector getOutdatedComponentList(PropertyDB compDB, String group) {
        m_groupName = group;
        return m_mgr.getOutdatedComponentList(compDB, group);
    }

    public Vector getOutdatedComponentList(ComponentVersion ver, String group) {
        m_groupName = group;
        return m_mgr.getOutdatedComponentList(ver, group);
    }

    public String getClientGroupName() {
        return m_groupName;
    }
    
    public void setClientGroupName(String groupName) {
    	m_groupName = groupName;
    }

    public byte[] getFile(String path, String name) {
        File file = new File(path, name);
        byte[] bytes = null;
        try {
            if (file.length() >= Integer.MAX_VALUE) {
                return null;
            }
            bytes = new byte[(int)file.length()];
            try (DataInputStream dis = new DataInputStream(new FileInputStream( file))) {
                dis.readFully(bytes);
            }
            return bytes;
        } catch (IOException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public AdminIF getAdminInterface() throws RemoteException {
        return m_login.getAdminInterface();
    }

    public synchronized void logOff() throws RemoteException {
        m_mgr.log(3, "Client logging off. Client: " + m_id
                                             + " at " + m_IP);
        if (m_timer != null) {
            m_timer.reset();
            m_timer.stop();
        }
        m_timer = null;

        // Drop the client's remote event listeners, as the lease timer does.
        if (m_evSvr != null)
            m_evSvr.removeAllRemoteListenersForClient(m_id);

        // Log the client out of the server.
        m_login.logOff(this);
        m_login = null;

        if (Boolean.getBoolean("com.hp.jcore.framework.ClientInstance.gcOnLogOff")) {
            m_gcRunner.postGCRequest(this);
        }
    }

    // Inner Class :
    // When a client's timer fires, the client is presumed dead.
    class ClientTimerListener implements TimerListener {
        private ClientInstance m_client;

        public ClientTimerListener(ClientInstance c) {
            m_client = c;
        }

        public void timerFired(EventObject evt) {
            // Post client dead event then remove client from list
            m_timerFired = true;
            // trash the remote listeners list for the client and mark the client
            // "dead". then remove client from client list (done in the login
            // class)
            m_evSvr.removeAllRemoteListenersForClient(m_id);
            // post the message that this client is dead.
            m_evSvr.postEvent(new SEvent(EventMap.CAT, EventMap.CLIENTDEAD,
                                         m_client));
            m_mgr.log(5, "Client " + m_id
                                                 + " not responding. Removed all RemoteEventListeners for client. Posted CLIENTDEAD event.");
            m_login.clientDied(m_client);
            m_client = null;
        }
    }

    private String m_groupName = null;

    private GCRunner m_gcRunner;

    private volatile boolean m_timerFired = false; // Client timer timed out.
}
