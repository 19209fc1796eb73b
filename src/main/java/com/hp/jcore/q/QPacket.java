package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.logger.Tracer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.server.RemoteObject;

/**
  * QPacket models the Q-JCore packets that are sent and received.
  * Discovery packets are of type TYPE_DISCOVERY and carry a channelIndex,
  * a requesting port, and a ServiceDescriptor. After receiving the
  * discovery packet, listeners respond with a TYPE_RESPONSE packet which
  * carries a remote reference pointing the requesting service to the
  * discovered service. TYPE_ANNOUNCE packets announce that a service is
  * starting or terminating.
  *
  * The discovery packet carries the port on which the requesting
  * ServiceFinder is listening for TYPE_RESPONSE packets.
  */
public class QPacket
{
  public static void setLogger(Tracer log)
  {
    s_log= log;
  }

  /**
    * Create an instance of the QPacket from the data in value array. 
    * If it doesn't represent a Q-JCore packet, then an exception is thrown
    * with an explanatory message.
    *
    * The stub of a RESPONSE packet is not deserialized here; the raw data
    * is kept until <i>getServiceInterface</i> is called.
    *
    * @param value the byte array containing the serialized object
    * @param sender the address of the sender.
    * @exception QPacketException Object was malformed or wrong type
    */
  public QPacket(byte[] value, InetAddress sender)
    throws QPacketException
  {
    m_sender= sender;
    createFromArray(value, sender, false);
  }

  /**
    * Internal method for creating a QPacket from a byte array.
    * A value of false for <i>bMakeStub</i> will cause the m_si 
    * field to be null and the raw data will be retained until
    * <i>getServiceInterface</i> is called and the true stub is
    * fabricated.
    * @param value the byte array containing the serialized object
    * @param sender the address of the sender.
    * @param bMakeStub determines whether stub is fabricated at this time
    */
  private void createFromArray(byte[] value, InetAddress sender, 
      boolean bMakeStub)
    throws QPacketException
  {
    long unused= 0;
    try
    {
      ByteArrayInputStream bais= new ByteArrayInputStream(value);
      ObjectInputStream ois= new ObjectInputStream(bais);
      ois.setObjectInputFilter(s_filter);

      // The Q-JCORE requestId is used to test whether this message is a Q-JCORE
      // packet or not.
      String pktID= (String) ois.readObject();
      if(!pktID.equals(QPACKET_ID))
        throw new QPacketException("Not a QPacket", 1);

      m_version= ois.readInt();
      if(m_version > QPACKET_VER)
        throw new QPacketException("Wrong QPacket version", 2);

      m_type= ois.readInt();
      switch(m_type)
      {
        case TYPE_DISCOVERY:
          if(m_version > QPACKET_VER_OLDDISCO) 
          {
            m_maxBackoff= ois.readLong();
            unused= ois.readLong();
          }
          else 
            m_maxBackoff= 0;

          m_port= ois.readInt();
          m_channelIndex= ois.readInt();
          m_sd= (ServiceDescriptor) ois.readObject();
          break;

        case TYPE_RESPONSE:
          m_channelIndex= ois.readInt();
          m_sd= (ServiceDescriptor) ois.readObject();

          if(bMakeStub)
            m_si= (Remote) ois.readObject();
          else
          {
            int n= value.length;
            m_Buff= new byte[n];
            for(int idxB=0; idxB<n; idxB++)
              m_Buff[idxB]= value[idxB];
            m_si= null;
          }
         break;

        case TYPE_ANNOUNCE:
          m_channelIndex= ois.readInt();
          m_sd= (ServiceDescriptor) ois.readObject();
          m_si= null;
          break;

        default:
          throw new QPacketException("Unknown Packet type:" + m_type, 3);
      }
    }
    catch(ClassNotFoundException cnfe)
    {
      stackTrace(5, "QPacket exception: " + cnfe +
        "\n\tSender=" + m_sender.getHostAddress(), cnfe);
      throw new QPacketException("ClassNotFound QPacketException", 4);
    }
    catch(QPacketException qpe)
    {
      throw qpe;
    }
    catch(IOException ioe)
    {
      stackTrace(5, "QPacket exception: " + ioe +
        "\n\tSender=" + m_sender.getHostAddress(), ioe);
      throw new QPacketException("Bad format exception", 5);
    }
    catch(Exception e)
    {
      stackTrace(5, "QPacket exception: " + e +
        "\n\tSender=" + m_sender.getHostAddress(), e);
      throw new QPacketException("Bad format exception", 5);
    }
  }

