/*
 * Component manager for the in-process framework, registered under the CLIENT kind, which
 * announces through a local event server that components have started.
 */
package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.PropertyDB;

import java.rmi.Remote;

public class LocalComponentMgr extends ComponentMgr {
    public LocalComponentMgr( LocalFramework fw, PropertyDB compDB)
    {
	super(fw,compDB,"CLIENT");
	}
    public void startComponents(ClientFrameworkMonitor cfMonitor)
    {
	super.startComponents(cfMonitor);
	// The event is posted only when a CLIENT_EVENT_SERVER interface is found; otherwise startup
	// ends without any notice.
	LocalEventServer evSvr = (LocalEventServer)getInterface("CLIENT_EVENT_SERVER");
	if(evSvr != null)
	    {
	    evSvr.postEvent(new SEvent(EventMap.CAT, EventMap.COMPSSTARTED, null));
	    }
	}
    // not supported locally since the local interface is what we have...
    public Remote getServerInterface(String name)
    {
	return null;
	}
    public void shutdown()
    {
	super.shutdown();
	}
    }
