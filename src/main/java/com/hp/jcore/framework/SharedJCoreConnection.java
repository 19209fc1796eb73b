package com.hp.jcore.framework;

import com.hp.jcore.util.AgeoutListener;
import com.hp.jcore.util.AgingHashtable;
import com.hp.jcore.util.ProfileDictionary;
import com.hp.jcore.util.WeakReferenceHashMap;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**  
 * This object allows a program to share a single JCore connection per target and to wait for the connection to either succeed
 * or time out.
 *
 * Connections are kept in a cache and reused while they are logged on or logging on.  Connections that timed out while logging on
 * are kept in an abandoned cache and waited on again by later requests.  Released connections that are still logged on are kept
 * in a lazy logout cache until they age out and are shut down.
 */
public class SharedJCoreConnection
{
    private static WeakReferenceHashMap connections = new WeakReferenceHashMap();
	public static SharedJCoreConnection createConnection(ServiceDescriptor target, long timeout)
	{
   	return createConnection(target, null, timeout);
   } 

   /**   Creates or reuses a shared connection
    *    @param target - service descriptor of the machine to connect to
    *    @param login - object used for authenticating a user.  If null is passed, the connection is created from target.
    *    @param timeout - amount of time to wait for a connection. If the timeout is exceeded, the connection
    *                   returned will have a timed out status.
    */
	public static SharedJCoreConnection createConnection(ServiceDescriptor target, LoginIF login, long timeout)
	{
      // The age-out listeners are attached once, on the first call, before anything can be put
      // into either aging cache.
      if(s_ageListener == null)
      {
         s_ageListener = new AbandonedCacheListener();
         s_abandonedCache.addAgeoutListener(s_ageListener);
         s_lazyLogoutCache.addAgeoutListener(new LazyLogoutCacheListener());
      }
      
      SharedJCoreConnection sc = null;
      boolean itIsBad = false;
      // The lookup, the count increment and any removal all happen under the lock that shutdown
      // uses when it checks the count. Without a target there is no key to look up or cache.
      synchronized(s_cache)
      {
         sc = (target != null) ? (SharedJCoreConnection) s_cache.get(target) : null;
         if(sc != null)
         {
            sc.incrementRefCount();
            addToDebugList(sc);
            if(sc.isOkay())
            {
               return sc;
            }
            else
            {
               s_cache.remove(target);
               itIsBad = true;
            }
         }
      }
      // The teardown runs after the s_cache lock is released, so other callers are not held while
      // the framework shuts down.
      if(itIsBad)
      {
         sc.m_cf.shutdown();
         sc.m_cf.abortLogin();
         sc.m_cf.stopTimer();
      }
      
      // The entry is removed before it is checked, so a usable connection moves to s_cache rather
      // than being copied. An unusable one is dropped here without a shutdown call.
      sc = (target != null) ? (SharedJCoreConnection) s_lazyLogoutCache.remove(target) : null;
      if(sc != null && sc.isOkay())
      {
         s_cache.put(target, sc);
         sc.incrementRefCount();
         return sc;
      }

      // getStatus reads the live logon status. LOGIN_SUCCESS promotes the entry to s_cache and
      // LOGIN_INPROCESS waits again. Any other status discards it and falls through to a new
      // connection.
      sc = (target != null) ? (SharedJCoreConnection) s_abandonedCache.get(target) : null;
      if(sc != null)
      {
         int status = sc.getStatus(); 
         if(status == ClientFramework.LOGIN_SUCCESS)
         {
            sc.setConnectionStatus(status);
            sc.incrementRefCount();
            s_cache.put(target, sc);
            s_abandonedCache.remove(target);
            addToDebugList(sc);
            return sc;
         }
         else if(status == ClientFramework.LOGIN_INPROCESS)
         {
            // m_attemptsAge counts timed-out waits on one logon. The first timeout sets it to 1,
            // and each retry that times out adds one. A target therefore gets the initial wait
            // plus three retries (ages 1, 2 and 3). On the fifth call (age 4) the old attempt is
            // aborted and a new connection is built.
            if(sc.m_attemptsAge < 4)
            {
               status = sc.waitForConnection(timeout);
               // A repeated timeout leaves the entry in the abandoned cache and returns it
               // uncounted, with LOGIN_TIMEOUT_EXPIRED.
               if(status == ClientFramework.LOGIN_TIMEOUT_EXPIRED)
               {
                  sc.setConnectionStatus(status);
                  sc.m_attemptsAge++;
                  addToDebugList(sc);
                  return sc;
               }
               else if(status == ClientFramework.LOGIN_SUCCESS)
               {
                  sc.m_attemptsAge = 0;
                  sc.setConnectionStatus(status);
                  sc.incrementRefCount();
                  s_cache.put(target, sc);
                  s_abandonedCache.remove(target);
                  addToDebugList(sc);
                  return sc;
               }
               else
               {
                  // The entry is dropped from the abandoned cache and returned with this status.
                  // No new connection is attempted.
                  s_abandonedCache.remove(target);
                  sc.setConnectionStatus(status);
                  addToDebugList(sc);
                  return sc;
               }
            }
            else
            {
               // After the last allowed wait, the login is aborted and execution falls through to
               // build a fresh connection below.
               s_abandonedCache.remove(target);
               sc.setConnectionStatus(ClientFramework.LOGIN_TIMEOUT_EXPIRED);
               ClientFramework cf = sc.getClientFramework();
               if(cf != null)
               {
                  cf.abortLogin();
               }
               ServiceManager.getInstance().flushCache();
           }
         }
         else
         {
            // The entry is neither logged on nor logging on, so it is torn down before a new
            // connection is created.
            s_abandonedCache.remove(target);
            sc.setConnectionStatus(status);
            sc.m_cf.shutdown();
            sc.m_cf.abortLogin();
            sc.m_cf.stopTimer();
         }
      }
      if(login != null)
         sc = new SharedJCoreConnection(login);
      else
         sc = new SharedJCoreConnection(target);
         
      int status = sc.waitForConnection(timeout);
      // When no target was given, the cache key falls back to the descriptor the framework ended
      // up targeting, if it has one.
      if(target == null)
         target = sc.m_cf.getTargetServiceDescriptor();

      // On a first timeout the connection goes into the abandoned cache and not into s_cache, and
      // its reference count is not raised. Later calls for the same target then wait on this same
      // logon instead of starting another.
      if(status == ClientFramework.LOGIN_TIMEOUT_EXPIRED)
      {
         sc.m_attemptsAge = 1;
         sc.setConnectionStatus(status);
         if(target != null)
            s_abandonedCache.put(target, sc);
         addToDebugList(sc);
         return sc;
      }
      else if(status == ClientFramework.LOGIN_SUCCESS)
      {
         sc.setConnectionStatus(status);
         sc.incrementRefCount();
         if(target != null)
            s_cache.put(target, sc);
         addToDebugList(sc);
         return sc;
      }
      else
      {
         // A connection that failed in any other way is not kept in any cache.
         sc.setConnectionStatus(status);
         addToDebugList(sc);
         return sc;
      }
   }
      
