package com.hp.jcore.q;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.PropertyDB;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
* Service Responder class. It manages the set of local services that
* are available that clients are discovering. This is used for 
* locally published services and UnicastDiscovery.
*/

public class ServiceResponder implements MCastPacketListener, Runnable
{
	/**
	*	Constructor.
	*/
    public ServiceResponder(MulticastTransceiver mcT, PropertyDB config)
    {
        // Without a Tracer every trace and stackTrace call is skipped.
        this(mcT, config, null);
    }

    /**
	*	Constructor.
	*/
    public ServiceResponder(MulticastTransceiver mcT, PropertyDB config, Tracer log)
    {
		m_log = log;
		trace(4, "Creating ServiceResponder");
		
		m_xceiver = mcT;
		// Registering as a listener means multicast discovery packets can reach packetReceived
		// before the rest of this constructor has run.
		m_xceiver.addMulticastPacketListener(this);
		
		//check to see if unicast discovery is enabled.
		m_bUnicast = 
			config.getBoolean("RESPONDER.UNICAST_AGENT", "ENABLED", true);
		// This is only the first port tried. run() may bind a higher one, and m_ucPort then holds
		// the port actually bound.
		m_ucPort = config.getInteger("RESPONDER.UNICAST_AGENT", "PORT", 2715);
		
		//unicast response packets are sent from a separate socket.
		int port = config.getInteger("RESPONDER", "PORT", 0);
		try
		{
			try
			{
				// use configured interface
				m_cfgIntface = JCoreFramework.getLocalHost();
				// m_ds is used only to send responses. It is bound to the configured interface so
				// replies leave from that address.
				m_ds = new DatagramSocket(port, m_cfgIntface);
			}
			catch(UnknownHostException uhe)
			{
				stackTrace(5, "", uhe);
				//revert to any address
				m_ds = new DatagramSocket(port);
			}
			m_ds.setSoTimeout(5 * 1000);
		}
		catch(SocketException se)
		{
			// With m_ds null, sendResponsePacket still counts each response but never sends it.
			m_ds = null;
			stackTrace(5, "ServiceResponder::ctor SocketException packet not sent.", se);
		}
		
		m_delayedSender = new DelayedSender();
		
		// The listener thread is a daemon, so it never keeps the JVM alive.
		if(m_bUnicast)
		{
			Thread t = new Thread(this, "UnicastResponder");
			t.setDaemon(true);
			t.start();
		}
    }

	/**
	*	Registers a service with the ServiceResponder.
	*/
    synchronized public boolean registerService(ServiceDescriptor sd, Remote si)
    {
        trace(12, "ServiceResponder::registerService SD=" + sd);

        if(sd == null)
		    return false;
		if (si == null) return false;
		// Descriptors are compared with equals, so the list holds at most one entry per equal
		// descriptor. A re-registered service moves to the end of the search order and is
		// announced again.
		SDRemotePair pair = findService(sd);
		if(pair != null)
		{
		    //we are re-registering a service, so get rid of 
		    //the existing reference.
		    m_services.removeElement(pair);
		}
		m_services.addElement(new SDRemotePair(sd, si));

		//publish this service
		m_xceiver.sendAnnouncePacket(true, sd);
		return true;
    }

	/**
	*	Removes a service from receivng ServiceDiscovery requests.
	*	That is, if the ServiceDescriptor satisfies a ServiceDiscovery
	*	request, we no longer inform the caller that we provide
	*	that service.
	*/
    synchronized public boolean deregisterService(ServiceDescriptor sd)
	{
		if (sd == null) return false;
		SDRemotePair pair = findService(sd);
		if(pair != null)
		{
		    m_services.removeElement(pair);
			m_xceiver.sendAnnouncePacket(false, sd);
		}
		// Returns true even when no matching service was registered. Only a null descriptor gives
		// false.
		return true;//true means the request was processed, but says nothing as to whether the service existed.
	}
	
