package com.hp.jcore.framework;

import com.hp.jcore.util.ProfileDictionary;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The administrative interface of a server framework.
 */
public interface AdminIF extends Remote
{
	/**
	 * Adds a public property that is kept across restarts.
	 */
	public void addPersistentPublicProperty(String key, String value) throws RemoteException;

	/**
	 * Returns the server's full configuration profile.
	 */
	public ProfileDictionary getServerConfigProperties() throws RemoteException;

	/**
	 * Returns the server's public descriptor.
	 */
	public ServiceDescriptor getServerProperties() throws RemoteException;

	/**
	 * Loads and starts a component.
	 */
	public boolean loadComponent(ComponentInfo info) throws RemoteException;

	/**
	 * Reloads the access list.
	 */
	public void reloadAccessList() throws RemoteException;

	/**
	 * Reloads the component database.
	 */
	public void reloadComponentDB() throws RemoteException;

	/**
	 * Reloads the server components from the component database.
	 */
	public void reloadServerComponentDB() throws RemoteException;

	/**
	 * Removes a persistent public property.
	 */
	public void removePersistentPublicProperty(String key) throws RemoteException;

	/**
	 * Terminates the server.
	 */
	public void terminate() throws RemoteException;

	/**
	 * Unloads a component.
	 */
	public boolean unloadComponent(ComponentInfo info) throws RemoteException;
}
