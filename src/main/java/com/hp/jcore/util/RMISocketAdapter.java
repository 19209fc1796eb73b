package com.hp.jcore.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;
import java.util.HashMap;

/**
 * Adapts default RMI behavior when used in a complex networking environment.
 * <p>
 * As necessary, the client/server RMI protocols are altered to support the
 *  specified port map.
 * @see com.hp.jcore.util.RemoteInputStream
 * @see com.hp.jcore.util.RemoteOutputStream
 */
public class RMISocketAdapter extends RMISocketFactory
{
	/**
	 * Creates an instance of the socket adapter.  This method should only be called
	 *  once (by the application) to ensure a single socket factory.
	 */
	public static void createInstance (boolean enabled, HashMap pmap)
	{
		// Only the first call builds the adapter. Later calls are ignored even with different
		// arguments, so the first enabled flag and map stay in force.
		if (s_this == null) {
			s_this = new RMISocketAdapter (enabled, pmap);
		}
		return;
	}

	/**
	 * Creates this class and optionally substitutes itself for the base
	 *  RMI SocketFactory.
	 *
	 * Generally, this method is called only by the {@link #createInstance(boolean, HashMap)} method.
	 *
	 * @param enabled Set {@code true} to enable
	 * @param pmap The mapping of well-known ports
	 */
	protected RMISocketAdapter (boolean enabled, HashMap pmap)
	{
		System.out.println ("RMISocketAdapter::ctor enabled=" + enabled);
		// Without a map the adapter stays disabled, so its lookups return their defaults.
		m_bEnabled = enabled && pmap != null;
		m_portMap  = pmap;

		// The adapter installs itself as the JVM-wide RMI factory only when it is enabled and has
		// a map. Otherwise it only answers the static lookups.
		if (m_bEnabled && m_portMap != null) {
			// retain the default socketFactory, if any, to create the actual sockets
			RMISocketFactory sfdef = RMISocketFactory.getDefaultSocketFactory();
			RMISocketFactory sfset = RMISocketFactory.getSocketFactory();
			// RMISocketFactory.setSocketFactory may be called only once per JVM and throws if a
			// factory is already set. If another factory won, RMI does not use this adapter for
			// sockets, but the static mapping helpers still work.
			if (sfset == null) {
				try { RMISocketFactory.setSocketFactory(this); }
				catch (java.io.IOException ioe) { ioe.printStackTrace(); }
			} else {
				System.out.println ("RMISocketAdaptor::ctor RMISocketFactory already set! Classname=" + sfset.getClass().getName());
			}
			// Sockets are delegated to the default factory where it implements the interfaces.
			// Only the port and host are altered here; otherwise plain Socket and ServerSocket are
			// used.
			if (sfdef != null) {
				if (sfdef instanceof java.rmi.server.RMIServerSocketFactory) {
					m_svrFactory = (java.rmi.server.RMIServerSocketFactory) sfdef;
				}
				if (sfdef instanceof java.rmi.server.RMIClientSocketFactory) {
					m_cltFactory = (java.rmi.server.RMIClientSocketFactory) sfdef;
				}
			}
		} else {
			System.out.println ("RMISocketAdapter::ctor Disabled");
		}
	}

	/**
	 * Returns the well known port number that corresponds to the application and node (or module)
	 *  name indicated.
	 *<p>
	 * It is a good policy for this method to return 0 (zero) whenever the requested port is
	 *  not specifically defined.  This ensures the requested RMI service returns to the default
	 *  behavior zero (0).
	 * Also, should this method always return the same value, subsequent calls to the method
	 *  may use the {@code Integer} class {@code intValue} method to return the value expected by
	 *  the associated {@literal UnicastRemoteObject} or {@literal LocateRegistry} {@literal getRegistry} method.
	 *<p>
	 * This is the statically callable form of this method.
	 */
	public static int getWellKnownPort (String appnode)
	{
		// Before createInstance runs, every lookup returns 0, which makes RMI export on any free
		// port.
		if (s_this != null) {
			int port = s_this.getWellKnownPortProtected (appnode);
			System.out.println ("RMISocketAdapter::getWellKnownPort Requested: " + appnode + " Value: " + port);
			return (port);
		}
		return (0);
	}

	/**
	 * Retrieves the public InetAddress of a server given the private address.
	 * If the private is not represented in the port map, then the original
	 *  InetAddress is returned.
	 * @param pvtIP Given private address.
	 */
	public static InetAddress mapIpAddress (InetAddress pvtIP)
	{
		// Without an instance the caller's address comes back unchanged.
		if (s_this != null) {
			return (s_this.mapIpAddressProtected (pvtIP));
		}
		return (pvtIP);
	}

