/*
 * Exposes Q discovery through one static Impl shared by every instance of the class; initialize
 * creates it and shutdown clears it while holding a lock on Impl.class. The other public methods
 * read the volatile s_impl once into a local and delegate to it, throwing IllegalStateException
 * when it is unset. Impl builds one MulticastTransceiver from the QDISCOVERY and
 * MULTICAST_TRANSCEIVER config subkeys. It shares that transceiver with a ServiceFinder, which
 * serves discovery and change listeners, and with a ServiceResponder, which serves registration.
 * Change listeners are tracked in a cache that maps each listener and descriptor to the finder's
 * continuous-discovery index.
 */
package com.hp.jcore.q;

import com.hp.jcore.framework.DiscoveryModuleIF;
import com.hp.jcore.framework.LoginIF;
import com.hp.jcore.framework.ServiceChangeListener;
import com.hp.jcore.framework.ServiceCollector;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.DefaultMonitor;
import com.hp.jcore.util.Monitor;
import com.hp.jcore.util.PropertyDB;

import java.io.IOException;
import java.util.HashMap;

public class QDiscoveryModule implements DiscoveryModuleIF {

	public String getName()
	{
		// Reading s_impl once into a local keeps the null check and the call on the same instance,
		// even if shutdown clears the field in between.
		Impl impl = s_impl;
		if (impl != null)
			return impl.getName();
		throw new IllegalStateException("QDiscoveryModule accessed before initialized.");
	}

	public String toString()
	{
		Impl impl = s_impl;
		if (impl != null)
			return impl.toString();
		throw new IllegalStateException("QDiscoveryModule accessed before initialized.");
	}


	public void initialize(PropertyDB config, Monitor monitor)
	{
		// Locking on Impl.class makes initialize, shutdown and setMonitor run one at a time; the
		// read-only delegates do not take this lock.
		synchronized(Impl.class)
		{
			if (s_impl != null)
				throw new IllegalStateException("QDiscoveryModule already initailized.");
			// If the Impl constructor throws, s_impl stays null and initialize may be called
			// again.
			s_impl = new Impl(config, monitor);
		}
	}


	public void shutdown()
	{
		synchronized(Impl.class)
		{
			if (s_impl == null)
				throw new IllegalStateException("QDiscoveryModule accessed before initialized.");
			s_impl.shutdown();
			// Clearing the field after Impl.shutdown returns lets a later initialize build a new
			// Impl.
			s_impl = null;
		}
	}


	public void setMonitor(Monitor monitor)
	{
		synchronized(Impl.class)
		{
			if (s_impl == null)
				throw new IllegalStateException("QDiscoveryModule accessed before initialized.");
			s_impl.setMonitor(monitor);
		}
	}


	public void discoverAllServices(ServiceCollector sc, ServiceDescriptor sd, int numServices,
														long timeout, int numRetries)
	{
		Impl impl = s_impl;
		if (impl != null)
		{
			impl.discoverAllServices(sc, sd, numServices, timeout, numRetries);
			return;
		}
		throw new IllegalStateException("QDiscoveryModule accessed before initialized.");
	}

	public boolean registerService(ServiceDescriptor sd, Object service)
	{
		if (service == null)
			throw new IllegalArgumentException("QDiscoveryModule: service may not be null.");
		// The argument checks run before the initialized check, so a null or non-LoginIF service
		// is reported as an IllegalArgumentException even before initialize.
		if (! (service instanceof LoginIF))
			throw new IllegalArgumentException("QDiscoveryModule: service must implement LoginIF.");
		Impl impl = s_impl;
		if (impl != null)
			return impl.registerService(sd, (LoginIF)service);
		throw new IllegalStateException("QDiscoveryModule: accessed before initialized.");
	}


	public boolean deregisterService(ServiceDescriptor sd, Object service)
	{
		if (service == null)
			throw new IllegalArgumentException("QDiscoveryModule: service may not be null.");
		if (! (service instanceof LoginIF))
			throw new IllegalArgumentException("QDiscoveryModule: service must implement LoginIF.");
		Impl impl = s_impl;
		if (impl != null)
			return impl.deregisterService(sd, (LoginIF)service);
		throw new IllegalStateException("QDiscoveryModule accessed before initialized.");
	}


