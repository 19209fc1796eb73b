package com.hp.jcore.framework;

import com.hp.jcore.util.ProfileDictionary;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.util.Vector;

public class JCoreAdmin extends JCoreUnicastRemoteObject implements AdminIF
{
/**
* Constructor,
*/

  public JCoreAdmin( ServerFramework server) throws RemoteException{
	super(ServiceManager.getSuggestedRemotePort());
	m_fw = server;
	ServiceDescriptor sd = m_fw.getServiceDescriptor();
	m_hostAddress = sd.setLocalHost();
	sd.defineDefaultPublicProperties();
  }      // ------------------------ JCoreAdmin ----------------------

/**
* Terminate service via RMI.
* Requested either from a remote or local caller.
* Terminate requests from remote callers are only processed
* if the request originated from the same computer where the
* service is running.
*
* @exception       RemoteException
*/

  public void terminate() throws RemoteException{
	 String caller = null;
	 try {
		caller =  getClientHost();
	 }
	 catch (ServerNotActiveException snae) {
		caller = (m_hostAddress != null) ? m_hostAddress.getHostAddress() : "localhost";
	 }
	 String serviceName = m_fw.getServiceDescriptor().getServiceName();
	 m_fw.log(3,serviceName + " received terminate from " + caller);

	 if (m_hostAddress != null && ! isLocalCaller(caller)) {
		  m_fw.log(4,"Invalid shutdown client: hostName=" + m_hostAddress.getHostName() +
			   " hostAddress=" + m_hostAddress.getHostAddress() +
			   " client=" + caller);
		  m_fw.log(8,"Ignoring shutdown request.");
		  return;
	 }

	 m_fw.terminate();
  }      // ----------------------- terminate -------------------------

/**
* Get properties of service via RMI.
*
* @return           service descriptor
* @exception       RemoteException
*/

  public ServiceDescriptor getServerProperties()throws RemoteException{
	return m_fw.getServiceDescriptor();
  }      // ------------------ getServerProperties  -------------------

  public void addPersistentPublicProperty(String key,String value)throws RemoteException {
	m_fw.addPersistentPublicProperty(key,value);
  }      // ----------------- addPersistentPublicProperty ----------------

  /**
  * Remove public property from ServiceDescriptor.
  * @param key name to remove from services public properties
  */

  public void removePersistentPublicProperty(String key)throws RemoteException {
	m_fw.removePersistentPublicProperty(key);
  }      // ----------------- removePersistentPublicProperty -----------------

/**
* Get server configuration profile values via RMI.
*
* @return           dictionary of profile values
* @exception       RemoteException
*/

 public ProfileDictionary getServerConfigProperties()throws RemoteException{
	return m_fw.getProfile();
  }      // ------------------- getServerConfigProperties --------------------

/**
* Load component represented by input ComponentInfo object.
*
* @param          info input information object
* @exception       RemoteException
* @see             ComponentInfo
*/

  public boolean loadComponent( ComponentInfo info)throws RemoteException{
	return m_fw.loadComponent( info);
  }

/**
* Unload component represented by input ComponentInfo object.
*
* @exception       RemoteException
* @see             ComponentInfo
*/

  public boolean unloadComponent( ComponentInfo info)throws RemoteException{
	return m_fw.unloadComponent( info);
  }

/**
* Reload access list; currently does nothing.
*
* @exception       RemoteException
*/

  public void reloadAccessList()throws RemoteException{
  }

/**
* Reload database containing auto-loaded components and
* process the components specified in it.
*
* @exception       RemoteException
*/

  public void reloadComponentDB()throws RemoteException{
	m_fw.processDB();
  }     // ----------------------- reloadComponentDB -----------------------

/**
* Reload database containing server components that will be
* attached to destination service.
* This will reload the server components database and create a
* new set of components based on the new database.
* In order to properly reload server components in a running service,
* the following steps are taken.
* The service temporarily halts accepting client connections.
* The service unloads the old server components.
* The service reloads the server components database.
* The service loads the server components in the new database.
* The service starts the new server components.
* The service resumes accepting client connections.
*
* @exception       RemoteException
*/

  public void reloadServerComponentDB()throws RemoteException{
	// 
	// disable client access 
	// 
	 m_fw.disableClientAccess(true);
	 // 
	 // unload the old component
	 //
	ServerComponentMgr mgr = m_fw.getComponentMgr();
	mgr.unloadComponents();
	//
	// reload database
	//
	m_fw.reloadServerComponentsDB();
	//
	// load the ServerComponentMgr with the new list of components
	//
	mgr.loadComponents(null,new CFMonitorAdapter());
	//
	// start components
	//
	mgr.startComponents();
	//
	// reenable client access 
	//
	m_fw.enableClientAccess();
  }     // ------------------------- reloadServerComponentDB  -------------------------

//--------------------------------------------------------------
  /**
  * Monitor that ignores all framework callbacks.
  */
  class CFMonitorAdapter implements  ClientFrameworkMonitor {
	public void foundMatchingService() {
	}

	public void loginComplete(int logonStatus) {
	}

	public void outOfDateComponents(Vector vInfo) {
	}

	public void componentDownloaded(ComponentInfo info, boolean bSuccess) {
	}

	public void componentsUpToDate(Vector vInfo) {
	}

	public void componentLoaded(ComponentInfo info, boolean bSuccess) {
	}

	public void componentStarted(ComponentInfo info, boolean bSuccess) {
	}

	public void componentShutdown(ComponentInfo info) {
	}
  }
   //---------------------------------------------------------------

  /**
  * Determine if calling host is same as service host.
  * This determines if requests originate from a local caller.
  * @param client client remote host name
  * @return true if the client is from the service host
  */

  public boolean isLocalCaller(String client) {
	if (m_hostAddress == null) {
	   return true;
	}

	String addr = m_hostAddress.getHostAddress();

	if (client.equals(addr)) return true;

	addr = m_hostAddress.getHostName();

	return (client.equals(addr)) ? true : false;
  }

//---------------------------------------------------------------
  private InetAddress m_hostAddress;
  private ServerFramework m_fw;

}