	/**
	 * Retrieves the public IP address of a server given the private IP address.
	 * If the private is not represented in the port map, then the original
	 *  address is returned.
	 * @param pvtAddrStr Given private IP address.
	 */
	public static String mapIpAddress (String pvtAddrStr)
	{
		if (s_this != null) {
			return (s_this.mapIpAddressProtected (pvtAddrStr));
		}
		return (pvtAddrStr);
	}

	/**
	 * Returns the well known port number that corresponds to the application and node (or module)
	 *  name indicated.
	 *<p>
	 * This a protected method for use only by the derived class and other protected methods.
	 *  It should not be called by outside software.
	 * This is the "non-static" version.
	 */
	protected int getWellKnownPortProtected (String appnode)
	{
		if (m_bEnabled) {
    		Integer iport = (Integer) m_portMap.get (appnode);
    		// Port entries must hold Integer values. For example, a key mapped to Integer 5000
    		// returns 5000, and an absent key returns 0.
    		if (iport != null) return (iport);
		}
		return (0);
	}

	/**
	 * Retrieves the public InetAddress of a server given the private address.
	 * If the private is not represented in the port map, then the original
	 *  InetAddress is returned.
	 * @param pvtIP Given private address.
	 */
	protected InetAddress mapIpAddressProtected (InetAddress pvtIP)
	{
		if (m_bEnabled) {
			// The address goes through its textual form so the same string-keyed map serves both
			// overloads. A host name stored as the mapped value is resolved here.
			String privHost = pvtIP.getHostAddress();
			String publHost = mapIpAddressProtected (privHost);
			try {
				return (InetAddress.getByName (publHost));
			}
			catch (UnknownHostException e) {
				// A failed resolution falls back to the private address instead of failing the
				// caller.
				e.printStackTrace();
			}
		}
		return (pvtIP);
	}

	/**
	 * Retrieves the public IP address of a server given the private IP address.
	 * If the private is not represented in the port map, then the original
	 *  address is returned.
	 * @param pvtAddrStr Given private IP address.
	 */
	protected String mapIpAddressProtected (String pvtAddrStr)
	{
		if (m_bEnabled) {
			// Address entries share the port map but hold String values.
			String pubAddrStr = (String) m_portMap.get (pvtAddrStr);
			if (pubAddrStr != null) {
		    	System.out.println ("RMISocketAdapter::mapIpAddressProtected destination IP address mapped"
		    	                  + " from " + pvtAddrStr + " to " + pubAddrStr);
		    	return (pubAddrStr);
			}
		}
		return (pvtAddrStr);
	}


	// Implementation of the RMISocketFactory
	public ServerSocket createServerSocket(int port)
	        throws IOException
	{
		// Port 0 asks for an anonymous port. A "DefaultRMI" entry replaces it so exports land on
		// one fixed port, while an explicit nonzero port passes through. With no entry, 0 is kept.
		if (m_bEnabled && port == 0) {
			Integer Iport = (Integer) m_portMap.get ("DefaultRMI");
			int defport = 0;
			if (Iport != null) defport = Iport.intValue();
			port = defport;
		}
		ServerSocket s = null;
		if (m_svrFactory != null) {
			s = m_svrFactory.createServerSocket (port);
		} else {
			s = new ServerSocket (port);
		}
		// This logs the port actually bound, which differs from the request when 0 was kept.
		System.out.println ("RMISocketAdapter::createServerSocket server socket created on port: " + s.getLocalPort());
		return (s);
	}

	public Socket createSocket(String host, int port)
			throws IOException
	{
		if (m_bEnabled) {
			// The mapping is applied at connect time, so endpoints carrying a private host still
			// reach the mapped public one.
			String pubHost = (String) m_portMap.get (host);
			if (pubHost != null) {
		    	System.out.println ("RMISocketAdapter::createSocket destination IP address mapped"
		    	                  + " from " + host + " to " + pubHost);
				host = pubHost;
			}
		}
		System.out.println ("RMISocketAdapter::createSocket client socket being requested on host: " + host + " and port: " + port);
		if (m_cltFactory != null) {
			return (m_cltFactory.createSocket (host, port));
		} else {
			return (new Socket (host, port));
		}
	}


	// ---------------    Private Members     ----------------
	/** This class is used as a singleton.  Store a static class instance in this static member */
	private static RMISocketAdapter	    s_this       = null;
	private boolean                     m_bEnabled   = false;
	private java.util.HashMap           m_portMap    = null;
	private java.rmi.server.RMIServerSocketFactory m_svrFactory = null;
	private java.rmi.server.RMIClientSocketFactory m_cltFactory = null;

}