   public static void addToDebugList(SharedJCoreConnection sc)
   {
      synchronized(connections)
      {
         connections.put(String.valueOf(sc.m_ID), sc);
      }
   }     

   /**
    * closes all connections in the lazyLogout cache.
    */
   public static void closeConnections ()
   {
      Enumeration e = s_lazyLogoutCache.keys();
      while ( e.hasMoreElements() )
      {
         ServiceDescriptor target = (ServiceDescriptor)e.nextElement();
         SharedJCoreConnection sjc = (SharedJCoreConnection)s_lazyLogoutCache.get(target); 
         if ( sjc != null )
         {  
            sjc.m_cf.shutdown();
         }
      }
      // The frameworks are logged off above, and the cache is cleared after the loop.
      s_lazyLogoutCache.clear();
   }     

   public static WeakReferenceHashMap getAllConnections()
   {
      return connections;  
   }

   @Override
   public String toString()
   {
      String hn = null;
      if(m_cf == null)
         hn = super.toString() + "-ClientFramework is null";
      else
      {
         ServiceDescriptor sd = m_cf.getTargetServiceDescriptor();
         if(sd == null)
            hn = super.toString() + "-TargetServiceDescriptor is null";
         else
            hn = sd.getServerHost();
      }

      String cache = new String("{");
      // contains() matches values, so every cache holding this instance is listed, and more than
      // one can appear.
      if(s_lazyLogoutCache.contains(this))
         cache += " Lazy";
      if(s_abandonedCache.contains(this))
         cache += " Abandoned";
      if(s_cache.contains(this))
         cache += " Normal";
      cache += "}";
      return "host=" + hn + " cache=" + cache + " refcount=" + m_refCount + " status=" + this.getConnectionStatus();
   }
   
   public static String getDebug()
   {
      String rtn = new String("");
      // This uses the same lock as addToDebugList, so puts cannot interleave with the iteration.
      synchronized(connections)
      {
         Iterator i = connections.values().iterator();
         while(i.hasNext())
         {
            SharedJCoreConnection sjc = (SharedJCoreConnection) i.next();
            rtn += sjc.toString() + "\n";
         }
      }
      return rtn;
   }

	/**  This returns whether the connection is logged on
    */
	public boolean isConnected()
	{
		// This reads m_status, the last recorded value, not the live status that getStatus
		// returns.
		return ( m_status == ClientFramework.LOGIN_SUCCESS );
	}

   
	/**  This returns the current connection state of the connection
    */
	public int getConnectionStatus()
	{
		return ( m_status );
	}

