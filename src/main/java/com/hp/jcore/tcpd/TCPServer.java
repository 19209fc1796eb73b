package com.hp.jcore.tcpd;

import com.hp.jcore.framework.LoginIF;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.util.PropertyDB;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;

public class TCPServer extends Thread {
  
   private PropertyDB config = null;
   private Map services = null;
  
  ServerSocket serverSocket;
  /* the default port that the TCP server will try to bind to */
  public static final int DEFAULT_PORT=42600;
  private volatile boolean shutdown=false;
  private TCPDiscoveryModule module = null;
  
  private TCPServer( int port ) {
     super("JCore TCPDiscoveryModule TCPServer");
     
     bindToPort(port);
  }
  
  public TCPServer( PropertyDB config, Map services, 
                    TCPDiscoveryModule tcpDiscoModule ) {
    this(config.getInteger(null, "Port", DEFAULT_PORT));
    this.config = config;
    this.services = services;
    this.module = tcpDiscoModule;
    // accept clients only once the fields their workers read are set
    if(serverSocket != null) {
      startServer();
    }
  }
  
  /**
   * This will bind to the port that you're specified in the constructor
   */
  private boolean bindToPort(int port) {
     try {
        serverSocket = new ServerSocket(port);
        return true;
     } catch(IOException ioe) {
        mprint("TCPServer: Could not bind to TCP port: "+port);
        mprint(
          "The TCP discovery server will be disabled, "+
          "but the client will still function."
        );
        return false;
     }
  }
  
  /**
   * This will start up the thread for this service
   */
  private void startServer() {
     start();
  }
  
  /**
   * Actually spawns of new process to handle the connection
   */
  @Override
  public void run() {
     while(!shutdown) {
        try {
           Socket s = serverSocket.accept();
           // spawn of a thread to handle this socket
           SocketWorker sw = new SocketWorker(s);
           Thread t = new Thread(  sw, 
                                   "JCore TCPDiscoveryModule TCPServer::SocketWorker "+
                                   "["+s.getInetAddress().getHostAddress()+":"+s.getPort()+"]"
           );
           t.start();
        } catch(IOException ioe) {
          System.err.println("TCPServer: acceept() call failed");
          ioe.printStackTrace();
          mtrace("TCPServer: accept() call failed", ioe);
        }
     }
  }
  
  /**
   * New class that will handle a particular client connection
   */
  private class SocketWorker implements Runnable {
     private Socket s;
     
     SocketWorker(Socket client) {
        s=client;
     }
     
     /**
      * List of available commands:
      *
      * - FindService (show the server properties of a registered service)
      * - ListServices (lists services that have been registered)
      * - GetServiceLogin (get a LoginIF for a specified service)
      * - WhoAmI (get info about who's connected.. you)
      * - Quit (end the telnet session)
      */
     public void run() {
       String command="";
  
       try {
         BufferedReader reader = new BufferedReader(
                           new InputStreamReader(
                             s.getInputStream()
                           )
         );
  
         PrintWriter writer = new PrintWriter(
                           new OutputStreamWriter(
                            s.getOutputStream()
                           )
          );
  
  
        writer.print(
          config.getString( null, "Banner", "JCore TCP Discovery Module" )
          +"\r\n"
        );
        writer.flush();
  
        // okay, keep looping 'till we get a command saying to end the connection
        boolean active=true;
        while(active && !shutdown) {
          
          String line=reader.readLine();
          // the client closed the connection
          if(line == null) {
            break;
          }
          command=line.toLowerCase();
          if(command.startsWith("quit")) {
            writer.print("Goodbye.\r\n");
            active=false;
          }
          else if(command.startsWith("findservice")) {
            // the next line holds the name of the service to look up
            String service=reader.readLine();
            // the client closed the connection
            if(service == null) {
              break;
            }
            
            byte[] loginBytes = getServiceFor(service);

            LoginIF login = getLoginIF(loginBytes);
            
            mprint("getServiceFor("+service+") returned: "+login);
            
            if(login != null) {
              writer.println(
                "Service found: \r\n"+
                toCRLF(login.getServerProperties().toString())
              );
            }
            else {
              writer.print(
                "Service not found: "+service+"\r\n"
              );
            }
          } else if(command.startsWith("listservices")) {
            // display the registered services over this connection
            synchronized(services) {
              Iterator it = services.keySet().iterator();
              ServiceDescriptor sd=null;
              int count=0;
              
              writer.println("Registered services:");
              while(it.hasNext()) {
                sd = (ServiceDescriptor) it.next();
                count++;
  
                // the serialized LoginIF stub of the service
                Object value = services.get(sd);
                writer.println(
                  "  ["+sd.getServiceName()+"] on "+
                  "host ["+sd.getServerHost()+"] "+
                  "value="+value
                );
              }

              // if none were found let's make sure to tell him
              if(count == 0) {
                writer.println("  <none>");
              }
              
              // display the status summary info
              String noun="service";
              if(count!=1) 
                noun="services";
              writer.println(
                " *** "+
                count+" "+
                noun+
                " registered."
              );
            }
          }
          else if(command.startsWith("whoami")) {
            writer.println("Remote connection: "+
                           s.getInetAddress().getHostAddress()+":"+
                           s.getPort()
            );
            writer.println(" Local connection: "+
                           s.getLocalAddress().getHostAddress()+":"+
                           s.getLocalPort()
            );      
          }
          else if(command.startsWith("getservicelogin")) {
            // the next line holds the name of the service to look up
            String service=reader.readLine();
            // the client closed the connection
            if(service == null) {
              break;
            }
            
            byte[] login = getServiceFor(service);
            
            /* if the service is okay, then we got here 
             */
            if(login != null) {
              writer.print("OK\n");
              writer.flush();
              DataOutputStream dos = new DataOutputStream(s.getOutputStream());
              // now, let's write the size of the LoginIF object and then
              // the actual stub
              dos.writeInt(login.length);
              dos.write(login);
              dos.flush();
            }
            else {
              writer.print("Service not found: "+service+"\r\n");
            }
          }
          else {
            writer.print("Bad command: "+command+"\r\n");
          }
          writer.flush();
        }
       } 
       catch(IOException ioe) {
        ioe.printStackTrace();
        mtrace("I/O error communicating with client", ioe);
       }
       finally {
        // close the socket since we're done with the connection
        try { s.close(); } catch(IOException ioe) {}
       }
     }
    