	/**
	*	Receives and processes packets received from the pump and other sources.
	*/
    public void packetReceived(QPacket qPkt, InetAddress addr)
    {
        // Packets of any other type are ignored.
        if(qPkt.getPacketType() == QPacket.TYPE_DISCOVERY)
		{
			ServiceDescriptor sdPattern = qPkt.getServiceDescriptor();
			if (m_log != null)
				trace(10, "ServiceResponder::ReceivedPacketQueue::run received DISCOVERY packet from: " 
					+ qPkt.getSender().getHostAddress() + "  SD=" + sdPattern);
			
			//see if we have the service being queried for
			int reqPort = qPkt.getRequestingPort();
			int channelIndex = qPkt.getChannelIndex();
			SDRemotePair pair = null;
            // The lock is held only for the lookup. queueUpResponse may sleep up to 200 ms and
            // must not block registration.
            synchronized(this)
            {
			    // Only the first registered match is answered, even if several services match the
			    // pattern.
			    pair = findMatchingService(sdPattern);
            }
			//create and queue up response packet
			if (pair != null) 
			{
				//service matches.
				queueUpResponse(addr, reqPort, channelIndex, pair.m_sd, pair.m_si, qPkt.getMaxBackoff());
				trace(10, "ServiceResponder::ReceivedPacketQueue::run queued up RESPONSE packet");
			}
		}
    }
    
    /**
     * Listens for discovery packets on unicast socket and processes them.
     */
	public void run()
	{
	    //create socket to listen on for incoming requests
	    DatagramSocket ds = null; 
	    int numTries = 0;
	    boolean bFound = false;
	    // Tries up to MAX_SOCKET_TRIES consecutive ports, e.g. 2715 through 2724 for the default.
	    // UnicastDiscoveryAgent probes the same ten-port span from its start port.
	    while(!bFound && numTries < MAX_SOCKET_TRIES)
	    {
	        try
	        {
                if(m_cfgIntface != null)
                    ds = new DatagramSocket(m_ucPort, m_cfgIntface);
                else
                    ds = new DatagramSocket(m_ucPort);
                if(m_log != null)
                    trace(5, "ServiceResponder::run Unicast listening on port=" + m_ucPort);
                bFound = true;
	        }
	        catch(SocketException se)
	        {
	            stackTrace(5, "ServiceResponder::run creating DatagramSocket", se);
	        }
	        if(!bFound)
	        {
	            m_ucPort ++;
	            numTries ++;
	        }
	    }
	    
	    if(bFound)
	    {
    	    //listen loop
			byte[] buffer = new byte[MAX_INBUFFSIZE];	
    	    while(true)
    	    {
        	    //wait for response packet, block until it arrives.
            	DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
            	try
            	{
            		// Blocks indefinitely, because this socket has no timeout set.
            		ds.receive(dp);
            	    //we've got one, process it
            	    try
            	    {
                	    //hand it to the decoder/distributory
                	    QPacket qPkt = new QPacket(dp.getData(), dp.getAddress());
                	    packetReceived(qPkt, dp.getAddress());
            	    }
                	catch(QPacketException qpe)
                	{	
                		stackTrace(5, "Received bad packet from:" + dp.getAddress().getHostAddress(), qpe);
                	}
					catch(Exception exc)
					{
						stackTrace(5, "", exc);
					}
					catch(Error err)
					{
						trace(5, "Error during Unicast packet receive. Error=" + err.toString());
						err.printStackTrace();
					}
            	}
            	catch(IOException ioe)
            	{
            		// A receive failure is only logged and the loop keeps listening.
            		stackTrace(5, "", ioe);
               	}
    	    }
	    }
	    else
	    {
	        trace(5, 
	            "ServiceResponder::run unable to obtain port for UnicastDiscovery listener. \n" +
	            "\tUnicastDiscovery disabled.");
	    }
	}

    private Vector m_services = new Vector();
    private MulticastTransceiver m_xceiver;
    private Tracer m_log;
    private int m_ucPort = 0;
    private boolean m_bUnicast = false;
    private DatagramSocket m_ds = null;
    private DelayedSender m_delayedSender = null;
    private int m_queuedCount = 0, m_sentCount = 0;
    private InetAddress m_cfgIntface = null;
    