   /**
    *  Returns the admin interface of the client framework, or null if there is no client framework.
    */
   public AdminIF getAdminInterface()
   {
      if(m_cf != null)
         return(m_cf.getAdminInterface());
      else
         return(null);
   }

   /**
    *
    * @return ClientComponentMgr object
    */
   public ClientComponentMgr getComponentMgr()
   {
      if(m_cf != null)
         return(m_cf.getComponentMgr());
      else
         return(null);
   }


   /**
    * @return FrameworkIF 
    */
   public FrameworkIF getServerFrameworkIF()
   {
      if(m_cf != null)
      {
         return(m_cf.getServerFrameworkIF());
      }
      else
      {
         return(null);
      }
   }
   
   /**
    * @return ClientFramework 
    */
   public ClientFramework getClientFramework()
   {
      return(m_cf);
   }

   /**
    * Releases this reference to the shared connection.  When no references remain, the connection is
    * removed from the cache and, if it is still logged on, kept in the lazy logout cache until it ages out.
    */     
   public void shutdown()
   {
      boolean bDoShutdown = false;
      synchronized(s_cache)
      {
         // The count is decremented and checked under the lock. A connection returned uncounted
         // (timed out or failed) has no reference to release, so its count stays at zero and the
         // cache holding it keeps it. At zero a counted entry is removed from s_cache. It is
         // parked in the lazy cache only if it is still logged on. Otherwise it is only dropped.
         boolean bCounted = (m_refCount > 0);
         if(bCounted)
            decrementRefCount();
         if(m_refCount <= 0)
         {
            ServiceDescriptor target = m_cf.getTargetServiceDescriptor();
            if(target != null && bCounted)
            {
               s_cache.remove(target);
               if(getStatus() == ClientFramework.LOGIN_SUCCESS)
                  s_lazyLogoutCache.put(target, this, s_lazyShutdown);
            }
            // A connection made from a login alone has no target to be cached under, so it is
            // logged off, or its login stopped, at once.
            else if(target == null)
               bDoShutdown = true;
         }
      }
      if(bDoShutdown)
      {
         m_cf.shutdown();
         m_cf.abortLogin();
      }
      // m_status is refreshed from the live logon status.
      setConnectionStatus(getStatus());
   }
   
   /**
    * This method is used to wait for the ClientFramework object to termitate.  This object should have the method shutdown called,
    * and this will not return until the shutdown process is completed.
    */
   public void waitForTerminate()
   {
      if(m_cf != null)
         m_cf.waitForTerminate();
   }

   public static void setLazyShutdownTime(long newTimeout)
   {
      synchronized(s_lazyLogoutCache)
      {
         // The new age applies only to later puts, because shutdown passes s_lazyShutdown at the
         // moment of each put.
         s_lazyShutdown = newTimeout;
      }
   }

   private static class LazyLogoutCacheListener implements AgeoutListener
   {
      /**
       * The framework is shut down only if it is still logged on, but the broken-server listener
       * is always detached.
       */
      public boolean ageoutObject(Object key, Object obj)
      {
         SharedJCoreConnection sc = (SharedJCoreConnection) obj;
         ClientFramework cf = sc.getClientFramework();
         if(cf != null)
         {
            int status = sc.getStatus();
            if(status == ClientFramework.LOGIN_SUCCESS)
               cf.shutdown();
            cf.removeServerBrokenListener(sc.getConnectionBrokenListener());
         }
         return(true);
      }
   }
   
   private static class AbandonedCacheListener implements AgeoutListener
   {
      public boolean ageoutObject(Object key, Object obj)
      {
         return(((SharedJCoreConnection) obj).ageoutAbandonedConnection());
      }
   }

   public boolean ageoutAbandonedConnection()
   {
      if(m_cf != null)
      {
         // LOGIN_SUCCESS shuts the framework down and LOGIN_INPROCESS aborts the login. Any other
         // status leaves it alone.
         int status = getStatus();
         if(status == ClientFramework.LOGIN_SUCCESS)
         {
            m_cf.shutdown();
         }
         else if(status == ClientFramework.LOGIN_INPROCESS)
         {
            m_cf.abortLogin();
         }
      }
      return(true);
   }

