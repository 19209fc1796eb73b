package com.hp.jcore.q;

import com.hp.jcore.framework.CompletionListener;
import com.hp.jcore.framework.ServiceChangeListener;
import com.hp.jcore.framework.ServiceCollector;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.ObjectQueue;
import com.hp.jcore.util.PropertyDB;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.Remote;

/**
  * This class does all of the discovery stuff on the CLIENT side.
  * The client of this class is a ServiceCollector.
  *
  * Discovery requests are sent by multicast and/or unicast discovery
  * agents, and response packets are received on a unicast socket and
  * dispatched to the discovery entry of the channel they belong to.
  * Continuous discovery keeps an entry registered with the
  * MulticastTransceiver until it is stopped.
  */
public class ServiceFinder
  implements MulticastDiscoveryPacketSender, Runnable
{
  /**
    * Create a ServiceFinder without a logger.
    * @param mcT the transceiver used for sending packets
    * @param config the configuration
    */
  public ServiceFinder(MulticastTransceiver mcT, 
      PropertyDB config)
  {
    this(mcT, config, null);
  }

  /**
    * Create a ServiceFinder listening on its own unicast socket.
    */
  public ServiceFinder(MulticastTransceiver mcT, 
      PropertyDB config,
      Tracer log)
  {
    m_config= config;
    m_bVerbose= config.getBoolean("FINDER", "VERBOSE", false);
    m_port= config.getInteger("FINDER", "PORT", 0);
    m_log= log;
    trace(4, "Creating ServiceFinder");

    m_xceiver= mcT;  // This is used for sending packets.

    NUM_CHANNELS= config.getInteger("FINDER", "NUM_CHANNELS", NUM_CHANNELS);
    m_channels= new ServiceDiscoveryEntry[NUM_CHANNELS];
    for(int idx=0; idx<NUM_CHANNELS; idx++)
      m_channels[idx]= null;
    m_idx= 0;

    // Create a ReceivedPacketQueue which will do packet dispatching
    m_pktQ= new ReceivedPacketQueue();

    // Create the discovery port. This will be used as the requesting port
    // when a QPacket leaves for any network destination. 
    try
    {
      try
      {
        // 1st param the port # you want it to listen to.
        // 2nd param is a InetAddress (use any addr) binding to all local addrs.
        InetAddress intface= InetAddress.getByName("0.0.0.0");
        m_ds= new DatagramSocket(m_port, intface);
      }
      catch(UnknownHostException uhe)
      {
        stackTrace(5, "", uhe);
        m_ds= new DatagramSocket(m_port);
      }

      m_port= m_ds.getLocalPort();
      trace(4, "ServiceFinder::ctor Listening on unicast socket port="
          + m_port);
    }
    catch(SocketException se)
    {
      m_ds= null;
      m_port= -1;
      stackTrace(5, "", se);
    }

    // Create the discovery agent queues that are enabled in the config.
    if(config.getBoolean("MULTICAST_TRANSCEIVER", "SEND", true))
    {
      trace(4, "[ServiceFinder] Creating MulticastDiscoveryAgent");
      m_mcastQ= new DiscoveryAgentQueue();
    }
    else
    {
      trace(4, "[ServiceFinder] No MulticastDiscoveryAgent created");
    }

    if(config.getBoolean("FINDER.UNICAST_AGENT", "ENABLED", true))
    {
      m_unicastStartPort= config.getInteger("FINDER.UNICAST_AGENT", "PORT", 
        2715);
      m_unicastQ= new DiscoveryAgentQueue();
      trace(4, "ServiceFinder::ctor creating UnicastDiscoveryAgent queue starting on port:" + m_unicastStartPort);
    }

    Thread t= new Thread(this, "ServiceFinder");
    t.setDaemon(true);
    t.start();
  }

  /**
    * Start the discovery of all specified services. The definition of all 
    * services is really only "all services that match the descriptor".
    * No filter will be applied to the discovered services before they 
    * are sent to the collector.
    * @param sc where the found services are collected
    * @param sd ServiceDescriptor match for service being sought
    * @param numServices number of services being sought
    * @param timeout discovery timeout
    * @param numRetries number of discovery retries
    */
  public void discoverAllServices(ServiceCollector sc, 
    ServiceDescriptor sd, int numServices, long timeout, int numRetries)
  {
    discoverFilteredServices(sc, sd, new AllServicesFilter(), 
      numServices, timeout, numRetries);
  }

  /**
    * Start the discovery of all specified services. The definition of all 
    * services is really only "all services that match the descriptor".
    * A ServiceDiscoveryFilter is applied to the discovered services before
    * they are sent to the collector.
    * @param sc where the found services are collected
    * @param sd ServiceDescriptor match for service being sought
    * @param sdf ServiceDiscoveryFilter used to filter the services
    * @param numServices number of services being sought
    * @param timeout discovery timeout
    * @param numRetries number of discovery retries
    */
  public void discoverFilteredServices(ServiceCollector sc, 
      ServiceDescriptor sd, ServiceDiscoveryFilter sdf, int numServices,
      long timeout, int numRetries)
  {
trace(1, "discoverFilteredServices: sd=" + sd.toString());
    // Find a channel to work with
    int idx= findOpenChannel();
    if(idx >= 0)
    {
      if(m_mcastQ == null && m_unicastQ == null)
        return;

      // Create the SDE which represents this transaction
      DiscreetServiceDiscoveryEntry sde= 
        new DiscreetServiceDiscoveryEntry(sc, sdf);
      // This SDE will stick around until the completion interface
      // is called.
      m_channels[idx]= sde;

      MulticastDiscoveryAgent mda= null;

      if(m_mcastQ != null)
      {
trace(1, "MulticastDiscoveryAgent created");
        mda= new MulticastDiscoveryAgent(sd, this, idx, timeout, numRetries);
      }
      else
      {
trace(1, "MulticastDiscoveryAgent NOT created");
      }

      UnicastDiscoveryAgent uda= null;
      if(m_unicastQ != null)
      {
trace(1, "UnicasttDiscoveryAgent created");
        uda= new UnicastDiscoveryAgent(sd, m_unicastStartPort, m_port, idx, m_log);
      }
      else
      {
trace(1, "UnicastDiscoveryAgent NOT created");
      }

      sc.addCompletionListener(new QCompletionListener(idx, mda, uda));

      if(m_mcastQ != null)
        m_mcastQ.addDiscoveryJob(mda);

      if(m_unicastQ != null)
        m_unicastQ.addDiscoveryJob(uda);
    }
    else
    {
      Exception e= 
        new Exception("Stack Dump");
      System.err.println("ServiceFinder.discoverFilteredServices: No channels available. Can't lookup service for "
        + sd.toString());
      e.printStackTrace();
      stackTrace(1, "ServiceFinder.discoverFilteredServices: No channels available. Can't lookup service for "
        + sd.toString() + "\nHere's the current stack:\n", e);
    }
  }

  private class QCompletionListener
    implements CompletionListener
  {
    private int m_idx;
    public QCompletionListener(int index, MulticastDiscoveryAgent mda, UnicastDiscoveryAgent uda)
    {
      m_idx= index;
      m_mda= mda;
      m_uda= uda;
    }

    private MulticastDiscoveryAgent m_mda= null;
    private UnicastDiscoveryAgent m_uda= null;
    public void complete()
    {
      if(m_uda != null)
      {
        m_uda.stopDiscovery();
      }
      if(m_mda != null)
      {
        m_mda.stopDiscovery();
      }
      m_channels[m_idx]= null;
    }
  }

  public void run()
  {
    Thread ct= Thread.currentThread();
    int tp= ct.getPriority();

    ct.setPriority(tp+1);
    if(m_port <= 0)
      return;

    byte[] buffer= new byte[10000];
    for( ; ; )
    {
      DatagramPacket dp= new DatagramPacket(buffer, buffer.length);

      try
      {
        m_ds.receive(dp);

        try
        {
          // The packet will give the required exceptions if there are
          // errors.
          QPacket qPkt= new QPacket(dp.getData(), dp.getAddress());
          if(m_pktQ.isCongested())
          {
            m_pktQ.deactivate();
            m_pktQ= new ReceivedPacketQueue();
          }
          m_pktQ.postPacket(qPkt);

          if(m_bVerbose)
          {
            trace(8, 
              "ServiceFinder::run Received response packet from=" 
              + qPkt.getSender().getHostAddress());
          }
        }
        catch(QPacketException qpe)
        {
          stackTrace(5,
            "ServiceFinder::run Bad Response packet: Sender=" +
              dp.getAddress().getHostAddress(), qpe);
        }
      }
      catch(IOException ioe)
      {
        stackTrace(5, "", ioe);
      }
      catch(Error err)
      {
        err.printStackTrace();
      }
    }
  }

  /**
    * Start the continuous discovery of specified services. 
    * @param sd ServiceDescriptor match for service being sought
    * @param listener ServiceChangeListener that will be called
    * @param retryFrequency time between resend discovery packets
    * @return the discovery id, or -1 if no channel is available
    */
  public int startContinuousDiscovery(ServiceDescriptor sd, 
    ServiceChangeListener listener, long retryFrequency)
  {
    int idx= findOpenChannel();
    if(idx >= 0)
    {
      PropertyDB db= m_config.getSubkeyDB("CONTINUOUS_SERVICE_DISCOVERY");
      ContinuousServiceDiscoveryEntry sde= 
        new ContinuousServiceDiscoveryEntry(sd, listener, idx, this,
        retryFrequency, db);

      m_channels[idx]= sde;

      // Register the entry as a multicast packet listener and start
      // its discovery.
      m_xceiver.addMulticastPacketListener(sde);
      sde.discover();
    }

    // -1 will be returned if no channel is free.
    return idx;
  }

  /**
    * Stop the continous discovery pointed to by the id parameter.
    * @param id the id returned from "startContinuousDiscovery".
    */
  public void stopContinuousDiscovery(int id)
  {
    if(id >= 0)
    {
      ContinuousServiceDiscoveryEntry csd= 
        (ContinuousServiceDiscoveryEntry) m_channels[id];
      m_xceiver.removeMulticastPacketListener(csd);
      csd.stop();
      m_channels[id]= null;
    }
  }

  public void sendPacket(int channelIndex, ServiceDescriptor sd)
  {
    m_xceiver.sendDiscoveryPacket(m_port, 
      channelIndex,
      sd);
  }

  public void sendPacket(int channelIndex, ServiceDescriptor sd, long maxBackoff)
  {
    m_xceiver.sendDiscoveryPacket(m_port, 
      channelIndex,
      sd, maxBackoff);
  }

  private DatagramSocket m_ds;
  private int m_port;

  private MulticastTransceiver m_xceiver;

  /**
    * The discovery entries, indexed by channel. A null entry is a free
    * channel.
    */
  private ServiceDiscoveryEntry[] m_channels;
  private int m_idx;

  private static int NUM_CHANNELS
    = Integer.getInteger("com.hp.jcore.q.ServiceFinder.NUM_CHANNELS", 100);

  private Tracer m_log;

  private DiscoveryAgentQueue m_mcastQ= null;
  private DiscoveryAgentQueue m_unicastQ= null;
  private int m_unicastStartPort;
  private ReceivedPacketQueue m_pktQ;
  private boolean m_bVerbose;
  private PropertyDB m_config;

  private void trace(int severity, String content)
  {
    if(m_log != null)
      m_log.trace(severity, content);
    else
      System.out.println("[ServiceFinder] " + content);
  }

  private void stackTrace(int severity, String msg, Exception e)
  {
    if(m_log != null)
    {
      m_log.stackTrace(severity, msg, e);
      e.printStackTrace();
    }
  }

  // Finds the next free channel, searching round-robin from the last one.
  private synchronized int findOpenChannel()
  {
    int startIdx= m_idx;
    boolean bFound= false;
    while(bFound == false)
    {
      if(m_channels[m_idx] == null)
        bFound= true;
      else
      {
        m_idx++;
        if(m_idx == m_channels.length)
          m_idx= 0;
        if(m_idx == startIdx)
          return -1; // no free space.
      }
    }
    startIdx= m_idx;
    m_idx++;
    if(m_idx == m_channels.length)
      m_idx= 0;
    return startIdx;
  }


  /**
    * This is a ServiceDiscoveryFilter that accepts every discovered service.
    */
  class AllServicesFilter
    implements ServiceDiscoveryFilter
  {
    public boolean serviceFound(ServiceDescriptor sd, Remote obj)
    {
      return true;
    }
  }

  /**
    * Queue of received packets. A thread takes the packets off the queue
    * and hands RESPONSE packets to the discovery entry of their channel.
    */
  private class ReceivedPacketQueue
    implements Runnable
  {
    private volatile ObjectQueue m_q;

    public ReceivedPacketQueue()
    {
      m_bActive= true;
      m_q= new ObjectQueue();
      Thread t= new Thread(this, "FinderPacketQueue");
      t.setDaemon(true);
      t.start();
    }

    public boolean isCongested()
    {
      return m_q.getSize() > 50;
    }

    public void deactivate()
    {
      trace(5, "ServiceFinder::ReceivedPacketQueue::deactivate Queue being deactivated with " + m_q.getSize() + " packets waiting");
      m_bActive= false;
      m_q.postObject(null);
    }

    public void postPacket(QPacket qPkt)
    {
      m_q.postObject(qPkt);
    }

    public void run()
    {
      boolean done= false;
      while(!done)
      {
        QPacket qPkt= (QPacket) m_q.waitForObject();
        if(qPkt == null)
        {
          if(!m_bActive)
            done= true;
          continue;
        }

        // The channel entry is null once the discovery has been completed,
        // so late responses are dropped, as are those of no channel here.
        if(qPkt.getPacketType() == QPacket.TYPE_RESPONSE)
        {
          ServiceDescriptor sd= qPkt.getServiceDescriptor();
          int idxChannel= qPkt.getChannelIndex();

          ServiceDiscoveryEntry sde= (idxChannel >= 0 && idxChannel < m_channels.length) ?
            m_channels[idxChannel] : null;
          if(sde != null)
            sde.acceptService(sd, qPkt);
        }
      }
    }

    private volatile boolean m_bActive= true;
  }
}