	public boolean supportsServiceChangeListeners()
	{
		Impl impl = s_impl;
		if (impl != null)
			return impl.supportsServiceChangeListeners();
		throw new IllegalStateException("QDiscoveryModule accessed before initialized.");
	}


	public void addServiceChangeListener(ServiceDescriptor sd, ServiceChangeListener listener, long frequency)
	{
		Impl impl = s_impl;
		if (impl != null)
			impl.addServiceChangeListener(sd, listener, frequency);
		else
			throw new IllegalStateException("QDiscoveryModule accessed before initialized.");
	}


	public void removeServiceChangeListener(ServiceDescriptor sd, ServiceChangeListener listener)
	{
		Impl impl = s_impl;
		if (impl != null)
			impl.removeServiceChangeListener(sd, listener);
		else
			throw new IllegalStateException("QDiscoveryModule accessed before initialized.");
	}


	/**
	 * Being static, one Impl serves every QDiscoveryModule object; being volatile, a value written
	 * under the lock is visible to the unlocked delegates.
	 */
	private static volatile Impl s_impl = null;

	private class Impl
	{
		public Impl(PropertyDB config, Monitor monitor)
		{
			setMonitor(monitor);
			m_name = config.getString(null, "ModuleName", "QDiscoveryModule");

			// A missing QDISCOVERY subkey is created and added to config, but a missing
			// MULTICAST_TRANSCEIVER subkey is only created locally, so the transceiver runs on its
			// defaults with send and receive on.
			PropertyDB configQ = config.getSubkeyDB(KEY_Q);
			if (configQ == null)
			{
				configQ = new PropertyDB(KEY_Q);
				config.addSubkey(configQ);
			}

			PropertyDB configMC = configQ.getSubkeyDB(KEY_MC);
			if (configMC == null)
			{
				configMC = new PropertyDB(KEY_MC);
			}

			Tracer trc = null;
			// The tracer is taken only from a DefaultMonitor; with any other monitor trc stays
			// null, and the transceiver then prints only its stack-trace messages to standard
			// output.
			if (monitor != null && monitor instanceof DefaultMonitor)
			{
				trc = ((DefaultMonitor)monitor).getTracer();
			}

			try	{ m_xceiver = new MulticastTransceiver(configMC, trc); }
			catch (IOException e) {
				if (monitor != null)
					monitor.stackTrace("Unable to start MulticastTransceiver. QDiscoveryModule$Impl aborting.", e);
				// Only the message of the cause is kept, and s_impl stays unset.
				throw new RuntimeException("Unable to start MulticastTransceiver. QDiscoveryModule$Impl aborting. Exception caused by: " + e.getMessage());
			}

			// With SEND=false and FINDER.UNICAST_AGENT ENABLED=false, m_finder stays null, and
			// discovery and listener calls then do nothing.
			if (configMC.getBoolean(null, "SEND", true) || configQ.getBoolean("FINDER.UNICAST_AGENT", "ENABLED", true))
				m_finder = new ServiceFinder(m_xceiver, configQ, trc);

			// With RECEIVE=false and RESPONDER.UNICAST_AGENT ENABLED=false, m_responder stays
			// null, and registerService and deregisterService then return false.
			if (configMC.getBoolean(null, "RECEIVE", true) || configQ.getBoolean("RESPONDER.UNICAST_AGENT", "ENABLED", true))
				m_responder = new ServiceResponder(m_xceiver, configQ, trc);

			// Change listeners need multicast send as well as the module flag, so SEND=false gives
			// false here even when SupportsServiceChangeListeners is true.
			m_supportsServiceChangeListeners = config.getBoolean(null, "SupportsServiceChangeListeners", true) && configMC.getBoolean(null, "SEND", true);
		}


		public String getName()
		{
			return m_name;
		}

		public String toString()
		{
			return m_name;
		}

		public void shutdown() {}