   protected SharedJCoreConnection(LoginIF login)
   {
		// The ID is taken under the same lock in both constructors, so every connection gets a
		// distinct ID, which addToDebugList uses as its key.
		synchronized(s_cache)
      {
         m_ID = s_conID;
         s_conID++;
      }

      ProfileDictionary config= new ProfileDictionary();
      config.setBooleanValue("NO_UPDATE",true);
      config.setIntValue("LEASE_LENGTH", 40000);
      config.setIntValue("NETWORK_DELAY", 25000);
      m_cf = new ClientFramework(config, login);
      // Every new connection starts at LOGIN_INPROCESS with no references. createConnection
      // counts a reference only when the connection is cached.
      m_status = ClientFramework.LOGIN_INPROCESS;
      m_attemptsAge = 0;
      m_refCount = 0;
      // The listener removes this connection's target entry from the caches if the server breaks.
      cbl = new ConnectionBrokenListener(this);
      m_cf.addServerBrokenListener(cbl);
   }
   
   protected SharedJCoreConnection(ServiceDescriptor target)
   {
      synchronized(s_cache)
      {
         m_ID = s_conID;
         s_conID++;
      }
      ProfileDictionary config= new ProfileDictionary();
      config.setBooleanValue("NO_UPDATE",true);
      config.setIntValue("LEASE_LENGTH", 40000);
      config.setIntValue("NETWORK_DELAY", 25000);
      m_cf = new ClientFramework(config,target);
      m_status = ClientFramework.LOGIN_INPROCESS;
      m_attemptsAge = 0;
      m_refCount = 0; 
      cbl = new ConnectionBrokenListener(this);
      m_cf.addServerBrokenListener(cbl);
   }

   protected void incrementRefCount()
   {
      synchronized(s_cache)
      {
         m_refCount++;
      }
   }
   protected void decrementRefCount()
   {
      synchronized(s_cache)
      {
         m_refCount--;
      }
   }

   protected int waitForConnection(long timeout)
   {
      return m_cf.waitForLogon(timeout);
   }
   protected void setConnectionStatus(int status) 
   {
      m_status = status;
   }
   protected int getStatus()
   {
      return(m_cf.getLogonStatus());
   }

   /**
    * This method returns whether or not the connection is shutdown or in a state of logging on or logged on. If the
    * connection is shutdown or anything other than logging on or logged on, it will return false.
    */
   boolean isOkay()
   {
      ClientFramework cf = getClientFramework();
      // m_cf is assigned in both constructors, so it is not null-checked here.
      if(cf.isShutdown())
         return(false);
      if(getStatus() != ClientFramework.LOGIN_SUCCESS && getStatus() != ClientFramework.LOGIN_INPROCESS)
         return(false);
      return(true);
   }
   /**********************************************************************
   
   begin member variables
   
   **********************************************************************/
   private boolean m_bConnected;
   private int m_status;
   private ClientFramework m_cf;
   private int m_refCount;
   private long m_ID;
   private int m_attemptsAge = 0;

   private static final long LAZY_SHUTDOWN = 60000;
   
   private static Hashtable s_cache = new Hashtable();
   private static AgingHashtable s_abandonedCache = new AgingHashtable(300000);

   private static AgingHashtable s_lazyLogoutCache = new AgingHashtable(LAZY_SHUTDOWN);

   private static AgeoutListener s_ageListener = null;
     
   private static long s_lazyShutdown = LAZY_SHUTDOWN;
   private static long s_conID = 0;
   
   
   /**********************************************************************
      
   begin member functions
   
   **********************************************************************/

   private void cleanUpBrokenServer()
   {
      ServiceDescriptor target = m_cf.getTargetServiceDescriptor();
      if(target == null)
      {
         // With no descriptor there is no key to remove, so the framework is not shut down either.
         System.err.println("Had a broken connection with a NULL serviceDescriptor!!!");
         return;
      }
      // The framework is shut down first. Then only the first cache holding the target key loses
      // its entry, checked in the order normal, lazy, abandoned. The entry removed is whatever is
      // stored under that key.
      m_cf.shutdown();
      SharedJCoreConnection sc = null;
      synchronized(s_cache)
      {
         sc = (SharedJCoreConnection) s_cache.get(target);
         if(sc != null)
         {
            s_cache.remove(target);
            return;
         }
      }
      sc = (SharedJCoreConnection) s_lazyLogoutCache.get(target);
      if(sc != null)
      {
         s_lazyLogoutCache.remove(target);
         return;
      }
      sc = (SharedJCoreConnection) s_abandonedCache.get(target);
      if(sc != null)
      {
         s_abandonedCache.remove(target);
         return;
      }
      return;
   } 
   
   private static class ConnectionBrokenListener implements ServerBrokenListenerIF
   {
      private SharedJCoreConnection m_sjc;
      
      public ConnectionBrokenListener(SharedJCoreConnection sjc)
      {
         m_sjc = sjc;
      }
      public void serverBroken (ClientFramework component)
      {   
         m_sjc.cleanUpBrokenServer();
      }
   }
   private ConnectionBrokenListener cbl = null;
   
   /**
    * @return ServerBrokenListenerIF
    */
   private ServerBrokenListenerIF getConnectionBrokenListener()
   {
      return(cbl);
   }
}
