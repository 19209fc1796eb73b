/*
 * Server-side event component. initialize builds one EventDispatcher that is shared by a
 * RemoteEventServer, through which remote clients post events, and a LocalEventServer for
 * in-process listeners, plus an optional MonitorServer. getInterface exposes the local server and
 * getServerInterface the remote one, and both return null until initialize has run. shutdown stops
 * the monitor and the dispatcher before the base component shutdown.
 */
package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.ServerComponent;
import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.util.RMISocketAdapter;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class ServerEventServer extends ServerComponent {

	public final static String NAME                    = "EVENT_SERVER";

	private RemoteEventServer  m_remote     = null;
    private LocalEventServer   m_local;
	private EventDispatcher    m_dispatcher = null;
	private MonitorServer      m_monitor;
    private final static String EVENT_DELIVERY_PORT = "EventDeliveryPort";
    
	public ServerEventServer() {
        m_local = null;
	}

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Object getInterface() {
        return m_local;
    }

    @Override
    public Remote getServerInterface() {
        return m_remote;
    }

    @Override
    public void initialize(ComponentInfo info, ComponentMgr mgr) {
        super.initialize(info, mgr);

		long fid = mgr.getFramework().getFrameworkID();
		
		// Create the eventDispatcher that is used for local as well as remote event delivery.
		m_dispatcher = new EventDispatcher(info, mgr, "EventDispatcher" + fid);
	
        // Create the remote server so that clients can post events
        try {
			// A configured EventDeliveryPort of 0, which is also the value when none is set, falls
			// back to the well-known EventDelivery port.
			int port = info.getInteger(null, EVENT_DELIVERY_PORT, 0);
			if (port == 0) {
				port = RMISocketAdapter.getWellKnownPort("EventDelivery");
			}
			m_remote = new RemoteEventServer(m_dispatcher, port, mgr.getJarLoader());
		}
        catch (RemoteException e) {
            // If creation fails the exception is only printed and m_remote stays null, so
            // getServerInterface returns null.
            System.out.println(e);
        }
        
        // Create the local server so local components can listen to events
        ServiceDescriptor sd = ((ServerFramework)mgr.getFramework()).getServiceDescriptor();
        m_local = new LocalEventServer(m_dispatcher, sd);
        
        // The monitor is created only when EnableMonitor is true; it listens on MonitorPort, or
        // 5556 when that is not set.
        if ( info.getBoolean( null, "EnableMonitor", false ) ) {
            int port = info.getInteger( null, "MonitorPort", 5556 );
            m_monitor = new MonitorServer( m_local, port );
            System.out.println( "ServerEventServer::initialize creating event monitor" ); 
        } else {
            System.out.println( "ServerEventServer::initialize not creating event monitor!" ); 
        }
    }

    @Override
    public void shutdown() {
        if (m_monitor != null) m_monitor.shutdown();
        m_dispatcher.shutdown();
        super.shutdown();
    }
}
