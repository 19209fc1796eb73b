/*
 * Sends a unicast discovery request for a descriptor straight to the host named in that
 * descriptor, trying up to ten consecutive ports that start at the start port. Each request
 * carries the response port and channel index so that the responder knows where and on which
 * channel to reply. A stop flag set by stopDiscovery ends the port loop and suppresses any send
 * not yet made. Each send opens and closes its own socket.
 */
package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.logger.Tracer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UnicastDiscoveryAgent implements DiscoveryAgentIF
{
	public UnicastDiscoveryAgent(ServiceDescriptor sd, int startPort, int responsePort, int channelIndex, Tracer log)
	{
		m_sd = sd;
		m_startPort = startPort;
		m_responsePort = responsePort;
		m_channelIndex = channelIndex;
		m_log = log;
		m_bStop = false;
		if(m_log != null)
		    m_log.trace(5, "UnicastDiscoveryAgent::ctor starting port=" + m_startPort);
    }

	/**
	*	Performs discovery by sending out unicast packets directly to the destination node.
	*/
	public void discover()
	{
		// A descriptor without a server host cannot be sent unicast, so discovery returns without
		// sending anything.
		String host = m_sd.getServerHost();
		if(host == null)
			return;
		if(m_log != null)
		    m_log.trace(5, "UnicastDiscoveryAgent::discover starting... host=" + host + "  ChannelIndex=" + m_channelIndex);
		InetAddress addr = null;
		int numPortTries = 0;
		try
		{
			addr = InetAddress.getByName(host);
		}
		catch(UnknownHostException uhe)
		{
		    if(m_log != null)
		        m_log.stackTrace(5, "UnicastDiscoveryAgent::discover Exception: ", uhe);
			return;
		}
		// With a start port of 2715 this sends to 2715 through 2724, the same range the
		// responder's listener steps through when its configured port is taken. It does not wait
		// for replies.
		while(!m_bStop && numPortTries < MAX_SOCKET_TRIES)
		{
			//send unicast packet
			sendDiscoveryRequest(addr, m_startPort + numPortTries, m_responsePort, m_channelIndex, m_sd); 
			numPortTries ++;
		}
	}
	
	public void stopDiscovery()
	{
	    m_bStop = true;
	    if(m_log != null)
            m_log.trace(5, "UnicastDiscoveryAgent::stopDiscovery");
	}

	private void sendDiscoveryRequest(InetAddress addr, int tryPort, int respPort, int channelIndex, ServiceDescriptor sd)
	{
		DatagramSocket ds = null;
		try
		{
		    try
		    {
		        InetAddress intface = InetAddress.getByName("0.0.0.0");
	            // Port 0 on the wildcard address lets the system choose a free local port for each
	            // request.
	            ds = new DatagramSocket(0, intface); //allocate a new port for each send.
		    }
		    catch(UnknownHostException uhe)
		    {
		        if(m_log != null)
		            m_log.stackTrace(5, "", uhe);
	            ds = new DatagramSocket(); //use default address
		    }
		}
		catch(SocketException se)
		{
		    if(m_log != null)
		        m_log.stackTrace(5, "", se);
			return;
		}
		
	    //check to see if cancelled
	    if(!m_bStop)
	    {	
    		// The stop flag is checked again here so that a stop arriving while the socket was
    		// being opened prevents this packet.
    		QPacket qPkt = new QPacket(respPort, channelIndex, sd);
    		byte[] msg = qPkt.getBytes();	
    		DatagramPacket pkt = new DatagramPacket(msg, msg.length, addr, tryPort);
            try
            {
                ds.send(pkt);
            } 
            catch(IOException ioe)
            {
                //send failures are ignored
            }
	    }
	    // Reached whether or not the packet was sent, so each per-request socket is released.
	    ds.close();
	}

	private ServiceDescriptor m_sd;
	private int m_startPort, m_responsePort, m_channelIndex;
	private Tracer m_log;
	/**
	 * Volatile, so a stop set from another thread is seen by the loop in discover without locking.
	 */
	private volatile boolean m_bStop;
	
	private static final int MAX_SOCKET_TRIES = 10;
}