  /**
    * Create a QPacket of DISCOVERY type in the old packet version,
    * which carries no max backoff.
    * The Discovery packet is sent to all multicast listeners.
    * The recipient sends the response message to the requesting port
    * at the address found in the UDP packet.
    *
    * @param requestingPort request Port. Response is sent to this port
    * @param channelIndex the index in the channel table for this discovery
    * @param sd what it is you want.
    */
  public QPacket(int requestingPort, int channelIndex, ServiceDescriptor sd)
  {
    m_version= QPACKET_VER_OLDDISCO;
    m_maxBackoff= 0;
    m_type= TYPE_DISCOVERY;
    m_port= requestingPort;
    m_channelIndex= channelIndex;
    m_sd= sd;
    m_sender= null;
  }

  /**
    * Create a QPacket of DISCOVERY type carrying a max backoff.
    * The Discovery packet is sent to all multicast listeners.
    * The recipient sends the response message to the requesting port
    * at the address found in the UDP packet.
    *
    * @param requestingPort request Port. Response is sent to this port
    * @param channelIndex the index in the channel table for this discovery
    * @param sd what it is you want.
    * @param timeout the max backoff
    */
  public QPacket(int requestingPort, int channelIndex, ServiceDescriptor sd,
    long timeout)
  {
    m_version= QPACKET_VER_DISCOVERY;
    m_maxBackoff= timeout;
    m_type= TYPE_DISCOVERY;
    m_port= requestingPort;
    m_channelIndex= channelIndex;
    m_sd= sd;
    m_sender= null;
  }

  /**
    * Create a QPacket that is in response to a DISCOVERY packet.
    * It carries the channel index of the discovery it answers, the
    * ServiceDescriptor and a Remote interface, which is converted to
    * a stub when the packet is serialized. It is normally sent to the 
    * requesting ServiceFinder.
    * @param channelIndex the channel index in the requester's channel table.
    * @param sd ServiceDescriptor
    * @param rObj Remote interface to be converted to stub
    */
  public QPacket(int channelIndex, ServiceDescriptor sd, Remote rObj)
  {
    m_version= QPACKET_VER_RESPONSE;
    m_type= TYPE_RESPONSE;
    m_channelIndex= channelIndex;
    m_sd= sd;
    m_si= rObj;
    m_sender= null;
  }

  /**
    * Create an ANNOUNCE packet. It announces that a service has started
    * (REASON_START) or is terminating (REASON_TERMINATE); the reason is
    * carried in the channel index field.
    * @param bNewService true if the service is starting, false if it is terminating
    * @param sd the service being announced.
    */
  public QPacket(boolean bNewService, ServiceDescriptor sd)
  {
    m_version= QPACKET_VER_ANNOUNCE;
    m_type= TYPE_ANNOUNCE;
    if(bNewService)
      m_channelIndex= REASON_START;
    else
      m_channelIndex= REASON_TERMINATE;
    m_sd= sd;
    m_si= null;
    m_sender= null;
  }

  /**
    * Return the byte array after converting the object into the
    * serial stream of bytes.
    * @return byte array representing the packet, or null on error
    */
  public byte[] getBytes()
  {
    byte[] value= null;
    try
    {

      ByteArrayOutputStream baos= new ByteArrayOutputStream();
      ObjectOutputStream oos= new ObjectOutputStream(baos);

      // The Q-JCORE requestId is used to test whether this message is a Q-JCORE
      // packet or not.
      oos.writeObject(QPACKET_ID);

      oos.writeInt(m_version);
      oos.writeInt(m_type);
      switch(m_type)
      {
        case TYPE_DISCOVERY:
          if(m_version > QPACKET_VER_OLDDISCO)
          {
            oos.writeLong(m_maxBackoff);
            oos.writeLong(0);
          }
          oos.writeInt(m_port);
          oos.writeInt(m_channelIndex);
          oos.writeObject(m_sd);
          break;

        case TYPE_RESPONSE:
          oos.writeInt(m_channelIndex);
          oos.writeObject(m_sd);
          if(m_si != null)
            oos.writeObject(createRemoteStub(m_si));
          break;

        case TYPE_ANNOUNCE:
          oos.writeInt(m_channelIndex);
          oos.writeObject(m_sd);
          break;
      }

      value= baos.toByteArray();
      oos.close();
    }
    catch(IOException ioe1)
    {
      stackTrace(5, "IOException creating and using ByteOutputStream", ioe1);
    }

    return value;
  }

