package com.hp.jcore.framework;

import com.hp.jcore.util.PropertyDB;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * A logged-in client's remote handle on the server framework.
 */
public interface FrameworkIF extends Remote
{
	/**
	 * Returns the ID the server gave this client.
	 */
	public long getClientID() throws RemoteException;

	/**
	 * Returns the remote interface of the named server component, or null.
	 */
	public Remote getServerInterface(String name) throws RemoteException;

	/**
	 * Returns the names of the server components.
	 */
	public Vector listServerInterfaces() throws RemoteException;

	/**
	 * Renews the client's lease.
	 */
	public boolean renewLease() throws RemoteException;

	/**
	 * Returns the newest version of the server's downloadable components.
	 */
	public ComponentVersion getClientComponentsVersion() throws RemoteException;

	/**
	 * Returns the ComponentInfo of the group's components that are missing or older in compDB.
	 */
	public Vector getOutdatedComponentList(PropertyDB compDB, String group) throws RemoteException;

	/**
	 * Returns the ComponentInfo of the group's components newer than ver.
	 */
	public Vector getOutdatedComponentList(ComponentVersion ver, String group) throws RemoteException;

	/**
	 * Returns the content of a file on the server, or null.
	 */
	public byte[] getFile(String path, String name) throws RemoteException;

	/**
	 * Returns the server's administrative interface.
	 */
	public AdminIF getAdminInterface() throws RemoteException;

	/**
	 * Logs the client off.
	 */
	public void logOff() throws RemoteException;
}