    private static final int MAX_SOCKET_TRIES = 10;
    private static final int CLEANOUT_INTERVAL = 100;
    private static final int MAX_INBUFFSIZE = 10000;
    private static Random s_r = new Random(System.currentTimeMillis());
        
    private static class SDRemotePair
    {
        public SDRemotePair(ServiceDescriptor sd, Remote si)
        {
            m_sd = sd;
            m_si = si;
        }

        public ServiceDescriptor m_sd;
        public Remote m_si;
    }
    
    private void trace(int severity, String content)
    {
        if(m_log != null)
            m_log.trace(severity, content);
    }
    
    private void stackTrace(int severity, String msg, Exception e)
    {
        if(m_log != null)
            m_log.stackTrace(severity, msg, e);
    }
    
    private void queueUpResponse(InetAddress addr, int iPort, int channelIndex,
        ServiceDescriptor sd, Remote si, long maxBackoff)
    {
        m_queuedCount ++;
        long delay = 0;
        if(maxBackoff > 0)
        {
            //random delay between 0 and maxBackoff
            int r = s_r.nextInt();
            // Negates negative values so r falls in 0..MAX_VALUE. MIN_VALUE is raised by one
            // first, because negating it overflows back to itself.
            if(r < 0)
            {
                if(r == Integer.MIN_VALUE)
                    r ++;
                    
                r = - r;
            }
            // d ends up in [0, maxBackoff]. For example, maxBackoff 1000 and r = MAX_VALUE/4 give
            // a delay of 250 ms.
            double d = r/(double)Integer.MAX_VALUE;
            d = d * maxBackoff;
            delay = (long) d;
        }

        // Short delays are slept on the calling receive thread. Longer ones go to the
        // DelayedSender so the receiver is not held up. A maxBackoff of 0 or less sends at once.
        if(delay <= 200)
        {
            if(delay > 0)
            {
                try
                {
                    Thread.sleep(delay);
                }
                catch(InterruptedException ie){}
            }
            sendResponsePacket(addr, iPort, channelIndex, sd, si);
        }
        else
        {
            long fireTime = System.currentTimeMillis() + delay;
            m_delayedSender.addPacket(
                new ResponsePacket(addr, iPort, channelIndex, sd, si,
                    fireTime));
        }
    }
    
    /**
     * Synchronized so sends on the shared socket and the counter update are serialized with the
     * DelayedSender thread.
     */
    synchronized
    private void sendResponsePacket(InetAddress addr, int iPort, int channelIndex,
        ServiceDescriptor sd, Remote si)
    {
        m_sentCount ++;
        // A delayed response whose service was deregistered meanwhile is dropped, so a listener
        // is not told of a service after its removal.
        if(m_ds == null || findService(sd) == null)
            return;
            
        QPacket qPkt = new QPacket(channelIndex, sd, si);
        byte[] msg = qPkt.getBytes();	
        try
        {
            DatagramPacket pkt = new DatagramPacket(msg, msg.length, addr, iPort);
            m_ds.send(pkt);
            trace(10, "ServiceResponder::sendResponsePacket " +
                    "Sent response packet. channelIndex=" + channelIndex);
        } catch (InterruptedIOException iioe){
            stackTrace(5, "SendResponsePacket", iioe);
        } catch(IOException ioe){
            stackTrace(5, "SendResponsePacket", ioe);
        }catch (Exception e){
            stackTrace(5, "SendResponsePacket", e);
        }	
    }
    
    private SDRemotePair findService(ServiceDescriptor sd)
    {
        Enumeration e = m_services.elements();
        while(e.hasMoreElements())
        {
            SDRemotePair pair = (SDRemotePair) e.nextElement();
            // The caller must not pass null. Both callers check for it first.
            if(sd.equals(pair.m_sd))
                return pair;
        }
        
        return null;
    }