  /**
    * Get the request Port.
    * @return requesting Port
    */
  public int getRequestingPort()
  {
    return m_port;
  }

  /**
    * Get the ServiceDescriptor.
    * @return ServiceDescriptor
    */
  public ServiceDescriptor getServiceDescriptor()
  {
    return m_sd;
  }

  /**
    * Get the ServiceInterface
    * @return ServiceInterface
    */
  public Remote getServiceInterface()
  {
    if(m_si == null)
    {
      if(m_Buff != null)
      {
        // The stub is deserialized from the retained raw data on the
        // StubCreator thread, which serves one request at a time.
        boolean bOK;
        synchronized(StubCreator.class)
        {
          bOK= s_stubCreator.createStub(this);
        }
        if(!bOK)
        {
          m_si= null;
        }
        m_Buff= null;
      }
    }
    return m_si;
  }

  /**
    * Get the packet version.
    * @return packet version
    */
  public int getPacketVersion()
  {
    return m_version;
  }

  /**
    * Get the packet type.
    * @return packet type
    */
  public int getPacketType()
  {
    return m_type;
  }

  /**
    * Get the channel index.
    * @return channel index
    */
  public int getChannelIndex()
  {
    return m_channelIndex;
  }

  /**
    * Get the max backoff.
    * @return max backoff
    */
  public long getMaxBackoff()
  {
    return m_maxBackoff;
  }

  /**
    * Returns the address of the sender.
    * @return InetAddress sender
    */
  public InetAddress getSender()
  {
    return m_sender;
  }

  public String toString()
  {
    String s="Q-JCore Version=" + m_version + " Type=" + m_type;
    switch(m_type)
    {
      case TYPE_DISCOVERY:
        return s +
          " Port=" + m_port +
          " Channel index=" + m_channelIndex +
          " " + m_sd.toString();

      case TYPE_RESPONSE:
        return s +
          " Channel index=" + m_channelIndex +
          " " + m_sd +
          " +Remote object.";

      case TYPE_ANNOUNCE:
        return s + " " + m_sd + " +Remote object.";
    }
    return s;
  }

  private static void trace(int severity, String content)
  {
    if(s_log != null)
      s_log.trace(severity, content);
  }

  private static void stackTrace(int severity, String msg, Exception e)
  {
    if(s_log != null)
      s_log.stackTrace(severity, msg, e);
  }

  /**
    * This is the packet version
    */
  private int m_version= -1;

  /**
    * This is the packet type
    */
  private int m_type= -1;

  /**
    * This is the port that responses are expected on.
    * Only DISCOVERY packets use this.
    */
  private int m_port= -1;

  /**
    * This is the index into the recipient channel table so that it can
    * match up the request with the proper channel on the sender side.
    * ANNOUNCE packets carry the announce reason here.
    */
  private int m_channelIndex= 0;

  /**
    * This is the maximum backoff of the discovery.
    * It is only used by Discovery packets.
    */
  private long m_maxBackoff= 0;

  /**
    * This is the source IP address of the sender.
    */
  private InetAddress m_sender= null;

  /**
    * This is the descriptor of the service. All packet types carry it.
    */
  private volatile ServiceDescriptor m_sd= null;

  /**
    * This is the object that will be used by the consumer.
    * Only RESPONSE packets use it.
    */
  private volatile Remote m_si= null;

  /**
    * These are the raw packet bytes from which the m_si stub is created.
    * It will be null if there is no stub left to create.
    */
  private volatile byte[] m_Buff= null;

  /**
    * This is the class that is responsible for creating all stubs.
    * A new instance replaces it if a stub creation does not finish in time.
    */
  private static volatile StubCreator s_stubCreator= new StubCreator();

  /**
    * Standard log interface
    */
  private static Tracer s_log= null;

