package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ClientComponentMgr;
import com.hp.jcore.framework.ServiceDescriptor;

/**
 * The interface of the event server components. On the server (made by ServerEventServer) events
 * go through the dispatcher it shares with the RemoteEventServer, so they reach the local
 * listeners and the clients registered for their category. On a client (made by
 * ClientEventServer) local events go through the client's own dispatcher, and listeners and
 * server posts also go through the ServerEventProxy when there is one.
 */
public class LocalEventServer {
	private EventDispatcher  m_dispatcher;
	private ServerEventProxy m_proxy;	// client side only

	/** The server's event server over dispatcher; sd is the server's public descriptor. */
	public LocalEventServer(EventDispatcher dispatcher, ServiceDescriptor sd) {
		m_dispatcher = dispatcher;
	}

	/** A client's event server; proxy is null when the client has no server. */
	LocalEventServer(EventDispatcher dispatcher, ServerEventProxy proxy) {
		m_dispatcher = dispatcher;
		m_proxy = proxy;
	}

	/** Adds a listener to the events of category (on a client, also to the server's). */
	public void addListener(String category, LocalEventListener listener) {
		m_dispatcher.addLocalListener(category, listener);
		if (m_proxy != null) m_proxy.addListener(category, listener);
	}

	/** Removes a listener from the events of category. */
	public void removeListener(String category, LocalEventListener listener) {
		m_dispatcher.removeLocalListener(category, listener);
		if (m_proxy != null) m_proxy.removeListener(category, listener);
	}

	/** Posts an event to the listeners of its category here (on the server, also to the clients). */
	public void postEvent(SEvent event) {
		m_dispatcher.postEvent(event);
	}

	/** Posts an event to the server's listeners: through the proxy on a client, locally otherwise. */
	public void postServerEvent(SEvent event) {
		if (m_proxy != null) {
			m_proxy.postEvent(event);
		} else {
			m_dispatcher.postEvent(event);
		}
	}

	/** Drops every category a client registered for, and its delivery connection (server side). */
	public void removeAllRemoteListenersForClient(long clientID) {
		RemoteEventServer remote = m_dispatcher.m_remote;
		if (remote != null) remote.removeAllListenersForClient(clientID);
	}

	/** After a client logged in again: points the proxy at the manager's new client id and server. */
	public void reconnect(ClientComponentMgr mgr) {
		if (m_proxy != null) {
			m_proxy.reconnect(mgr.getClientID(), (RemoteEventServerIF)mgr.getServerInterface(ServerEventServer.NAME));
		}
	}

	/** Sets the monitor of category (null: of every category) on the dispatcher. */
	public void setEventServerMonitor(String category, EventServerMonitorIF monitor) {
		m_dispatcher.setEventServerMonitor(category, monitor);
	}
}