		/**
		 * Field initializers run before the constructor body, so the first call from the
		 * constructor finds m_monitor null and notifies nobody.
		 */
		public void setMonitor(Monitor monitor)
		{
			if (m_monitor != null)
				m_monitor.replacedBy(monitor);
			m_monitor = monitor;
		}


		public boolean supportsServiceChangeListeners()
		{
			return m_supportsServiceChangeListeners;
		}


		/**
		 * The cache maps each listener to a map from descriptor to index. Adding the same pair
		 * again replaces the cached index and traces the old one, so only the latest index can
		 * later be stopped.
		 */
		private synchronized void addToIndexCache(int idx, ServiceDescriptor sd, ServiceChangeListener listener)
		{
			if (m_indexCache == null)
				m_indexCache = new HashMap();

			HashMap submap = (HashMap)m_indexCache.get(listener);
			if (submap != null)
			{
				Integer cachedIdx = (Integer)submap.get(sd);
				if (cachedIdx != null && m_monitor != null)
				{
					m_monitor.trace("addToIndexCache() Overwriting index cache entry. listener="+listener+" sd="+sd+" cachedIdx="+cachedIdx+" idx="+idx);
				}
				submap.put(sd, new Integer(idx));
			}
			else
			{
				submap = new HashMap();
				submap.put(sd, new Integer(idx));
				m_indexCache.put(listener, submap);
			}
		}


		/**
		 * Returns the cached index, or -1 if there is none. For example, if listener L holds A->3
		 * and B->5, removing A returns 3 and keeps {B->5}, and removing B then returns 5 and drops
		 * L entirely.
		 */
		private synchronized int removeFromIndexCache(ServiceDescriptor sd, ServiceChangeListener listener)
		{
			int rtn = -1;
			if (m_indexCache != null)
			{
				HashMap submap = (HashMap)m_indexCache.get(listener);
				if (submap != null)
				{
					Integer i = (Integer)submap.remove(sd);
					if (i != null)
						rtn = i;
					if (submap.isEmpty())
					{
						m_indexCache.remove(listener);
						submap = null;
					}
				}
			}

			return rtn;
		}


		public void addServiceChangeListener(ServiceDescriptor sd, ServiceChangeListener listener, long frequency)
		{
			if (m_finder != null)
			{
				// The index from the finder is the only handle for stopping this discovery later,
				// which is why it is cached.
				int idx = m_finder.startContinuousDiscovery(sd, listener, frequency);
				addToIndexCache(idx, sd, listener);
			}
		}


		public void removeServiceChangeListener(ServiceDescriptor sd, ServiceChangeListener listener)
		{
			if (m_finder != null)
			{
				int idx = removeFromIndexCache(sd, listener);
				// -1 means the pair was never added or was already removed, so the finder is not
				// asked to stop anything.
				if (idx < 0)
				{
					if (m_monitor != null)
						m_monitor.trace("removeServiceChangeListener() called but index not found. Aborting call.");
					return;
				}
				m_finder.stopContinuousDiscovery(idx);
			}
		}


		public void discoverAllServices(ServiceCollector sc, ServiceDescriptor sd, int numServices,
																			long timeout, int numRetries)
		{
			if (m_finder != null)
				m_finder.discoverAllServices(sc, sd, numServices, timeout, numRetries);
		}

		public boolean registerService(ServiceDescriptor sd, LoginIF service)
		{
			if (m_responder == null)
				return false;
			return m_responder.registerService(sd,service);
		}

		public boolean deregisterService(ServiceDescriptor sd, LoginIF service)
		{
			if (m_responder == null)
				return false;
			// Only the descriptor reaches the responder; the service object serves only the type
			// check in the outer method.
			return m_responder.deregisterService(sd);
		}

		private HashMap m_indexCache;
		private String m_name = "QDiscoveryModule";
		private boolean m_supportsServiceChangeListeners = true;
		private Monitor m_monitor = null;
		private MulticastTransceiver m_xceiver = null;
		private ServiceFinder m_finder = null;
		private ServiceResponder m_responder = null;
		private static final String KEY_Q = "QDISCOVERY";
		private static final String KEY_MC = "MULTICAST_TRANSCEIVER";
	}
}
