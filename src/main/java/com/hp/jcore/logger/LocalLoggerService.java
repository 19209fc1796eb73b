/*
 * Keeps one Logger per name for a process and creates each on demand. It also holds the shared
 * properties, client ID and host name that its Loggers and Tracers are built with. getTracer wraps
 * the named Logger in a FormattedTracer. updateProperties, serverBroken and shutdown walk the
 * cached Loggers to push new properties, drop the remote link, or shut them down. After shutdown
 * the map is null, so later lookups throw NullPointerException.
 */
package com.hp.jcore.logger;

import com.hp.jcore.framework.ClientComponentMgr;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.framework.LocalComponentMgr;
import com.hp.jcore.util.PropertyDB;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

public class LocalLoggerService {
	/**
	 * Maps a name to its Logger. Each get and put is synchronized by Hashtable, but the
	 * check-then-put in getLowLevelLogger is not atomic as a whole.
	 */
	private Hashtable m_loggers;
	private RemoteLoggerServiceIF m_remLogger;
	
	private LoggerDB m_pdb;
	private long m_clientID;
	private String m_clientIP;
	private boolean m_bVerbose;
	
	public LocalLoggerService(PropertyDB pdb, boolean bVerbose){
		// Standalone form: no remote logger, and a client ID of -1.
		this(pdb, null, -1, bVerbose);
	}
	
	public LocalLoggerService(PropertyDB pdb, RemoteLoggerServiceIF remLogger, long clientID, boolean bVerbose){
		m_bVerbose = bVerbose;
		m_loggers = new Hashtable();
		m_remLogger = remLogger;
		m_pdb = new LoggerDB(pdb);
		m_clientID = clientID;
		InetAddress hostAddress = null;
		try {
			hostAddress = JCoreFramework.getLocalHost();
			// Holds the host name, not a numeric address. It falls back to "UnknownHost" when the
			// lookup fails.
			m_clientIP = hostAddress.getHostName();
		} catch (UnknownHostException e) {
			m_clientIP = "UnknownHost";
		}	
	}
	
	public LoggerDB getLoggerPDB() {
		return m_pdb;
	}
	
	public String getLocalHostIP() {
		return m_clientIP;
	}
	
	public long getClientID() {
		return m_clientID;
	}
	
	public boolean isVerbose() {
		return m_bVerbose;
	}
	
	/**
	 * A null name returns null. propertyKey only matters when the Logger is first created; a later
	 * call with another key gets the existing Logger unchanged.
	 */
	public Logger getLowLevelLogger(String propertyKey, String name){
		if(name==null)return null;
		Logger logger = (Logger)m_loggers.get(name);
		if(logger==null){
			logger = new Logger(name,propertyKey, this, m_remLogger);
			m_loggers.put(name,logger);
		}
		return logger;
	}
	
	/**
	 * Removes the Logger before shutting it down, so a later lookup by the same name creates a
	 * fresh one.
	 */
	public void closeLogger(String name){
		if(name==null)return;
		Logger logger = (Logger)m_loggers.get(name);
		if(logger!=null){
			m_loggers.remove(name);
			logger.shutdown();
			logger = null;
		}
	}
	
	/**
	 * Client and local managers both register this service under ClientLoggerService.NAME. Any
	 * other manager is asked for the server tracing component, and the cast fails if it returns
	 * another type.
	 */
	public static LocalLoggerService getLocalLoggerService(ComponentMgr mgr){
		LocalLoggerService lls=null;
		if(mgr instanceof ClientComponentMgr){
			lls=(LocalLoggerService)mgr.getInterface(ClientLoggerService.NAME);
		}else if(mgr instanceof LocalComponentMgr){
			lls=(LocalLoggerService)mgr.getInterface(ClientLoggerService.NAME);
		}else{
			lls=(LocalLoggerService)mgr.getInterface("TRACING_SERVER_COMPONENT");
		}
		return lls;
	}
	
	public Tracer getTracer(String category, String propertyKey, String name) {
		Logger logger = getLowLevelLogger(propertyKey,name);
		return new FormattedTracer(m_pdb,propertyKey,logger,category, this, m_clientID, m_clientIP);
	}
	
	public void updateProperties(PropertyDB pdb) {
		// m_pdb is replaced first, so tracers created afterwards use the new set. Existing Loggers
		// then reload from the same object.
		m_pdb = new LoggerDB(pdb);
		Enumeration e=m_loggers.elements();
		while(e.hasMoreElements()) {
			Logger logger = (Logger)e.nextElement();
			logger.reloadProperties(m_pdb);
		}
	}
	
	public void shutdown() {
		Enumeration e = m_loggers.elements();
		while(e.hasMoreElements()){
			Logger logger = (Logger)e.nextElement();
			logger.shutdown();
		}
		m_loggers=null;
	}
	
	public void serverBroken(){
		// Only the first call does anything, because m_remLogger is cleared. Loggers created
		// afterwards are also given a null remote logger.
		if(m_remLogger!=null){
			m_remLogger = null;
			Enumeration e = m_loggers.elements();
			while(e.hasMoreElements()){
				Logger log = (Logger)e.nextElement();
				log.serverBroken();
			}
		}
	}
	
	public Hashtable getLoggers(){
		// Returns the live map, so callers see and affect later changes.
		return m_loggers;
	}
	
}
