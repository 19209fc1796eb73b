/*
 * Server-side remote service that lets clients log through the server's loggers. createReflector
 * wraps a named local Logger in a RemoteLogger tied to the calling client's ID and host, and keeps
 * it in m_remLoggers. The three release methods log a shutdown line and drop such reflectors.
 * reloadProperties rereads the properties file and pushes it to the local service.
 * getComponentStatus reports health from a stored status plus a check of the private fields.
 */
package com.hp.jcore.logger;

import com.hp.jcore.framework.ComponentStatusIF;
import com.hp.jcore.framework.JCoreUnicastRemoteObject;
import com.hp.jcore.framework.ServiceManager;
import com.hp.jcore.framework.StatusContainer;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.util.Enumeration;
import java.util.Vector;

public class RemoteLoggerService extends com.hp.jcore.framework.JCoreUnicastRemoteObject implements RemoteLoggerServiceIF, ComponentStatusIF{

	public RemoteLoggerService(LocalLoggerService localLogger, String lpfname, boolean bVerbose) throws RemoteException {
		// The export port comes from ServiceManager. The runtime status starts as code 2 with the
		// message "OK".
		super(ServiceManager.getSuggestedRemotePort());
		m_localLogger=localLogger;
		m_remLoggers=new Vector();
		m_lpfname=lpfname;
		m_bVerbose=bVerbose;
		m_runtimeStatus = new StatusContainer(2,0,new String[]{"OK"});
	}
	
	public RemoteLoggerIF createReflector(long clientID, String propertyKey, String name) {
		try {
			// Throws ServerNotActiveException when the call does not come from a remote client;
			// then null is returned and nothing is created.
			String clientIP = JCoreUnicastRemoteObject.getClientHost();
			if(m_bVerbose){
				System.err.println("Creating logging reflector for remote client: ID="+clientID+"  IP="+clientIP+" PropertyKey="+propertyKey);
			}
			Logger log = m_localLogger.getLowLevelLogger(propertyKey,name);
			// This is logged before the reflector is built, so the line appears even when
			// construction fails.
			log.log(new LogEntry("RemoteLogger",2,"New client reflecting to this logger",clientID,clientIP));
			RemoteLogger rl = null;
			try{
				rl = new RemoteLogger(log, clientID, clientIP);
				m_remLoggers.addElement(rl);
			}catch(RemoteException re){
				rl = null;
			}
			return rl;
		} catch (ServerNotActiveException snae) {
			return null;
		}
	}
	
	public void reloadProperties() throws RemoteException {
		PropertyDB pdb = null;
		File file = new File(m_lpfname);
		try {
			pdb = new PropertyDB(file);
		} catch (IOException e) {
			// The fallback name here is "Loggers", without the .prp suffix that
			// ClientLoggerService uses.
			pdb = new PropertyDB(LOGGERS);
		}
		m_localLogger.updateProperties(pdb);
	}

	public com.hp.jcore.framework.StatusContainer getComponentStatus(boolean probe) throws java.rmi.RemoteException {
		// With probe set, stored codes 1, 4, 5 and 6 are returned as is. Any other code triggers
		// the field check, giving code 4 if any field is null and (2,0,"OK") otherwise. Without
		// probe, the stored status is copied.
		if(probe){
			if(m_runtimeStatus==null){
				return new com.hp.jcore.framework.StatusContainer(4,0,new String[]{"Runtime status is null. This should never happen."});
			}else if(m_runtimeStatus.getGeneralStatus()!=5 &&
					m_runtimeStatus.getGeneralStatus()!=6 &&
					m_runtimeStatus.getGeneralStatus()!=4 &&
					m_runtimeStatus.getGeneralStatus()!=1){
				if(m_remLoggers==null || m_localLogger==null || m_lpfname==null){
					return new com.hp.jcore.framework.StatusContainer(4,0,new String[]{"Private members are null."});
				}else{
				    return new com.hp.jcore.framework.StatusContainer(2,0,new String[]{"OK"});
				}
			}else{
				return new com.hp.jcore.framework.StatusContainer(m_runtimeStatus.getGeneralStatus(),m_runtimeStatus.getDetailStatus(),m_runtimeStatus.getMessage());
			}
		}else{
			return new com.hp.jcore.framework.StatusContainer(m_runtimeStatus.getGeneralStatus(),m_runtimeStatus.getDetailStatus(),m_runtimeStatus.getMessage());
		}
    }

	public long getSuggestedTimeout() throws java.rmi.RemoteException {
    	return m_statusTimeout;
    }
    
    /**
     * Fixed value returned by getSuggestedTimeout.
     */
    private long m_statusTimeout = 30000;
    private com.hp.jcore.framework.StatusContainer m_runtimeStatus = null;
    private Vector m_remLoggers;
    private LocalLoggerService m_localLogger;
    private String m_lpfname;
	private boolean m_bVerbose;
	private static final String LOGGERS="Loggers";
    	
	/**
	 * Removes at most one reflector: the first whose client ID and name both match. The loop stops
	 * right after removeElement, so the enumeration is not advanced over the changed Vector. No
	 * match does nothing.
	 */
	public void releaseReflector(long clientID,String name){
		Enumeration e = m_remLoggers.elements();
		boolean bFound = false;
		while(!bFound && e.hasMoreElements()){
			RemoteLogger log = (RemoteLogger)e.nextElement();
			if(log.getClientID()==clientID && log.getName().equals(name)){
				Logger llog = log.getLocalLogger();
				llog.log(new LogEntry("RemoteLogger",2,"Reflector shutting down",clientID, log.getClientIP()));
				m_remLoggers.removeElement(log);
				bFound = true;
			}
		}
	}
	
	public void releaseClientResources(long clientID){
		// Matches are gathered into a separate Vector first because releaseReflector removes from
		// m_remLoggers, which would disturb an enumeration over it. Two reflectors with the same
		// ID and name are removed one per call.
		Vector v = new Vector();
		Enumeration e = m_remLoggers.elements();
		while(e.hasMoreElements()){
			RemoteLogger log = (RemoteLogger)e.nextElement();
			if(log.getClientID() == clientID)v.addElement(log);
		}
		if(v.size()>0){
			Enumeration e1 = v.elements();
			while(e1.hasMoreElements()){
				RemoteLogger log = (RemoteLogger)e1.nextElement();
				releaseReflector(clientID,log.getName());
			}
		}
	}
	
	public void releaseAllClientResources(){
		// Copies every reflector first, then releases each one by its own client ID and name.
		Vector v = new Vector();
		Enumeration e = m_remLoggers.elements();
		while(e.hasMoreElements()){
			RemoteLogger log = (RemoteLogger)e.nextElement();
			v.addElement(log);
		}
		if(v.size()>0){
			Enumeration e1 = v.elements();
			while(e1.hasMoreElements()){
				RemoteLogger log = (RemoteLogger)e1.nextElement();
				releaseReflector(log.getClientID(),log.getName());
			}
		}
	}
    
}
