package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceChangeListener;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.util.MultiTimer;
import com.hp.jcore.util.ObjectQueue;
import com.hp.jcore.util.PropertyDB;
import com.hp.jcore.util.TimerListener;

import java.net.InetAddress;
import java.util.EventObject;
import java.util.Vector;

/**
* ContinuousServiceDiscoveryEntry handles a single request for
* discovery of a single service.
* It repeatedly sends clusters of discovery packets: first at a short
* interval (the multicast interval divided by the first frequency divisor),
* then, after a number of clusters, at the full multicast interval.
* Found and vanished services are queued and delivered to the listener
* on a separate daemon thread.
*/
public class ContinuousServiceDiscoveryEntry
  implements ServiceDiscoveryEntry, MCastPacketListener, Runnable  {

  public ContinuousServiceDiscoveryEntry(
    ServiceDescriptor sd,
    ServiceChangeListener listener,
    int channelIndex,
    MulticastDiscoveryPacketSender dps,
    long multicastInterval, PropertyDB config) {
      // Keys the config lacks take the defaults passed below: 2 packets per cluster, 500 ms
      // between packets, divisor 3.
      if (config == null) config = new PropertyDB("CONTINUOUS_SERVICE_DISCOVERY");
      m_packetsPerCluster = config.getInteger(null, NAME_PACKETS_PER_SEND_CLUSTER, 2);
      m_delayBetweenClusterPackets = config.getLong(null, NAME_DELAY_BETWEEN_CLUSTER_PACKETS, 500);
      m_firstFrequencyDivisor = config.getInteger(null, NAME_FIRST_FREQUENCY_DIVISOR, 3);
    m_sd               = sd;
    m_listener         = listener;
    m_channelIndex     = channelIndex;
    m_dps              = dps;
    m_interval         = multicastInterval;
    // With a 30000 ms interval and divisor 3, the timer fires every 10000 ms four times, then
    // every 30000 ms. A divisor of 0 throws ArithmeticException.
    m_initCount = m_firstFrequencyDivisor + 1;
    m_initInterval = m_interval/m_firstFrequencyDivisor;
    // The backoff on every packet is the initial interval capped at 5000 ms, so 10000 gives 5000.
    m_maxBackoff = m_initInterval;
    if (m_maxBackoff > 5000) m_maxBackoff = 5000;
    m_timer        = null;
    m_objQ             = new ObjectQueue();
    // From construction on, a daemon thread drains m_objQ, even if discover() is never called.
    createQueueThread();
  }

  /**
   * This always returns null, and results reach the listener asynchronously. The timer starts
   * before the startup burst, and this call blocks for one packet delay.
   */
  public Vector discover() {
    m_timer = new MultiTimer(m_initInterval, new CSDEntryListener(),
      "JCore.frameworkTimer");

    // a burst of two packets at startup
    m_dps.sendPacket(m_channelIndex, m_sd, m_maxBackoff);
    try {
      Thread.sleep(m_delayBetweenClusterPackets);
    } catch (InterruptedException ie) {
      // do nothing
    }
    m_dps.sendPacket(m_channelIndex, m_sd, m_maxBackoff);
    return null;
  }

  public void acceptService(ServiceDescriptor sd, QPacket qPkt)  {
    postServiceObject(new ServiceObject(sd, SERVICE_FOUND));
  }

  /**
   * This may be called before discover(). The null ends only the thread of the current queue.
   */
  public void stop() {
      MultiTimer timer;
      synchronized (this) {
        timer = m_timer;
        m_timer = null;
      }
      if (timer != null) timer.stop();
      // a null object ends the queue thread
      m_objQ.postObject(null);
  }

  public void packetReceived(QPacket qPkt, InetAddress addr) {
    // Only ANNOUNCE packets are handled. The reason REASON_START means found, and any other
    // reason means vanished.
    if(qPkt.getPacketType() != QPacket.TYPE_ANNOUNCE) {
      return;
    }
    ServiceDescriptor sd = qPkt.getServiceDescriptor();
    int typeID;
    if (qPkt.getChannelIndex() == QPacket.REASON_START) {
        typeID = SERVICE_FOUND;
    } else {
        typeID = SERVICE_VANISHED;
    }
    postServiceObject(new ServiceObject(sd, typeID));
  }

  public void run() {
    // Each thread keeps the queue it started with, so after m_objQ is replaced the old thread
    // still ends on its own null.
    ObjectQueue q = m_objQ; // just in case it gets changed.
    ServiceObject so;
    boolean done = false;
    while(!done) {
      so = (ServiceObject)q.waitForObject();
      if (so == null) {
        done = true;
        continue;
      }
      try {
        // Only descriptors containing the requested one are delivered. Listener exceptions are
        // caught so the thread keeps running.
        if (so.m_sd.contains(m_sd)) {
          if (so.m_id == SERVICE_FOUND) {
            m_listener.serviceAdded(so.m_sd, null);
          } else {
            m_listener.serviceRemoved(so.m_sd);
          }
        }
      } catch (Exception e) {
        System.out.println("ContinuousServiceDiscoveryEntry::run Exception during callback " +
                           "(recovered).\n" + e);
      }
    }
  }

  // queues cannot get too big: an overloaded queue and its thread are
  // replaced by a fresh one.
  protected synchronized void postServiceObject(ServiceObject so) {
    // Past 50 pending, the old queue gets a null after its items. Its thread still delivers them,
    // so two threads may call the listener at once.
    if(m_objQ.getSize() > 50) {
      m_objQ.postObject(null);
      m_objQ = new ObjectQueue();
      createQueueThread();
    }
    m_objQ.postObject(so);
  }

  // =================================================================
  // ivars
  // =================================================================
  private ServiceDescriptor m_sd;
  private ServiceChangeListener m_listener;
  private int m_channelIndex;
  private MulticastDiscoveryPacketSender m_dps;
  private long m_interval;
  private int m_initCount = 1;
  private long m_initInterval;
  private long m_maxBackoff;
  private volatile MultiTimer m_timer;
  private volatile ObjectQueue m_objQ;
  private int m_packetsPerCluster;
  private long m_delayBetweenClusterPackets;
  private int m_firstFrequencyDivisor;

  // name type IDs
  private static final int SERVICE_FOUND = 1;
  private static final int SERVICE_VANISHED = 2;

  public static final String NAME_CONTINUOUS_SERVICE_DISCOVERY = "CONTINUOUS_SERVICE_DISCOVERY";
  public static final String NAME_PACKETS_PER_SEND_CLUSTER = "PACKETS_PER_SEND_CLUSTER";
  public static final String NAME_DELAY_BETWEEN_CLUSTER_PACKETS = "DELAY_BETWEEN_CLUSTER_PACKETS";
  public static final String NAME_FIRST_FREQUENCY_DIVISOR = "FIRST_FREQUENCY_DIVISOR";

  private void createQueueThread() {
    Thread t = new Thread(this, "ContinuousDiscoveryEntry");
    t.setDaemon(true);
    t.start();
  }
  // =================================================================
  // inner classes
  // =================================================================
  class ServiceObject {
    public ServiceObject(ServiceDescriptor sd, int typeID) {
      m_sd = sd;
      m_id = typeID;
    }
    public ServiceDescriptor m_sd;
    public int m_id;
  }

  class CSDEntryListener implements TimerListener {
    public void timerFired(EventObject e) {
        // A cluster sends m_packetsPerCluster packets with a delay between them but none after the
        // last. With 1 or fewer, only the final packet is sent.
        for (int i = 0; i < (m_packetsPerCluster - 1); i++) {
          m_dps.sendPacket(m_channelIndex, m_sd, m_maxBackoff);
          try {
	    Thread.sleep(m_delayBetweenClusterPackets);
          } catch (InterruptedException ie) {
	    // do nothing
	  }
        }
      // this is the last packet of a cluster
      m_dps.sendPacket(m_channelIndex, m_sd, m_maxBackoff);
      if (m_initCount > 0)
      {
        m_initCount--;
        if (m_initCount == 0) {
          // The fast timer is replaced by one at the full interval, unless stop() came first.
          // m_initCount stays 0, so this switch happens once.
          synchronized (ContinuousServiceDiscoveryEntry.this) {
            if (m_timer != null) {
              m_timer.stop();
              m_timer = new MultiTimer(m_interval, this, "JCore.frameworkTimer");
            }
          }
        }
      }
    }
  }
}
