package com.hp.jcore.q;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.ObjectQueue;
import com.hp.jcore.util.PropertyDB;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Vector;

/**
 * The MulticastTransceiver connects and manages all multicast
 * communications for Q (UDP). It is responsible for sending
 * and receiving multicast packets and sending java callbacks
 * to its callback queue.
 *
 *
 */
public class MulticastTransceiver implements Runnable {
/**
 * MulticastTransceiver constructor
 * @param config - PropertyDB containing XCeiver details (group, port, TTL,
 * and timeout and maximum queue size)
 * @exception IOException if the multicast socket can't be created
 */
public MulticastTransceiver(PropertyDB config) throws IOException
{
	this(config, null);
}

/**
 * MulticastTransceiver constructor
 * @param config - PropertyDB containing XCeiver details (group, port, TTL,
 * timeout, and maximum queue size)
 * @param log - Tracer used for logging
 * @exception IOException if the multicast socket can't be created
 */
public MulticastTransceiver(PropertyDB config, Tracer log) throws IOException
{
	m_callbacks = new Vector();
	m_log = log;
	if (log != null)
		QPacket.setLogger(log);
	m_pktQ = new ReceivedPacketQueue();

	// Unresolvable or non-group hosts are not checked here; resolution happens below, and a
	// failure ends the constructor while multicast send or receive is on.
	String mcIPgroup = config.getString(null, "GROUP", "228.7.7.7");
	int mcPort = config.getInteger(null, "PORT", 2715);
	trace(4,"Creating MulticastTransceiver for group:"+mcIPgroup+" and port:"+mcPort);

	m_soTTL = config.getInteger(null, "TTL", 15);
	m_soTimeout = config.getInteger(null, "TIMEOUT", 60000);
	// The field initializer runs before this body, so a missing MAX_QUEUE_SIZE key keeps the
	// default of 1000.
	m_maxQueueSize = config.getInteger(null, "MAX_QUEUE_SIZE", m_maxQueueSize);

	m_bMcSendEnabled = config.getBoolean(null, "SEND", true);
	if (! m_bMcSendEnabled)
		trace(1,"MulticastTransceiver::ctor multicast send disabled by configuration");

	m_bMcReceiveEnabled = config.getBoolean(null, "RECEIVE", true);
	if (! m_bMcReceiveEnabled)
		trace(1,"MulticastTransceiver::ctor multicast receive disabled by configuration");


	try
	{
		// The wildcard address is the first interface tried; if socket setup with it fails, the
		// local host address is tried below.
		m_ia = InetAddress.getByName("0.0.0.0");
		trace(1,"MulticastTransceiver::ctor InetAddress.getByName(0.0.0.0) returns="+m_ia.toString());
	}
	catch (UnknownHostException uhe)
	{
		trace(1,"MulticastTransceiver::ctor "+"Exception getting localhost: "+uhe.toString());
	}
	m_port = mcPort;
	try
	{
		m_group = InetAddress.getByName(mcIPgroup);
	}
	catch (UnknownHostException uhe)
	{
		stackTrace(1,"Exception in MulticastTransceiver. Unable to set m_group on InetAddress.getByName("+mcIPgroup+"). ", uhe);
		m_msocket = null;
		// Without a group no multicast socket can be used.
		if (m_bMcSendEnabled || m_bMcReceiveEnabled)
			throw uhe;
	}

	//
	// Create the multicast socket on the wildcard address first; if that fails,
	// retry with the local host's address as the interface.
	//
	if (m_bMcSendEnabled || m_bMcReceiveEnabled)
	{
		try
		{
			// This proceeds only because m_isSocketBad starts true. With block false, the first
			// failure throws instead of sleeping and retrying.
			createNewMulticastSocket(false); // don't block
		}
		catch (IOException e)
		{
			// A SocketException in the first attempt also clears m_bAttachToInterface, so this
			// retry may skip attaching to any interface.
			m_ia = JCoreFramework.getLocalHost();
			try
			{
				createNewMulticastSocket(false); // don't block
			}
			catch (IOException e2)
			{
				stackTrace(1,"Exception in MulticastTransceiver. Unable to create socket.", e);
				// The first attempt's exception is rethrown, not the retry's.
				throw e;
			}
		}

		// With receive disabled, no receiver thread runs and nothing reaches the packet queue.
		if (m_bMcReceiveEnabled)
		{
			if (m_msocket != null)
			{
				m_thread = new Thread(this,"MulticastTranseiver");
				// Daemon, so the receive loop never keeps the JVM alive.
				m_thread.setDaemon(true);
				m_thread.start();
			}
			else
			{
				trace(5,"MulticastTransceiver::ctor m_msocket is NULL!");
			}
		}
	}
	
	
}

/**
 * Adds a listener that will be called when any multicast QPacket is received.
 * Callbacks will be executed in the order in which they are added.
 *
 * @param	mcListener - MCastPacketListener that will be called.
 */
public void addMulticastPacketListener(MCastPacketListener mcListener)
{
	synchronized (m_callbacks)
	{
		m_callbacks.addElement(mcListener);
	}
}

/**
 * Remove the listener from this object's m_callbacks vector.
 * @param	mcListener - MCastPacketListener previously added.
 */
public void removeMulticastPacketListener(MCastPacketListener mcListener)
{
	synchronized (m_callbacks)
	{
		m_callbacks.removeElement(mcListener);
	}
}

/**
 * Sends an announcement packet
 *
 * @param bNewService - true = is an advertisement packet, false is a depart packet
 * @param sd - ServiceDescriptor of the service
 */
public synchronized void sendAnnouncePacket(boolean bNewService, ServiceDescriptor sd)
{
	// Sends share the monitor with createNewMulticastSocket, so a send never runs while the socket
	// is being replaced. A blocking rebuild started here keeps that monitor through its 10 second
	// sleeps, so other sends wait too.
	if (! m_bMcSendEnabled)
		return;
	try
	{
		QPacket qPkt = new QPacket(bNewService, sd);
		byte[] msg = qPkt.getBytes();
		DatagramPacket pkt = new DatagramPacket(msg,msg.length,m_group,m_port);
		m_msocket.send(pkt);
	}
	catch (SocketException se)
	{
		// Only SocketException rebuilds the socket; any other IOException drops this one packet.
		stackTrace(5,"SocketException sending announcement packet. Creating new multicast socket. ",se);
		fixBadSocket();
	}
	catch (IOException ioe)
	{
		stackTrace(5,"IOException sending announcement packet. Send failed. ",ioe);
	}
}

/**
 * Sends a simple discovery packet.
 * @param port - Unicast port on which the sender will listen for response
 * @param channelIndex - Index use by sender to track local callbacks for this request
 * @param sd - ServiceDescriptor that needs resolution
 */
public synchronized void sendDiscoveryPacket(int port, int channelIndex,
			ServiceDescriptor sd)
{
	if (! m_bMcSendEnabled)
		return;
	try
	{
		QPacket qPkt = new QPacket(port, channelIndex, sd);
		byte[] msg = qPkt.getBytes();
		DatagramPacket pkt = new DatagramPacket(msg,msg.length,m_group,m_port);
		m_msocket.send(pkt);
	}
	catch (SocketException se)
	{
		stackTrace(5,"SocketException sending discovery (3) packet. Creating new multicast socket. ",se);
		fixBadSocket();
	}
	catch (IOException ioe)
	{
		stackTrace(5,"Exception sending discovery (3) packet. Send failed. ",ioe);
	}
}

/**
 * Sends a discovery packet containing the passed maximum backoff time (in milliseconds).
 * @param port - Unicast port on which the sender will listen for response
 * @param channelIndex - Index use by sender to track local callbacks for this request
 * @param sd - ServiceDescriptor that needs resolution
 * @param maxBackoff - maximum backoff time in milliseconds
 */
public synchronized void sendDiscoveryPacket(int port, int channelIndex,
			ServiceDescriptor sd, long maxBackoff)
{
	if (! m_bMcSendEnabled)
		return;
	try
	{
		QPacket qPkt = new QPacket(port, channelIndex, sd, maxBackoff);
		byte[] msg = qPkt.getBytes();
		DatagramPacket pkt = new DatagramPacket(msg,msg.length,m_group,m_port);
		m_msocket.send(pkt);
	}
	catch (SocketException se)
	{
		stackTrace(5,"SocketException sending discovery (4) packet. Creating new multicast socket. ",se);
		fixBadSocket();
	}
	catch (IOException ioe)
	{
		stackTrace(5,"Exception sending discovery (4) packet. Send failed. ",ioe);
	}
}

public void run()
{
	// One buffer is reused for every receive. UDP data beyond 10000 bytes is discarded by the
	// socket, and QPacket is given the whole buffer rather than the received length.
	byte[] inBuff = new byte[MAX_INBUFFSIZE];

	while (true)
	{
		try {
			// The largest packet we can get is the size of the input buffer.
			DatagramPacket inPkt = new DatagramPacket(inBuff, inBuff.length);
	
			m_msocket.receive(inPkt);
			InetAddress sender = inPkt.getAddress();
	
			QPacket qPkt = new QPacket(inPkt.getData(), sender);
			// Queued so slow listeners never stall the receive loop.
			m_pktQ.postPacket(qPkt);
		}
		catch (QPacketException qpe)
		{
			stackTrace(5,"QPacketException receiving packet ",qpe);
		}
		catch (SocketException se)
		{
			stackTrace(5,"SocketException receiving packet. Creating new multicast socket. ",se);
			fixBadSocket();
		}
		catch (InterruptedIOException iioe)
		{
			// socket timeout exception
			trace(12,iioe.getMessage());
		}
		catch (IOException ioe)
		{
			stackTrace(5,"IOException receiving packet ",ioe);
		}
		catch (Exception exc)
		{
			stackTrace(5,"Exception receiving packet ",exc);
		}
		catch (Error err)
		{
			trace(5,"Error receiving multicast packet. Err="+err.toString());
			err.printStackTrace();
		}
	}
}

/**
 * Test-and-set under the monitor, so exactly one caller becomes the rebuilder.
 */
private synchronized boolean setSocketBadIfNotAlready()
{
	if (! m_isSocketBad)
	{
		m_isSocketBad = true;
		return true;
	}
	else
	{
		return false;
	}
}

/**
 * The first caller to see a bad socket rebuilds it, blocking until it succeeds. Later callers wait
 * until m_isSocketBad is cleared.
 */
private void fixBadSocket()
{
	if (setSocketBadIfNotAlready())
	{
		try
		{
			createNewMulticastSocket(true); // block until we have a new socket
		}
		catch (IOException e)
		{
			stackTrace(1,"fixBadSocket should never have encountered this. Time = " + new Date().toString(),e);
		}
	}
	else
	{
		synchronized (this)
		{
			// wait for the notifyAll() in createNewMulticastSocket()
			while (m_isSocketBad)
			{
				// Looped against spurious wakeups. Interrupts are ignored, so waiters stay until a
				// socket exists.
				try { wait(); }
				catch(IllegalMonitorStateException imse) { }
				catch(InterruptedException ie) { }
			}

		}
	}
}

private synchronized void createNewMulticastSocket(boolean block) throws IOException
{
	// Lets late callers return once another thread has already rebuilt the socket.
	if (! m_isSocketBad)
	{
		// someone else already created a new multicast socket
		return;
	}

	//
	// Clean up the bad socket
	//
	if (m_msocket != null)
	{
		// The group is left before closing, and a failure to leave is logged but does not stop the
		// close.
		try { m_msocket.leaveGroup(m_group); }
		catch (IOException ioe) { stackTrace(5,"MulticastTransceiver::createNewMulticastSocket IOException leaving group. ",ioe); }
		m_msocket.close();
	}

	//
	// Create a new multicast socket
	//
	boolean bWait = false;
	MulticastSocket ms = null;
	while (ms == null)
	{
		if (bWait)
		{
			// Reached only when blocking. The sleep holds this object's monitor, and interrupts do
			// not cut it short.
			try { Thread.sleep(10000); } catch(InterruptedException ie) {}
			bWait = false;
		}

		try
		{
			ms = new MulticastSocket(m_port);
			try
			{
				if (m_bAttachToInterface)
				{
					trace(5,"MulticastTransceiver::createNewMulticastSocket About to attach multicast socket to interface:"+m_ia.toString());
					ms.setInterface(m_ia);
					// The result is unused; a SocketException here takes the same path as a
					// setInterface failure.
					ms.getInterface();
				}
				else
					trace(5,"MulticastTransceiver::createNewMulticastSocket Skipping explicit attachment to interface due to previous failure.");
	
				ms.setTimeToLive(m_soTTL);
				ms.setSoTimeout(m_soTimeout);
	
				trace(1,
					"MulticastTransceiver::createNewMulticastSocket. MulticastSocket details:  local address="
					+ms.getLocalAddress()+" local port="+ms.getLocalPort()+
					" TTL="+ms.getTimeToLive()+" timeout="+ms.getSoTimeout());
			}
			catch (SocketException se) {
				stackTrace(5,"MulticastTransceiver::createNewMulticastSocket SocketException setting interface",se);
				ms.close();
				// This disables interface attachment for every later socket this object creates.
				m_bAttachToInterface = false;
				ms = null;
				// Rethrown to the outer catches below, so a non-blocking failure is logged twice
				// before leaving.
				if (! block) throw se;
			}
			catch (UnknownHostException uhe) {
				stackTrace(5,"MulticastTransceiver::createNewMulticastSocket setting interface",uhe);
				ms.close();
				ms = null;
				if (! block) throw uhe;
			}
		}
		catch (NoRouteToHostException nrthe) {
			stackTrace(5,"MulticastTransceiver::createNewMulticastSocket",nrthe);
			ms = null;
			if (! block) throw nrthe;
		}
		catch (UnknownHostException uhe) { 
			stackTrace(5,"MulticastTransceiver::createNewMulticastSocket",uhe);
			ms = null;
			if (! block) throw uhe;
		}
		catch (IOException ioe) { 
			stackTrace(5,"MulticastTransceiver::createNewMulticastSocket",ioe);
			ms = null;
			if (! block) throw ioe;
		}

		if (ms != null)
		{
			try
			{
				// The group is joined only after TTL and timeout are set. Any join failure closes
				// the socket and waits 10 s before the next attempt.
				ms.joinGroup(m_group);
			}
			catch (BindException be) {
				stackTrace(5,"ServiceResponder::createNewMulticastSocket",be);
				ms.close();
				ms = null;
				bWait = true;
				if (! block) throw be;
			}
			catch (NoRouteToHostException nrthe) {
				stackTrace(5,"ServiceResponder::createNewMulticastSocket",nrthe);
				ms.close();
				ms = null;
				bWait = true;
				if (! block) throw nrthe;
			}
			catch (IOException ioe) {
				stackTrace(5,"ServiceResponder::createNewMulticastSocket",ioe);
				ms.close();
				ms = null;
				bWait = true;
				if (! block) throw ioe;
			}
		}
		else
		{
			bWait = true;
		}
	}

	// The new socket is published before the flag is cleared, so woken waiters and the receive
	// loop see a usable socket.
	m_msocket = ms;
	m_isSocketBad = false;
	//
	// Notify threads waiting in fixBadSocket()
	//
	try { notifyAll(); }
	catch(IllegalMonitorStateException imse) {}
	trace(5,"MulticastTransceiver:: createNewMulticastSocket(): new MulticastSocket successfully created.");
}

private class ReceivedPacketQueue implements Runnable {

