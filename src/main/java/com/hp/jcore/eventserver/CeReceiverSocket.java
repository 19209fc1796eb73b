package com.hp.jcore.eventserver;

import com.hp.jcore.util.JarClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.Remote;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteServer;

/**
 * The client end of the event delivery connection to a RemoteEventServer.
 * <p>
 * Protocol (TCP): the client sends its client id as a long, the server answers one byte once the
 * connection is registered; from then on either side sends events as an int length followed by
 * that many bytes of a serialized SEvent. Events received here go to the dispatcher; payload
 * classes are resolved through the jar loader.
 */
public class CeReceiverSocket {
	private EventDispatcher  m_dispatcher;
	private JarClassLoader   m_loader;
	private Socket           m_socket = null;
	private DataOutputStream m_out    = null;

	/** Connects to the server's delivery port; with a null address or port -1 it stays unconnected. */
	public CeReceiverSocket(InetAddress addr, int port, long clientID, EventDispatcher dispatcher, JarClassLoader loader) {
		m_dispatcher = dispatcher;
		m_loader = loader;
		connect(addr, port, clientID);
	}

	/** Drops the current connection and connects again, as clientID. */
	public synchronized void reconnect(InetAddress addr, int port, long clientID) {
		shutdown();
		connect(addr, port, clientID);
	}

	/** Sends the event to the server; dropped while unconnected. */
	public synchronized void postEvent(SEvent event) {
		if (m_out == null) return;
		byte[] bytes;
		try {
			bytes = serialize(event);
		}
		catch (IOException e) {
			System.out.println("CeReceiverSocket::postEvent cannot serialize " + event + ": " + e);
			return;
		}
		try {
			writeEvent(m_out, bytes);
		}
		catch (IOException e) {
			System.out.println("CeReceiverSocket::postEvent connection lost: " + e);
			shutdown();
		}
	}

	/** Closes the connection. */
	public synchronized void shutdown() {
		if (m_socket != null) {
			try { m_socket.close(); } catch (IOException e) { }
		}
		m_socket = null;
		m_out = null;
	}

	private synchronized void connect(InetAddress addr, int port, long clientID) {
		if (addr == null || port == -1) return;
		try {
			final Socket s = new Socket(addr, port);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			final DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			out.writeLong(clientID);
			out.flush();
			in.readByte();		// the server has registered us
			m_socket = s;
			m_out = out;
			Thread t = new Thread(() -> receive(s, in), "CeReceiverSocket" + clientID);
			t.setDaemon(true);
			t.start();
		}
		catch (IOException e) {
			System.out.println("CeReceiverSocket::connect cannot connect to " + addr + ":" + port + ": " + e);
		}
	}

	private void receive(Socket s, DataInputStream in) {
		try {
			while (true) {
				SEvent event = readEvent(in, m_loader);
				if (event != null) m_dispatcher.postEvent(event);
			}
		}
		catch (IOException e) {
			// connection closed
		}
		synchronized (this) {
			if (m_socket == s) shutdown();
		}
	}

	/** Serializes an event; exported remote objects in it travel as their stubs. */
	static byte[] serialize(SEvent event) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos) {
			{ enableReplaceObject(true); }
			@Override
			protected Object replaceObject(Object obj) throws IOException {
				return (obj instanceof RemoteServer) ? RemoteObject.toStub((Remote)obj) : obj;
			}
		};
		oos.writeObject(event);
		oos.close();
		return bos.toByteArray();
	}

	/** Writes one serialized event: its length, then its bytes. */
	static void writeEvent(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
		out.flush();
	}

	/** Reads one event, resolving classes through loader; null if it cannot be deserialized. */
	static SEvent readEvent(DataInputStream in, final JarClassLoader loader) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					try {
						if (loader != null) return Class.forName(desc.getName(), false, loader);
					}
					catch (ClassNotFoundException e) {
						// fall back to the default resolution
					}
					return super.resolveClass(desc);
				}
			};
			return (SEvent)ois.readObject();
		}
		catch (IOException | ClassNotFoundException e) {
			System.out.println("CeReceiverSocket::readEvent dropped an event: " + e);
			return null;
		}
	}
}
