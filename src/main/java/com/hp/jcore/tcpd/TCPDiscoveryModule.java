package com.hp.jcore.tcpd;

import com.hp.jcore.framework.DiscoveryModuleIF;
import com.hp.jcore.framework.LoginIF;
import com.hp.jcore.framework.ServiceChangeListener;
import com.hp.jcore.framework.ServiceCollector;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.util.Monitor;
import com.hp.jcore.util.PropertyDB;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RemoteObject;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * TCP based service directory for JCore.
 * Can run a TCP/IP based server that lets clients resolve registered services
 * by service name.<p>
 *
 * If enabled in the module's configuration, this class will, when it is
 * initialized, start a TCP server running on a socket (42600 by default)
 * with a simple telnet-like interface for listing and finding services.
 * Services register themselves by calling <code>registerService()</code>
 * on this class.<p>
 *
 * When <code>discoverAllServices()</code> is called, this class will first try
 * the ports in its Well Known Services list on the service's host
 * (<code>WellKnownServices.<i>ServiceType</i>.Port</code>) and then the
 * default port.<p>
 *
 * If the service was found, the server returns the serialized remote stub of
 * the service's LoginIF, which is handed to the ServiceCollector.<p>
 *
 * <h2>Example module configuration</h2>
 * <code><pre>
 * ...DiscoveryModules.TCPDiscoveryModule.Client: <i>[ <b>true</b> | false ] (Enable client support)</i>
 *  &nbsp;&nbsp;&nbsp;&nbsp;.Server: <i>[ true | <b>false</b> ] (Enable server support)</i>
 *  &nbsp;&nbsp;&nbsp;&nbsp;.Port: <i>{port} (Server port)</i>
 *  &nbsp;&nbsp;&nbsp;&nbsp;.WellKnownServices.WebAppManagement.ServiceName: <i>{name}</i>
 *  &nbsp;&nbsp;&nbsp;&nbsp;.WellKnownServices.WebAppManagement.Port: <i>{port}</i>
 * </pre></code><p>
 */
public class TCPDiscoveryModule implements DiscoveryModuleIF {
  private volatile Map services;
  private TCPServer tcpServer=null;
  private PropertyDB config=null;
  private volatile boolean enableClient=true;
  private static final String NAME = "TCPDiscoveryModule";
  /* the largest serialized LoginIF stub a lookup accepts from a server */
  private static final int MAX_STUB_LENGTH = 1024*1024;
  
  /* for debugging/tracing information */
  private Monitor monitor = null;
  
  /**
   *       Returns the name of the module.
   *      Mainly for identification within the framework's logs.<p>
   *
   *       @return The name of this discovery module.
   */
  public String getName() {
   
    if(config != null) 
      return config.getString(null, "ModuleName", NAME);
    
    return NAME;
  }
  
  
  /*
   * Reads the module configuration, sets up the service storage and
   * starts the TCP server if it is enabled.
   */
  public void initialize( PropertyDB config, Monitor mon ) {

    // setup tracing/monitoring for this module
    setMonitor(mon);
    
    // see if we are to start the TCP Server process
    // and see if we enable our client functionality
    boolean server = config.getBoolean(null, "Server", false);
    enableClient = config.getBoolean(null, "Client", true);
    
    // the storage mechanism for the services
    services = Collections.synchronizedMap(new HashMap());

    if(server) {
      mprint(  "TCPDiscoveryModule::initialize "+
      "Starting TCP Discovery Server...");
      mprint("Starting TCP Discovery Server...");
      tcpServer = new TCPServer( config, services, this );
    }
    else {
      mprint(  "TCPDiscoveryModule::initialize "+
      "initializing TCP Discovery client...");
    } 
    
    this.config=config;
  }

   

  /**
   * This will shutdown the TCP Discovery module
   */
  public void shutdown() {
     // the server only exists if it was enabled in the configuration
     if(tcpServer != null) {
       tcpServer.shutdown();
     }
  }

  /**
   * This will pass in a monitor that will be used to trace and set status
   */
    public void setMonitor(Monitor monitor) {
        synchronized(this) {
          this.monitor = monitor;
        }
    }

  /**
   * This will look up the service on the host named by the descriptor over
   * TCP. The call is asynchronous; the lookup runs in its own thread.
   *
   * @param sc an interface for doing the actual adding of 
   *        services discovered
   * @param sd A ServiceDescriptor as a model for services to discover
   * @param numServices The maximum numbers of 'sd' to discover (not used)
   * @param timeout The maximum amount of time to spend discovering the services 
   *                in milliseconds (not used)
   * @param numRetries The number of retries in a lossy environment (not used)
   */
    public void discoverAllServices(final ServiceCollector sc, 
                                    final ServiceDescriptor sd,
                                    int numServices, long timeout, int numRetries) {
      mprint("TCPDiscoveryModule::discoverAllServices "+
                    "ClientEnabled="+enableClient);
      // if we've been told not to do client activity, return
      if(!enableClient) return;
      
      // otherwise, spawn of a process attempting to connect to the remote server
      Runnable attemptConnection = new Runnable() {
        public void run() {
          attemptConnection( sd, sc ); 
        }
      };
      Thread attemptConnectionThread = new Thread(attemptConnection, 
                                                  "TCPDiscoveryModule::discoverAllServices (client)");
      attemptConnectionThread.start();

    }


