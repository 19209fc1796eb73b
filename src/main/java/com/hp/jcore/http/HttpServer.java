/*
 * Runs an HTTP request server on one listening socket. The constructor reads port, backlog, read
 * timeout and bind-retry settings from Properties, binds the socket with retries and starts a
 * daemon accept thread. Each accepted connection goes to a Worker on its own daemon thread. The
 * Worker reads the method token, the request target and the header lines, plus a body sized by
 * Content-Length for POST. It then calls a GETHandler or POSTHandler looked up by path in maps
 * guarded by this object's lock, and writes nothing to the client itself. If the listening socket
 * fails, the accept loop rebuilds it until shutdown() sets the stop flag.
 */
package com.hp.jcore.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Properties;

/**
 * The instance is the Runnable given to m_thread, and its monitor guards both handler maps and
 * socket re-creation.
 */
public class HttpServer
   implements Runnable
{

/**
 * Parameter port   which port to bind this server.
 * Parameter backlog which is the maximum length of the queue for the server socket
 * Parameter soTimeout which is the read timeout of client sockets.
 * Parameter tcpNoDelay communication protocol.
 * @param props Server Properties
 * @throws NumberFormatException if a numeric property is invalid.
 * @throws IOException IO Exception.
 */
   public HttpServer (Properties props)
            throws NumberFormatException, IOException
   {
      super ();
      if (props == null) {
    	 throw new NullPointerException("Properties cannot be null.");
        
      }
      // Each setting falls back to its default when absent. A present value that does not parse
      // makes the constructor throw NumberFormatException before any socket exists; for example
      // soTimeout=5s fails in Integer.parseInt.
      String port = props.getProperty ("port", "2715");
      m_port=Integer.parseInt(port);
      String backlog = props.getProperty ("backlog", "50");
      m_backlog=Integer.parseInt(backlog);
      String soTimeout = props.getProperty ("soTimeout", "5000");
      m_soTimeout=Integer.parseInt(soTimeout);
      String tcpNoDelay = props.getProperty ("tcpNoDelay", "false");
      m_tcpNoDelay=Boolean.valueOf(tcpNoDelay).booleanValue();
      String socketCreationDelay = props.getProperty ("socketCreationDelay", "10000");
      m_socketCreationDelay=Long.parseLong(socketCreationDelay);
      String socketCreationRetries = props.getProperty ("socketCreationRetries", "6");
      m_socketCreationRetries= Integer.parseInt(socketCreationRetries);

      m_postHandlers = new HashMap ();
      m_getHandlers = new HashMap ();

      try {
         // With the defaults this makes up to seven bind attempts with 10000 ms sleeps between
         // them. A busy port can hold the constructor for about a minute before the IOException is
         // rethrown and no thread is started.
         createNewServerSocket (m_socketCreationDelay, m_socketCreationRetries);
      } catch (IOException e) {
         System.err.println("[HttpServer] Failed to create server socket. Aborting constructor.");
         throw (e);
      }
      // The accept thread starts only after a socket is bound, so run() never meets a null
      // m_server on its first accept.
      m_thread = new Thread (this);
      m_thread.setName ("HttpServer-Server#" + m_serverNum++);
      m_thread.setDaemon (true);
      m_thread.start ();

   }


   public void shutdown ()
   {
      // The flag is set before the close, so the SocketException from the blocked accept() is read
      // in run() as a requested stop and not as a socket failure.
      m_shutdown = true;
      try { if (m_server != null) m_server.close (); } catch (IOException e) {}
   }


   public void run ()
   {
      while (!m_shutdown) {
         try {
            // Each connection gets the read timeout. A silent client makes the worker's reads fail
            // with a SocketTimeoutException, an IOException, after m_soTimeout milliseconds (5000
            // by default).
            Socket socket = m_server.accept ();
            socket.setSoTimeout (m_soTimeout);
            // The Worker starts its own thread in its constructor, so no reference is kept here.
            new Worker (socket);
         } catch (SocketException se) {
            if (m_shutdown) break;
            System.err.println ("[HttpServer] run(): server socket failed, attempting to create a new one.");
            se.printStackTrace ();
            try {
               // Passing -1 retries without limit and returns only once a socket is bound or
               // shutdown() has set the flag. In the second case m_server stays null and the loop
               // condition ends the thread.
               createNewServerSocket (m_socketCreationDelay, -1);
            } catch (IOException e) {
               System.err.println ("[HttpServer] run(): unable to create server socket. Aborting server thread.");
               e.printStackTrace ();
               break;
            }
            System.err.println ("[HttpServer] run(): server socket successfully re-created.");
         } catch (Throwable t) {
            // ThreadDeath is rethrown so Thread.stop can still end this thread; every other error
            // is printed and the loop returns to accept().
            if (t instanceof ThreadDeath) {
               throw ((ThreadDeath) t);
            } else {
               t.printStackTrace ();
            }
         }
      }
      try {
         if (m_server != null) {
            m_server.close ();
         }
      } catch (IOException ioe) {
         // ignore stmt
      }

   }


   public synchronized String toString ()
   {
      String rtn = "HttpServer:" + 
            "\n\tServerSocket=" + m_server + 
            "\n\tThread=" + m_thread + 
            "\n\tshutdown=" + m_shutdown + 
            "\n\tworkerCount=" + m_workerCount + 
            "\n\tport=" + m_port + 
            "\n\tbacklog=" + m_backlog + 
            "\n\tsoTimeout=" + m_soTimeout + 
            "\n\ttcpNoDelay=" + m_tcpNoDelay + 
            "\n\tpostHandlers=" + m_postHandlers + 
            "\n\tgetHandlers=" + m_getHandlers + 
            "\n\tserverNum=" + m_serverNum + 
            "\n\tAVG_LINE_LENGTH=" + AVG_LINE_LENGTH;

      return rtn;
   }


   /**
    * A URI maps to at most one handler, and the first registration wins: a second add for the same
    * key returns false and keeps the existing handler. Keys are matched against the request path
    * with its leading slash and query removed, so POST /status?id=3 is served by a handler
    * registered under status.
    */
   public synchronized boolean addPOSTHandler (String uri, POSTHandler handler)
            throws NullPointerException
   {
      if (uri == null) {
         throw new NullPointerException ("null uri");
      }
      if (handler == null) {
         throw new NullPointerException ("null handler");
      }
      if (m_postHandlers.containsKey (uri)) return false;
      m_postHandlers.put (uri, handler);

      return true;
   }


   /**
    * The same rules apply as for POST. A handler registered under "*" also serves any GET path
    * that has no handler of its own.
    */
   public synchronized boolean addGETHandler (String uri, GETHandler handler)
            throws NullPointerException
   {
      if (uri == null) {
         throw new NullPointerException ("null uri");
      }
      if (handler == null) {
         throw new NullPointerException ("null handler");
      }
      if (m_getHandlers.containsKey (uri)) return false;
      m_getHandlers.put (uri, handler);

      return true;
   }


   /**
    * The mapping is removed only if the registered handler equals the one given, so a URI alone
    * cannot drop another caller's handler. A mismatch or an absent key returns false and changes
    * nothing.
    */
   public synchronized boolean removePOSTHandler (String uri, POSTHandler handler)
            throws NullPointerException
   {
      if (uri == null) {
         throw new NullPointerException ("null uri");
      }
      if (handler == null) {
         throw new NullPointerException ("null handler");
      }
      if (!m_postHandlers.containsKey (uri)) return false;
      POSTHandler h = (POSTHandler) m_postHandlers.get (uri);
      if (!h.equals (handler)) return false;
      m_postHandlers.remove (uri);

      return true;
   }


   public synchronized boolean removeGETHandler (String uri, GETHandler handler)
            throws NullPointerException
   {
      if (uri == null) {
         throw new NullPointerException ("null uri");
      }
      if (handler == null) {
         throw new NullPointerException ("null handler");
      }
      if (!m_getHandlers.containsKey (uri)) return false;
      GETHandler h = (GETHandler) m_getHandlers.get (uri);
      if (!h.equals (handler)) return false;
      m_getHandlers.remove (uri);

      return true;
   }


/**
 * Creates the server socket, closing any existing one first.
 * Parameter retryDelay   the time in milliseconds to wait between attempts.
 * Parameter maxRetries the maximum number of times to retry creating
 * the serversocket before throwing an exception. Pass -1 to allow infinite retries.
 * @param retryDelay
 * @param maxRetries
 * @throws IOException
 */
   private synchronized void createNewServerSocket (long retryDelay, int maxRetries)
            throws IOException
   {

      // This method is synchronized with the handler methods. While it sleeps between attempts,
      // registrations, toString and workers looking up a handler all wait on the same lock.
      int port = m_port;
      int backlog = m_backlog;

      // The existing socket is closed and cleared first, because the loop below only tries to bind
      // while m_server is null.
      if (m_server != null) {
         try {
            m_server.close ();
         } catch (IOException e) {}
         m_server = null;
      }

      int retry = 0;
      // retry is counted before each attempt, so maxRetries=6 allows attempts 1 through 7, with a
      // sleep after each of the first six failures. The loop also ends without an exception,
      // leaving m_server null, once shutdown is set.
      while ((!m_shutdown) && (m_server == null) && ((maxRetries < 0) || (retry <= maxRetries))) {
         retry++;
         try {
            m_server = new ServerSocket (port, backlog);
         } catch (IOException e) {
            m_server = null;
            System.err.println ("[HttpServer] createNewServerSocket(): Failed creation of server socket.\n" +
                  "\tattempt = " + retry + "\n" +
                  "\tport = " + port + "\n" +
                  "\treason = " + e.getMessage ());
            e.printStackTrace ();
            // With maxRetries=6, this test fails after attempt 7 and the last IOException
            // propagates to the caller.
            if ((maxRetries < 0) || (retry <= maxRetries)) {
               // going to retry after the delay below
            } else {
               // going to give up for good
               throw (e);
            }
         }
         if (m_server == null) {
            try {
               // An interrupt only cuts the wait short; the next attempt follows at once.
               Thread.currentThread ().sleep (retryDelay);
            } catch (InterruptedException ie) {}
         }
      }
   }
   /**
    * It is volatile because the accept thread reads it while createNewServerSocket and shutdown
    * replace or close it from other threads.
    */
   private volatile ServerSocket m_server = null;
   private volatile Thread m_thread = null;
   /**
    * Only shutdown() sets this, and nothing resets it. Both the accept loop and the bind retries
    * stop on it.
    */
   private volatile boolean m_shutdown = false;
   /**
    * Raised in the Worker constructor after its thread starts, and lowered in that worker's
    * finally block.
    */
   private volatile int m_workerCount = 0;
   private InetAddress m_adapter = null;
   private int m_port = 2715;
   private int m_backlog = 50;
   private int m_soTimeout = 5000;
   private boolean m_tcpNoDelay = false;
   private long m_socketCreationDelay=10000;
   private int m_socketCreationRetries=6;
   private HashMap  m_postHandlers=null;  // contains all post handlers
   private HashMap  m_getHandlers=null;  // contains all get handlers
   private static int m_serverNum = 0;  // used to number server threads

   /**
    * Sets the starting size of the buffers in readLine and readTo, and the step by which they
    * grow.
    */
   private static int AVG_LINE_LENGTH = 100;
   private static int MAX_CONTENT_LENGTH = 1024 * 1024;  // largest POST body accepted
   /**
    * This is the fallback key for GET lookups only; POST lookups never use it.
    */
   private static String DEFAULT_URI = "*";

   private class Worker
      implements Runnable
   {
      /**
       * The thread is named after the client's IP address and port, which ties thread dumps to
       * connections.
       */
      public Worker (Socket s)
      {
         super ();
         m_socket = s;
         Thread t = new Thread (this);
         t.setDaemon (true);
         t.setName("HttpServer-Worker#" + s.getInetAddress ().getHostAddress () + ":" + s.getPort ());
         t.start ();
         m_workerCount++;
      }


      public void run ()
      {
         try {
            // BufferedInputStream supports mark/reset, which readLine needs to look one byte past
            // a carriage return.
            InputStream in = new BufferedInputStream (m_socket.getInputStream ());
            OutputStream out = new BufferedOutputStream (m_socket.getOutputStream ());
            // This reads up to the first space, so for GET /status HTTP/1.1 it returns GET and
            // leaves the stream at the target. Any other token, such as HEAD, matches neither
            // branch, and the connection closes with nothing written.
            String calltype = getHttpCallType (in);
            if (calltype.equals ("GET")) {
               doGet (in, out);
            } else if (calltype.equals ("POST")) {
               doPost (in, out);
            }
            out.flush ();
            out.close ();
            in.close ();
         } catch (IOException e) {
            e.printStackTrace ();
         } finally {
            // Runs after success, an IOException or a runtime error alike, so the socket is closed
            // and the count lowered in every case.
            try {
               if (m_socket != null) m_socket.close ();
            } catch (IOException e) {
               e.printStackTrace ();
            }
            m_socket = null;
            m_workerCount--;
         }
      }


      /**
       * Returns the bytes before an LF or CRLF, and consumes the terminator without returning it.
       * A lone CR not followed by LF is pushed back and kept in the line. End of stream before a
       * terminator throws instead of returning a partial line.
       */
      private String readLine (InputStream in)
               throws IOException
      {
         int val = 0;
         boolean done = false;
         byte[] buf = new byte[AVG_LINE_LENGTH];
         int i = 0;
         while (!done) {
            val = in.read ();
            if (val == -1) {
               throw new IOException ("Unexpected End of File.");
            } else if (val == 10) {
               // line feed ends the line
               done = true;
            } else if (val == 13) {
               // carriage return ends the line only when followed by a line feed
               if (!in.markSupported ()) throw new IOException ("Stream does not support mark.");
               in.mark (1);
               int peek = in.read ();
               if (peek == 10) {
                  done = true;
               } else {
                  in.reset ();
               }
            }

            if (!done) {
               // The buffer grows while one free slot is still left, so the write below always has
               // room. With the default 100, it becomes 200 when i reaches 99.
               if ((i + 1) == buf.length) {
                  byte[] newbuf = new byte[buf.length + AVG_LINE_LENGTH];
                  System.arraycopy (buf, 0, newbuf, 0, buf.length);
                  buf = newbuf;
               }
               buf[i] = (byte) val;
               i++;
            }
         }
         // Trims the unused tail so the String holds exactly i bytes, decoded with the platform
         // default charset.
         if (buf.length > i) {
            byte[] newbuf = new byte[i];
            System.arraycopy (buf, 0, newbuf, 0, newbuf.length);
            buf = newbuf;
         }
         return new String (buf);
      }


      /**
       * Stops at one delimiter byte, which is consumed and not returned. If the delimiter is the
       * first byte read, the result is an empty array.
       */
      private byte[] readTo (InputStream in, byte delim)
               throws IOException
      {
         int val = 0;
         boolean found = false;
         byte[] buf = new byte[AVG_LINE_LENGTH];
         int i = 0;
         while (!found) {
            val = in.read ();
            if (val == -1) {
               throw new IOException ("Unexpected End of File.");
            } else if (delim == (char) val) {
               found = true;
            } else {
               if ((i + 1) == buf.length) {
                  byte[] newbuf = new byte[buf.length + AVG_LINE_LENGTH];
                  System.arraycopy (buf, 0, newbuf, 0, buf.length);
                  buf = newbuf;
               }
               buf[i] = (byte) val;
               i++;
            }
         }
         if (buf.length > i) {
            byte[] newbuf = new byte[i];
            System.arraycopy (buf, 0, newbuf, 0, newbuf.length);
            buf = newbuf;
         }
         return buf;
      }


      private String getHttpCallType (InputStream in)
               throws IOException
      {
         byte[] result = readTo (in, (byte) 32);
         return new String (result);
      }


      private void doGet (InputStream in, OutputStream out)
               throws IOException
      {
         // GET reads no body, so any bytes after the blank header line are left unread.
         String uri = readUri (in);
         HashMap attributes = readAttributes (in);

         // The lookup uses the path without its query, but the handler receives the full uri,
         // query included.
         String shortUri = getShortUri (uri);
         GETHandler handler = null;
         if (shortUri != null) {
            synchronized (HttpServer.this) {
               handler = (GETHandler) m_getHandlers.get (shortUri);
               // Both lookups happen under one lock hold, so a concurrent remove cannot fall
               // between them.
               if (handler == null) {
                  handler = (GETHandler) m_getHandlers.get (DEFAULT_URI);
               }
            }
         }
         if (handler != null) {
            handler.doGet (out, uri, attributes);
         } else {
            // Nothing is written to the client here, so it sees the connection close with an empty
            // response.
            System.out.println ("ERROR: no GETHandler for \"" + shortUri + "\"");
         }
      }


      private void doPost (InputStream in, OutputStream out)
               throws IOException
      {
         String uri = readUri (in);
         HashMap attributes = readAttributes (in);
         // The body is read before the lookup. A POST with a missing or out-of-range
         // Content-Length fails with an IOException even when no handler exists for its path.
         byte[] content = readContent (in, attributes);

         String shortUri = getShortUri (uri);
         POSTHandler handler = null;
         // An empty path, as in POST / or POST /?x=1, never reaches a handler, and POST has no "*"
         // fallback.
         if ((shortUri != null) && (shortUri.length () > 0)) {
            synchronized (HttpServer.this) {
               handler = (POSTHandler) m_postHandlers.get (shortUri);
            }
         }
         if (handler != null) {
            handler.doPost (out, uri, attributes, content);
         }
      }


      private String readUri (InputStream in)
               throws IOException
      {
         String line = readLine (in);
         // After the method token, the line reads, for example, /status?id=3 HTTP/1.1. The text
         // before the first space is the target, which becomes status?id=3 once the slash is
         // removed.
         String uri = line.substring (0, line.indexOf (' '));
         // the uri may begin with a slash or not.
         // if it does remove it.
         // if no slash, ignore and proceed with processing.
         if (uri.startsWith ("/")) {
            uri = uri.substring (1);
         }
         return uri;

      }


      /**
       * Cuts at the first question mark, so status?id=3 becomes status; a uri with no question
       * mark comes back unchanged.
       */
      private String getShortUri (String uri)
      {
         String shortUri = uri;
         int idx = uri.indexOf ('?');
         if (idx >= 0) {
            shortUri = uri.substring (0, idx);
         }
         return shortUri;
      }


      /**
       * Each line is split at its first colon, so Content-Length: 12 stores key Content-Length
       * with value 12 after trimming. Keys keep their case, and a repeated key keeps its last
       * value. A line with no colon, or nothing before or after it, throws and ends the request.
       */
      private HashMap readAttributes (InputStream in)
               throws IOException
      {
         HashMap attributes = new HashMap ();
         boolean done = false;
         while (!done) {
            String line = readLine (in);
            if (line == null) {
               // unexpected end of stream
               throw new IOException ("Unexpected end of stream.");
            } else if (line.length () == 0) {
               // an empty line ends the header section
               done = true;
            } else {
               // handle attribute
               String key = null;
               String value = null;
               try{
                  int delim = line.indexOf(':');
                  if(delim >= 0){
                     key = line.substring(0, delim);
                     if((key == null) || key.equals("")){
                        throw new IOException("Invalid attribute: " + line);
                     }
                     value = line.substring(delim+1, line.length());
                     if(value == null || value.equals("")){
                        throw new IOException("Invalid attribute: " + line);
                     }
                     value = value.trim();
                     attributes.put(key,value);
                  }else{
                     throw new IOException("Invalid attribute: " + line);
                  }

               }catch(ArrayIndexOutOfBoundsException aiobe){
                  // just log it and move on
                  aiobe.printStackTrace();
               }catch(NullPointerException npe){
                  // just log it and move on
                  npe.printStackTrace();
               }
            }
         }
         return attributes;
      }


      private byte[] readContent (InputStream is, HashMap attributes)
               throws IOException
      {
         byte[] bytes = null;
         // The lookup is case sensitive, so a header sent as content-length is not found and the
         // request is rejected below.
         String num = (String) attributes.get ("Content-Length");
         if (num != null) {
            int size = 0;
            try {
               size = Integer.parseInt (num);
            } catch (NumberFormatException nfe) {
               throw new IOException ("Invalid value for Content-Length. Value=" + num);
            }

            // Accepts sizes from 0 to MAX_CONTENT_LENGTH (1048576 bytes). A size of 0 skips the
            // loop and yields an empty array.
            if ((size < 0) || (size > MAX_CONTENT_LENGTH)) {
               throw new IOException ("Invalid value for Content-Length. Value=" + num);
            }
            byte[] chunk = new byte[8192];
            ByteArrayOutputStream received = new ByteArrayOutputStream (Math.min (size, chunk.length));
            int remaining = size;
            // read may return fewer bytes than asked, so the loop runs until the declared count
            // arrives. For example, a 20000-byte body takes at least three reads, of 8192, 8192
            // and 3616 bytes.
            while (remaining > 0) {
               int n = is.read (chunk, 0, Math.min (chunk.length, remaining));
               if (n == -1) {
                  throw new EOFException ();
               }
               received.write (chunk, 0, n);
               remaining -= n;
            }
            bytes = received.toByteArray ();
         } else {
            throw new IOException ("Attribute not found: Content-Length.");
         }
         return bytes;
      }
      /**
       * Set once per connection, and cleared in run's finally block after it is closed.
       */
      private Socket m_socket = null;

   }
}
