package com.hp.jcore.eventserver;

import com.hp.jcore.framework.JCoreFramework;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Event monitor: accepts TCP connections on its port (local host address) and writes each event
 * the event server dispatches, in any category, as one text line to every connected client.
 */
public class MonitorServer implements EventServerMonitorIF {
	private ServerSocket m_socket;
	private Vector       m_clients = new Vector();	// PrintWriter per connected client

	/** Listens on port and monitors every category of the event server. */
	public MonitorServer(LocalEventServer les, int port) {
		try {
			m_socket = new ServerSocket(port, 50, JCoreFramework.getLocalHost());
		}
		catch (IOException e) {
			System.out.println("MonitorServer cannot listen on port " + port + ": " + e);
			return;
		}
		les.setEventServerMonitor(null, this);
		Thread t = new Thread(this::acceptClients, "EventMonitor" + port);
		t.setDaemon(true);
		t.start();
	}

	/** Writes the event as one line to each client, dropping the clients that went away. */
	public void eventDispatched(SEvent event) {
		Object[] clients = m_clients.toArray();
		for (int i = 0; i < clients.length; i++) {
			PrintWriter pw = (PrintWriter)clients[i];
			pw.println(event);
			if (pw.checkError()) {
				m_clients.removeElement(pw);
				pw.close();
			}
		}
	}

	/** Stops listening and closes the connected clients. */
	public void shutdown() {
		try { if (m_socket != null) m_socket.close(); } catch (IOException e) { }
		Object[] clients = m_clients.toArray();
		for (int i = 0; i < clients.length; i++) ((PrintWriter)clients[i]).close();
	}

	private void acceptClients() {
		try {
			while (true) {
				Socket s = m_socket.accept();
				m_clients.addElement(new PrintWriter(new OutputStreamWriter(s.getOutputStream()), true));
			}
		}
		catch (IOException e) {
			System.out.println("MonitorServer::acceptClients stopped: " + e);
		}
	}
}