	private ObjectQueue m_q = new ObjectQueue();

	public ReceivedPacketQueue()
	{
		Thread t = new Thread(this,"XCeiverPacketQueue");
		t.setDaemon(true);
		t.start();
	}

	public void postPacket(QPacket qPkt)
	{
		// Only the receive thread posts, so the queue never exceeds m_maxQueueSize; packets
		// arriving while it is full are dropped.
		if (m_q.getSize() < m_maxQueueSize)
			m_q.postObject(qPkt);
	}

	public void run()
	{
		while (true)
		{
			try
			{
				QPacket qPkt = (QPacket)m_q.waitForObject();
				if (qPkt != null)
				{
					fireCallbacks(qPkt);
				}
			}
			catch (ThreadDeath t)
			{
				throw t;
			}
			catch (Throwable t)
			{
				// keep the dispatch thread alive
			}
		}
	}

}

/**
 * Listeners run on the queue thread while holding m_callbacks, so add/remove from other threads
 * waits for the current packet. An Exception from one listener is logged and the rest still run;
 * an Error skips the remaining listeners for this packet.
 */
private void fireCallbacks(QPacket qPkt)
{
	//
	// Note: There is only one packet input queue, so making sure
	// each callback gets the same packet before the next is not a design consideration.
	//
	synchronized(m_callbacks)
	{
		for (int idx=0; idx<m_callbacks.size();idx++)
		{
			MCastPacketListener mpl = (MCastPacketListener)m_callbacks.elementAt(idx);
			try {
				mpl.packetReceived(qPkt,qPkt.getSender());
			}
			catch (Exception e)
			{
				stackTrace(5,"MulticastTransceiver::fireCallbacks Exception in callback",e);
			}
		}
	}
}


private boolean m_bAttachToInterface = true;
private int m_port;

private int m_soTTL = 15;
private int m_soTimeout = 60000;

private int m_maxQueueSize = 1000;
/**
 * volatile because the receive thread reads it without taking the monitor.
 */
private volatile MulticastSocket m_msocket;
private Thread m_thread;
private Vector m_callbacks;
private boolean m_bMcSendEnabled;
private boolean m_bMcReceiveEnabled;
/**
 * Starts true so the first createNewMulticastSocket call builds a socket.
 */
private volatile boolean m_isSocketBad = true;
private Object m_deadSocketLock;
private Tracer m_log;
private ReceivedPacketQueue m_pktQ = null;

private InetAddress m_group;
private InetAddress m_ia;

private static final int MAX_INBUFFSIZE = 10000;

private void trace(int severity, String content) {
	if (m_log != null)
		m_log.trace(severity, content);
}

/**
 * Without a Tracer, only the message text reaches stdout, and trace() output is dropped.
 */
private void stackTrace(int severity, String msg, Exception e) {
	if (m_log != null)
		m_log.stackTrace(severity, msg, e);
	else
		System.out.println("[MulticastTransceiver]: "+msg+e.getMessage());
}

}
