package com.hp.jcore.eventserver;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.framework.JCoreUnicastRemoteObject;
import com.hp.jcore.framework.ServiceManager;
import com.hp.jcore.util.JarClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * The event server that clients reach: an exported RemoteEventServerIF plus a TCP listener on the
 * event delivery port (protocol in CeReceiverSocket). Each client has one connection, keyed by
 * its client id; the events its registered categories get on the shared dispatcher are sent to
 * it, and the events it sends are posted to the dispatcher.
 */
public class RemoteEventServer extends JCoreUnicastRemoteObject implements RemoteEventServerIF {
	private EventDispatcher m_dispatcher;
	private JarClassLoader  m_loader;
	private InetAddress     m_addr;
	private ServerSocket    m_socket;
	private HashMap         m_conns = new HashMap();	// client id -> Connection
	private HashMap         m_cats  = new HashMap();	// category -> HashSet of client ids

	/**
	 * Exports the server and listens on deliveryPort (0: any free port) of the local host address.
	 * Events the dispatcher delivers are then also sent to the registered clients.
	 */
	public RemoteEventServer(EventDispatcher dispatcher, int deliveryPort, JarClassLoader loader) throws RemoteException {
		super(ServiceManager.getSuggestedRemotePort());
		m_dispatcher = dispatcher;
		m_loader = loader;
		try {
			m_addr = JCoreFramework.getLocalHost();
			m_socket = new ServerSocket(deliveryPort, 50, m_addr);
		}
		catch (IOException e) {
			UnicastRemoteObject.unexportObject(this, true);
			throw new RemoteException("RemoteEventServer cannot listen on port " + deliveryPort, e);
		}
		Thread t = new Thread(this::acceptClients, "EventDelivery" + m_socket.getLocalPort());
		t.setDaemon(true);
		t.start();
		dispatcher.m_remote = this;
	}

	public int getEventDeliveryPort() throws RemoteException {
		return m_socket.getLocalPort();
	}

	public InetAddress getIpAddress() throws RemoteException {
		return m_addr;
	}

	public synchronized void addListener(long clientID, String category) throws RemoteException {
		HashSet ids = (HashSet)m_cats.get(category);
		if (ids == null) {
			ids = new HashSet();
			m_cats.put(category, ids);
		}
		ids.add(Long.valueOf(clientID));
	}

	public synchronized void removeListener(long clientID, String category) throws RemoteException {
		HashSet ids = (HashSet)m_cats.get(category);
		if (ids != null) {
			ids.remove(Long.valueOf(clientID));
			if (ids.isEmpty()) m_cats.remove(category);
		}
	}

	/** Drops every category of the client and closes its connection. */
	void removeAllListenersForClient(long clientID) {
		Connection c;
		synchronized (this) {
			Long id = Long.valueOf(clientID);
			Iterator i = m_cats.values().iterator();
			while (i.hasNext()) {
				HashSet ids = (HashSet)i.next();
				ids.remove(id);
				if (ids.isEmpty()) i.remove();
			}
			c = (Connection)m_conns.remove(id);
		}
		if (c != null) c.close();
	}

	/** Sends the event to the connected clients registered for its category (dispatcher thread). */
	void deliver(SEvent event) {
		Vector targets = new Vector();
		synchronized (this) {
			HashSet ids = (HashSet)m_cats.get(event.getCategory());
			if (ids == null) return;
			Iterator i = ids.iterator();
			while (i.hasNext()) {
				Object c = m_conns.get(i.next());
				if (c != null) targets.addElement(c);
			}
		}
		if (targets.isEmpty()) return;
		byte[] bytes;
		try {
			bytes = CeReceiverSocket.serialize(event);
		}
		catch (IOException e) {
			System.out.println("RemoteEventServer::deliver cannot serialize " + event + ": " + e);
			return;
		}
		for (int i = 0; i < targets.size(); i++) {
			((Connection)targets.elementAt(i)).send(bytes);
		}
	}

	private void acceptClients() {
		try {
			while (true) {
				Socket s = m_socket.accept();
				Thread t = new Thread(new Connection(s), "EventDeliveryClient");
				t.setDaemon(true);
				t.start();
			}
		}
		catch (IOException e) {
			System.out.println("RemoteEventServer::acceptClients stopped: " + e);
		}
	}

	/** One client's connection: the handshake, then the client's posts until it closes. */
	private class Connection implements Runnable {
		private Socket           m_sock;
		private DataOutputStream m_out;
		private long             m_id;

		Connection(Socket s) {
			m_sock = s;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(m_sock.getInputStream()));
				m_out = new DataOutputStream(new BufferedOutputStream(m_sock.getOutputStream()));
				m_id = in.readLong();
				Connection old;
				synchronized (RemoteEventServer.this) {
					old = (Connection)m_conns.put(Long.valueOf(m_id), this);
				}
				if (old != null) old.close();
				synchronized (this) {
					m_out.writeByte(1);
					m_out.flush();
				}
				while (true) {
					SEvent event = CeReceiverSocket.readEvent(in, m_loader);
					if (event != null) m_dispatcher.postEvent(event);
				}
			}
			catch (IOException e) {
				// the client closed the connection
			}
			synchronized (RemoteEventServer.this) {
				if (m_conns.get(Long.valueOf(m_id)) == this) m_conns.remove(Long.valueOf(m_id));
			}
			close();
		}

		synchronized void send(byte[] bytes) {
			try {
				CeReceiverSocket.writeEvent(m_out, bytes);
			}
			catch (IOException e) {
				close();
			}
		}

		void close() {
			try { m_sock.close(); } catch (IOException e) { }
		}
	}
}
