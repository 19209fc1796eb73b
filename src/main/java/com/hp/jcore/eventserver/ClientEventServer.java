package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ClientComponent;
import com.hp.jcore.framework.ClientComponentMgr;
import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;

/**
 * Client-side event component, the counterpart of ServerEventServer. Its interface is a
 * LocalEventServer over its own dispatcher; under a ClientComponentMgr it also reaches the
 * server's EVENT_SERVER through a ServerEventProxy, otherwise it stays local.
 */
public class ClientEventServer extends ClientComponent {

	public final static String NAME = "CLIENT_EVENT_SERVER";

	private EventDispatcher  m_dispatcher = null;
	private ServerEventProxy m_proxy      = null;
	private LocalEventServer m_local      = null;

	public ClientEventServer() {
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
	public void initialize(ComponentInfo info, ComponentMgr mgr) {
		super.initialize(info, mgr);
		long fid = mgr.getFramework().getFrameworkID();
		m_dispatcher = new EventDispatcher(info, mgr, "ClientEventDispatcher" + fid);
		if (mgr instanceof ClientComponentMgr) {
			ClientComponentMgr cmgr = (ClientComponentMgr)mgr;
			m_proxy = new ServerEventProxy(info, mgr, cmgr.getClientID(),
					(RemoteEventServerIF)cmgr.getServerInterface(ServerEventServer.NAME), fid);
		}
		m_local = new LocalEventServer(m_dispatcher, m_proxy);
	}

	@Override
	public void shutdown() {
		if (m_proxy != null) m_proxy.shutdown();
		m_dispatcher.shutdown();
		super.shutdown();
	}
}