    private SDRemotePair findMatchingService(ServiceDescriptor sd)
    {
        Enumeration e = m_services.elements();
        while(e.hasMoreElements())
        {
            SDRemotePair pair = (SDRemotePair) e.nextElement();
            try
            {
                // The registered descriptor decides whether it contains the incoming pattern. The
                // order of this call matters.
                if(pair.m_sd.contains(sd))
                    return pair;
            }
            catch(NullPointerException npe)
            {
                trace(5, "ServiceResponder::findMatchingService NullPointerException");
                trace(5, 
                    "\t\tIncomingSD=" + sd +
                    "\nServiceSD=" + pair.m_sd
                    );
                stackTrace(5, "", npe);
            }
        }
        return null;
    }
    
    private class ResponsePacket
    {
        public ResponsePacket(InetAddress addr, int iPort, int channelIndex,
                ServiceDescriptor sd, Remote si, long sendTime)
        {
            m_addr = addr;
            m_iPort = iPort;
            m_channelIndex = channelIndex;
            m_sd = sd;
            m_si = si;
            m_sendTime = sendTime;
        }
        
        public InetAddress m_addr;
        public int m_iPort;
        public int m_channelIndex;
        public ServiceDescriptor m_sd;
        public Remote m_si;
        public long m_sendTime;
    }
    
    /**
     * This holds responses whose delay is over 200 ms and sends each one once its time has come.
     */
    private class DelayedSender implements Runnable
    {
        public DelayedSender()
        {
            //start background sender thread
            Thread t = new Thread(this, "QDelayedSender");
            t.setDaemon(true);
            t.start();
        }
        
        public void run()
        {
            ResponsePacket pts = null;
            while(true)
            {
                pts = null;
                try
                {
                    // The lock is the DelayedSender itself, not the ServiceResponder. addPacket
                    // and this loop share it, and wait() releases it.
                    synchronized(this)
                    {
                        int n = vPending.size();
                        //get first item in pending list, it has
                        //the earliest send time.
                        if(n > 0)
                        {
                            ResponsePacket rp = (ResponsePacket) vPending.elementAt(0);
                            //if it is time to send, pop it off the list.
                            long delay = rp.m_sendTime - System.currentTimeMillis();
                            if(delay <= 0)
                            {
                                pts = rp;
                                vPending.removeElementAt(0);
                                rp = null;
                            }
                            else
                            {
                                //it's not time to send, so wait some more.
                                wait(delay);
                            }
                        }
                        else
                        {
                            //list is empty, wait until some shows up.
                            wait();
                        }
                    }
                }
                catch(InterruptedException ie)
                {
                    ie.printStackTrace();
                }
                catch(Exception exc)
                {
                    exc.printStackTrace();
                }
                
                //if we have a pending packet that is due for sending,
                //send it.
                if(pts != null)
                    sendResponsePacket(pts.m_addr, pts.m_iPort, pts.m_channelIndex,
                        pts.m_sd, pts.m_si);
            }
        }
        
        public void addPacket(ResponsePacket rp)
        {
            synchronized(this)
            {
                boolean bFound = false;
                int n = vPending.size();
                long lSendTime = rp.m_sendTime;
                //insert into proper place in the list, keeping the
                //list sorted by scheduled send time
                for(int idx = 0; idx < n && !bFound; idx ++)
                {
                    ResponsePacket rpV = (ResponsePacket) vPending.elementAt(idx);
                    // The strict comparison puts a packet after any with an equal send time, so
                    // ties go out in arrival order.
                    if(lSendTime < rpV.m_sendTime)
                    {
                        bFound = true;
                        vPending.insertElementAt(rp, idx);
                    }
                }
                //no packet in list is scheduled later, so stick on the end.
                if(!bFound)
                    vPending.addElement(rp);
                // Wakes the sender thread, which may be waiting on an empty list or on a later
                // head.
                notify();
            }
        }
            
        private Vector vPending = new Vector();
    }
}