  private void attemptConnection( ServiceDescriptor sd, ServiceCollector sc ) {

    String hostname = sd.getServerHost();
    String serviceName = sd.getServiceName();
    
    // sanity checks
    if(serviceName==null ) return;
    if(hostname==null) return;

    Vector configSubkeys = config.getSubkeys("WellKnownServices");
    for(int i=0; i<configSubkeys.size(); i++) {
      String subkeyName = (String) configSubkeys.get(i);
      PropertyDB subkey = config.getSubkeyDB("WellKnownServices."+subkeyName);

      // entries without a service name are skipped
      String testServiceName = subkey.getString(null, "ServiceName");
      
      // if we don't have one, then move on to the next entry in the config
      if(testServiceName == null) continue;

      int port = subkey.getInteger(null, "Port", TCPServer.DEFAULT_PORT);
      // see if the port is valid
      if(port <= 0 || port >= 65536) {
        throw new IllegalArgumentException(
          "Invalid port in discovery module configuration!"
        );
      }

      // attempt to instantiate the LoginIF object of the TCP server
      LoginIF login = loginTCP( hostname, serviceName, port );        
      
      // finally, let's see if we got a valid login
      if(login != null) {
        mprint(  "TCPDiscoveryModule::attemptConnection "+
                        "found matching service ("+serviceName+") on "+
                        hostname+":"+port
        );
        sc.add(sd, login);
        return;
      }
    }

    // If we got here, then none of the well known ports had the service,
    // so let's try the default TCP port
    // 
    // attempt to instantiate the LoginIF object of the TCP server
    LoginIF login = loginTCP( hostname, serviceName, TCPServer.DEFAULT_PORT );        
    
    // finally, let's see if we got a valid login
    if(login != null) {
      mprint(  "TCPDiscoveryModule::attemptConnection "+
                      "found matching service ("+serviceName+") on "+
                      hostname+":"+TCPServer.DEFAULT_PORT
      );
      sc.add(sd, login);
    }
    else {
      mprint(  "TCPDiscoveryModule::attemptConnection "+
                      "no matching service ("+serviceName+") found on "+
                      hostname+":"+TCPServer.DEFAULT_PORT
      );
    }
 
  } 

