/*
 * Sets up the client-side logging component. initialize loads logger properties from a file and
 * builds a LocalLoggerService. Under a ClientComponentMgr that service gets the server's tracing
 * interface and the client ID; under a LocalComponentMgr it gets neither. It then subscribes to
 * framework events, so a SERVER_BROKEN event makes the service drop its remote link. getInterface
 * hands out that service. shutdown unsubscribes and shuts the service down, and it uses
 * m_logService without a null check, so it must follow a successful initialize.
 */
package com.hp.jcore.logger;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ClientComponent;
import com.hp.jcore.framework.ClientComponentMgr;
import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.EventMap;
import com.hp.jcore.framework.LocalComponentMgr;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;

public class ClientLoggerService extends ClientComponent {
	
	public static final String NAME = "TRACING_CLIENT_COMPONENT";
	private LocalLoggerService m_logService;
	private static final String LOGGERS="Loggers.prp";
	private static final String LOGGERFILE="LOGGER_FILE";
	private LocalEventServer m_evSvr;
	private FrameworkAdapter m_FAdapter;
	
	public String getName() {
		return NAME;
	}

	public Object getInterface() {
		return m_logService;
	}

	public void initialize(ComponentInfo info, ComponentMgr mgr){
		super.initialize(info, mgr);
		PropertyDB pdb = null;
		// The file name comes from the LOGGER_FILE entry of the component info, defaulting to
		// Loggers.prp.
		String lpfname = info.getString(null, LOGGERFILE, LOGGERS);
		File file = new File(lpfname);
		try {
			pdb = new PropertyDB(file);
		} catch (IOException e) {
			// When the file cannot be read, the String-based PropertyDB constructor is used with
			// the default name instead.
			pdb = new PropertyDB(LOGGERS);
		}
		if (mgr instanceof ClientComponentMgr) {
			ClientComponentMgr cmgr = (ClientComponentMgr) mgr;
			RemoteLoggerServiceIF r_log = (RemoteLoggerServiceIF)cmgr.getServerInterface("TRACING_SERVER_COMPONENT");
			m_logService = new LocalLoggerService(pdb, r_log, cmgr.getClientID(), mgr.isVerbose());
		}
		if (mgr instanceof LocalComponentMgr) {
			// There is no remote logger interface here, and the client ID is 0.
			m_logService = new LocalLoggerService(pdb, null, 0, mgr.isVerbose());
		}
		// The event server may be absent; the listener is then never registered, and shutdown
		// checks the same field before removing it.
		m_evSvr = (LocalEventServer)mgr.getInterface("CLIENT_EVENT_SERVER");
		m_FAdapter = new FrameworkAdapter(EventMap.SERVER_BROKEN);
		if(m_evSvr!=null) {
			m_evSvr.addListener("Framework", m_FAdapter);
		}
	}

	public void shutdown() {
		if(m_evSvr!=null) {
			m_evSvr.removeListener("Framework", m_FAdapter);
		}
		m_logService.shutdown();
		super.shutdown();
	}

	private class FrameworkAdapter extends LocalEventListener {
		public FrameworkAdapter(long eid) {
			super(eid);
		}
		/**
		 * Runs for each framework event this listener receives.
		 */
		public void processEvent(SEvent event) {
			System.out.println("ClientLoggerService received "+event);
			m_logService.serverBroken();
		}
	}
}