    /**
     * Change all \n to \r\n
     */
    private String toCRLF(String s) {
      StringBuffer tmp = new StringBuffer(s);
      

      for(int index=0; 
         (index = tmp.toString().indexOf('\n', index)) != -1;
         index+=2 ) 
      {
          tmp.insert(index, '\r');
      }
      
      return tmp.toString();
    }
    
    /**
     * Tries to find a LoginIF for a service by name
     *
     * @param service the name of the service
     *
     * @return a LoginIF stub or null if we couldn't find it
     */
    private byte[] getServiceFor(String service) {
      synchronized(services) {
        Iterator it = services.keySet().iterator();
        
        /* scan through and find the service of interest */
        while(it.hasNext()) {
          ServiceDescriptor sd = (ServiceDescriptor) it.next();
          if(sd.getServiceName().equals(service.trim())) {
            byte[] login = (byte[])services.get(sd);
            
            mprint(
              "Returning LoginIF for service: "+sd.getServiceName()+
              ", login="+login
            );
            
            return login;
          }
        }
        
        // we'll get here if we didn't find a valid login
        mprint( 
          "Could not find LoginIF for service: "+
          service.trim()
        );
        return null;
      }
    }
      
  }

  /**
   * Returns a LoginIF object for the specified byte array 
   *
   * @return a loginIF from the byte[]
   */
  private LoginIF getLoginIF(byte[] bytes) {
    if(bytes == null) {
      System.err.println("TCPDiscoveryModule: TCPServer: "+
                         "getLoginIF(bytes) received a null byte array!"
      );
      return null;
    }
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    try {
      ObjectInputStream ois = new ObjectInputStream(bais);
      LoginIF login = (LoginIF)ois.readObject();
      return login;
    } catch(IOException e) {
      System.err.println("Failed to convert byte[] to LoginIF!");
      e.printStackTrace();
      mtrace("Failed to convert byte[] to LoginIF!", e);
    } catch(ClassNotFoundException e) {
      System.err.println("Class not found converting byte[] to LoginIF!");
      e.printStackTrace();
      mtrace("Class not found converting byte[] to LoginIF!", e);
    }
    return null;
  } 


  /**
   * This will shutdown the TCP server
   */
  public void shutdown() {
     shutdown=true;
     try {
        serverSocket.close();
     } catch(Exception e) {}
  }
  
  private void mprint(String s) {   
    if(module != null) 
      module.mprint(s);
  }
  
  private void mtrace(String s, Throwable t) {
    if(module != null)
      module.mtrace(s, t);
  }
}