  private LoginIF loginTCP(String hostname, String serviceName, int port) {

    // attempt to instantiate the LoginIF object of the TCP server
    // in a try/catch block to make sure we're ok if the service cannot be reached
    Socket socket = null;
    try {
      socket = new Socket( hostname, port );
      DataInputStream dis = new DataInputStream(
                                              socket.getInputStream()
      );
      BufferedOutputStream bos = new BufferedOutputStream(
                                              socket.getOutputStream()
      );

      // wait for the beginning of the response from the server
      StringBuffer buff = new StringBuffer(80);
      
      byte b;
      while ( (b=dis.readByte()) != 10 /* LF */) {
        buff.append((char)b);
      }      
      
      mprint( new String(buff) );

      // now let's send the GetServiceLogin command
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(bos));
      pw.print( "GetServiceLogin\n" );
      pw.print( serviceName+"\n" );
      pw.flush();

      /// try to read 3 characters: O K LF
      byte[] input = new byte[3];
      byte[] expected = new byte[] {79,75,10};
      dis.readFully( input );
      boolean validService = Arrays.equals( input, expected );

      if( validService ) {
        mprint("Service: "+serviceName+" found! Getting stub.");
      }
      else {
        mprint("Service: "+serviceName+" Not found! Closing connection.");
        pw.print( "Quit\n" );
        pw.flush();
        socket.close();
        return null;
      }

      /// now, since we know the service is valid, let's try to read in the size 
      /// of the stub object
      int length = dis.readInt();
      if(length < 0 || length > MAX_STUB_LENGTH) {
        throw new IOException("Invalid stub length from TCP server: "+length);
      }

      /// now, read in the stub for the LoginIF for the desired service
      byte[] loginBytes = new byte[length];
      dis.readFully(loginBytes);
      
      pw.print( "Quit\n" );
      pw.flush();
      pw.close();

      ByteArrayInputStream bais = new ByteArrayInputStream(loginBytes);
      ObjectInputStream ois = new ObjectInputStream(bais) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {
          Class<?> cl = super.resolveClass(desc);
          if (isStubClass(cl)) {
            return cl;
          }
          throw new InvalidClassException(desc.getName(),
                                          "not a remote stub class");
        }
      };
      return (LoginIF)ois.readObject();
    } catch(IOException e) {
      mtrace("I/O error communicating with TCP server at "+hostname, e);
    } catch(ClassNotFoundException e) {
      e.printStackTrace();
      mtrace("Could not instantiate LoginIF object", e);
    } finally {
      try { if(socket != null) socket.close(); } catch(IOException e) {}
    }

    //if we get here, then we probably failed to connect to the host
    return null;
  }

  /*
   * Classes that make up a serialized remote stub: the stub or its
   * invocation handler, the proxy base class and client socket factories.
   */
  private static boolean isStubClass(Class<?> cl) {
    return Remote.class.isAssignableFrom(cl)
        || RMIClientSocketFactory.class.isAssignableFrom(cl)
        || cl == Proxy.class;
  }

    
  /**
   * Registers a new service.<p>
   * The remote stub of the service is serialized and stored so that the
   * TCP server can hand it out to clients.
   *
   * @param sd the ServiceDescriptor describing the service to register
   * @param service the object implementing the service
   *
   * @return true if the service was registered successfully, false if not
   */
    public boolean registerService(ServiceDescriptor sd, Object service) {
      synchronized(services) {
        
        if(service == null) {
          throw new IllegalArgumentException(
            "TCPDiscoveryModule: "+
            "service may not be null."
          );
        }
        
        if( !(service instanceof com.hp.jcore.framework.LoginIF)) {
          throw new IllegalArgumentException(
            "TCPDiscoveryModule: "+
            "service must implement LoginIF."
          );
        }
        
        // we should have already initialized
        if( services != null) {
          try { 
            // check and see if it exists, we'll overwrite it, but let the
            // admin know about this
            if(services.containsKey(sd)) {
              mprint(
                "TCPDiscoveryModule::registerService(): "+
                "Service ["+sd.getServiceName()+"] already exists! "+
                "Replacing old service."
              );
            }
  
            // save off the stub to byte[]
            Remote stub = RemoteObject.toStub((LoginIF)service);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(stub);
            byte[] loginBytes = baos.toByteArray();
            
            // add it in
            Object result = services.put(sd, loginBytes);
            
            // let's look for a previous value, then warn if we've replaced it
            if(result == null) {
              mprint("TCPDiscoveryModule: Registered service: "+
                     sd.getServiceName());
            }
            else {
              mprint("TCPDiscoveryModule: "+
                     "Warning: Overwrote previously registered service:"+
                     sd.getServiceName());
            }   
    
            
            return true;
            
          } catch (NoSuchObjectException e) {
            System.err.println(
              "TCPDiscoveryModule::registerService():"+
              "Failed to convert LoginIF to remote stub! Service=["+service+"]"
            );
            e.printStackTrace();
            mtrace("Failed to convert LoginIF to remote stub for service: "+service, e);
            throw new IllegalArgumentException(
              "Error converting object to remote stub for: "+service
            );
          } catch(IOException e) {
            System.err.println("Failed to convert remote stub to byte[]!");
            e.printStackTrace();
            mtrace("Failed to convert remote stub to byte[] for service: "+service, e);
            return false;
          }
  
          
        }
        else {
            throw new IllegalStateException(
              "TCPDiscoveryModule: accessed before initialized."
            );
        }  
      }
    }

    /**
     * Deregisters/unpublishes an existing service.<p>
     *
     * The stored stub is removed so the TCP server no longer hands it out.
     *
     * @param sd the ServiceDescriptor describing the service to deregister
     * @param service the object implementing the service
     *
     * @return true if the service was deregistered, false if it was not registered
     */
    public boolean deregisterService(ServiceDescriptor sd, Object service) {
        synchronized(services) {
            if(sd == null) {
                throw new IllegalArgumentException(
                    "TCPDiscoveryModule: "+
                    "ServiceDescriptor may not be null."
                );
            }

            // we should have already initialized
	    if( services != null )
	      if( services.remove(sd) != null) {
		mprint("TCPDiscoveryModule: unregistered service: "+sd.getServiceName());
		return true;
	      }
	      else { 
		mprint( "TCPDiscoveryModule::unregisterService(): "+
                        "Tried to deregister a service that did not exist: "+
                        sd.getServiceName()
		);
		return false;
	      }
	    else {
	      throw new IllegalStateException(
					      "TCPDiscoveryModule accessed before initialized."
					      );
	    }
        }
    }
    
    public boolean supportsServiceChangeListeners() { return false; }
    
    public void addServiceChangeListener(ServiceDescriptor sd, 
                                         ServiceChangeListener listener,
                                         long frequency) {

    }

    public void removeServiceChangeListener(ServiceDescriptor sd, 
                                            ServiceChangeListener listener) {

    }

    
    @Override
    public String toString() {
      return getName();
    }

      
    synchronized void mprint(String s) {
      if(monitor!=null) {
        monitor.trace(s);
      }
    }
    
    synchronized void mtrace(String msg, Throwable t) {
      if(monitor!=null) {
        monitor.stackTrace(msg, t);
      }
    }


}