  /**
    * The classes a packet may carry: its descriptor and the stub of a
    * remote interface. Any other class is rejected.
    */
  private static final ObjectInputFilter s_filter= ObjectInputFilter.Config.createFilter(
    "maxdepth=10;com.hp.jcore.framework.ServiceDescriptor;com.hp.jcore.util.ProfileDictionary;" +
    "java.util.Hashtable;java.util.Map$Entry;com.hp.jcore.framework.LoginIF;java.rmi.Remote;" +
    "java.lang.reflect.Proxy;jdk.proxy*;java.rmi.server.RemoteObjectInvocationHandler;" +
    "java.rmi.server.RemoteObject;!*");

  /** common packet id field */
  private static final String QPACKET_ID= "Q-JCore";

  /** Packet version field */
  private static final int QPACKET_VER=               12;
  private static final int QPACKET_VER_DISCOVERY= QPACKET_VER;
  private static final int QPACKET_VER_OLDDISCO= 10;
  private static final int QPACKET_VER_RESPONSE=      10;
  private static final int QPACKET_VER_ANNOUNCE= QPACKET_VER;

  /**
    * This is the packet type corresponding to a DISCOVERY packet.
    * A DISCOVERY packet represents a request on the network requesting
    * that the member servers send information about their service descriptor.
    */
  public static final int TYPE_DISCOVERY= 0x1;

  /**
    * This type of packet is a RESPONSE to the DISCOVERY packet.
    * It contains the stub information that represents the
    * 'ServiceInterface' remote reference.
    */
  public static final int TYPE_RESPONSE=  0x2;


  /**
    * This type of packet is used when a service wishes to indicate that it
    * is available and receptive to interested listeners.
    * Additionally, it is used if the service wishes to announce that it is
    * no longer available.
    */
  public static final int TYPE_ANNOUNCE=  0x3;

  /** A new service is available.  Used with TYPE_ANNOUNCE */
  public static final int REASON_START= 0x1;
  /** A service is indicating shutdown phase. Used with TYPE_ANNOUNCE */
  public static final int REASON_TERMINATE=   0x2;


  static class StubCreator implements Runnable
  {
    public StubCreator()
    {
      m_bDestroyed= false;
      m_result= 0;
      m_pkt= null;
      m_bStarted= false;
      m_thread= new Thread(this, "StubCreator");
      m_thread.setDaemon(true);
      m_thread.start();
    }

    public boolean createStub(QPacket qPkt)
    {
      int tries= 0;
      while(!m_bStarted)
      {
        try
        {
          Thread.sleep(100);
        }
        catch(InterruptedException ie1)
        {
        }
        if(++tries == 100)
          return false;
      }
      synchronized(this)
      {
        m_result= -1;
        m_pkt= qPkt;
        notify();
        try
        {
          this.wait(10000);
        }
        catch(InterruptedException ie)
        {
          return false;
        }

        if(m_result == 0)
          return true;

        m_bDestroyed= true;
        s_stubCreator= new StubCreator();
      }
      return false;
    }

    public void run()
    {
      QPacket pkt= null;
      synchronized(this)
      {
        try
        {
          m_bStarted= true;
          this.wait();
          pkt= m_pkt;
        }
        catch(InterruptedException ie)
        {
          ie.printStackTrace();
          return;
        }
      }
      while(!m_bDestroyed)
      {
        if(pkt != null)
        {
          try
          {
            pkt.createFromArray(pkt.m_Buff, pkt.m_sender, true);
          }
          catch(QPacketException qpe)
          {
            stackTrace(5, "QPacket::StubCreator::run", qpe);
          }
        }
        synchronized(this)
        {
          m_result= 0;
          notify();
          if(!m_bDestroyed)
          try
          {
            this.wait();
            pkt= m_pkt;
          }
          catch(InterruptedException ie1)
          {
            stackTrace(5, "", ie1);
            return;
          }
        }
      }
    }

    private QPacket m_pkt= null;
    private int m_result= 0;
    private Thread m_thread;
    private volatile boolean m_bDestroyed= false;
    private volatile boolean m_bStarted= false;
  }

  private Remote createRemoteStub(Remote obj)
  {
    try
    {
      return RemoteObject.toStub(obj);
    }
    catch(NoSuchObjectException nsoe)
    {
      System.out.println( "Unable to create stub: Exception=" + nsoe.toString());
      return null;
    }
  }
}
