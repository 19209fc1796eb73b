/*
 * Acts as the client of a service registry reached over plain TCP. Every request opens a new
 * socket to the configured host and port, writes an HTTP/1.0-style POST header followed by a
 * Java-serialized Object array, and reads back either a one-byte status or one serialized reply.
 * Services that register successfully are kept in m_serviceCache, and ReregisterAgent periodically
 * resends that whole cache in one bulk request, switching to a shorter retry interval after a
 * failure. ListenerAgent polls lookup for a descriptor and compares each result with its previous
 * snapshot to report added and removed services. initialize must run before any other call,
 * because it creates the caches and the agent.
 */
package com.hp.jcore.srd;

import com.hp.jcore.framework.DiscoveryModuleIF;
import com.hp.jcore.framework.ServiceChangeListener;
import com.hp.jcore.framework.ServiceCollector;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.util.HashableByteArray;
import com.hp.jcore.util.Monitor;
import com.hp.jcore.util.MultiTimer;
import com.hp.jcore.util.PropertyDB;
import com.hp.jcore.util.TimerListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.server.RemoteObject;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceRegistryDiscoveryModule implements DiscoveryModuleIF {

    public String getName(){
	return m_name;
    }

    public String toString() {
	return m_name;
    }

    public void initialize(PropertyDB config, Monitor monitor){
	if(config == null){
	    m_config = new PropertyDB("srdm");
	}
	else{
	    m_config = config;
	}

	m_monitor = monitor;
	// Defaults are registry localhost:2715, re-registration every 10*60*1000 = 600000 ms and retry
	// every 60000 ms; the listener agent's first poll waits 100 ms.
	m_regAddr = m_config.getString(null, "RegistryHostname", "localhost");
	m_regPort = m_config.getInteger(null, "RegistryPort", 2715);
	m_supportsServiceChangeListeners = m_config.getBoolean(null, "SupportsServiceChangeListeners", true);
	m_initialListenerAgentWait = m_config.getLong(null, "InitialListenerAgentWait", 100);
	m_name = m_config.getString(null, "ModuleName", "ServiceRegistryDiscoveryModule");
	m_reregisterInterval = m_config.getLong(null, "ReregisterInterval", 10 * 60 * 1000);
	m_reregisterRetryInterval = m_config.getLong(null, "ReregisterRetryInterval", 1 * 60 * 1000);
	m_serviceCache = new HashMap();
	m_listeners = new HashMap();
	// Created last because its constructor reads m_reregisterInterval, so the configured value is
	// used rather than the field's default.
	m_reregisterAgent = new ReregisterAgent();
	
    }


    /**
     * The timer is stopped before the bulk deregister so the agent is not resending the services
     * being withdrawn; after this the cache field is null, so no register or deregister call may
     * follow shutdown.
     */
    public void shutdown(){
	m_reregisterAgent.shutdown();
	m_reregisterAgent = null;
	deregisterServices(m_serviceCache);
	m_serviceCache.clear();
	m_serviceCache = null;
    }

    public void setMonitor(Monitor monitor){
	if(m_monitor != null){
	    // The old monitor is told about its replacement before the field switches over.
	    m_monitor.replacedBy(monitor);
	}
	m_monitor = monitor;
    }
    
    /**
     * Performs a single lookup and hands each match to the collector as a rebuilt descriptor plus
     * its deserialized stub; malformed elements are skipped, and an I/O or class error ends
     * discovery quietly, keeping whatever was already added.
     */
    public void discoverAllServices(ServiceCollector sc, ServiceDescriptor sd, int numServices, long timeout, int numRetries) {
      HashableByteArray hba = null;
      Object obj = null;
      ServiceDescriptor foundSd = null;
      
      // look up the matching services
      try{
	  List results = lookup(sd);
	  if(results == null){
	      return;
	  }
	  for(Iterator iter = results.iterator() ; iter.hasNext() ; ){
	      // Each result element is laid out as [0] a HashableByteArray holding the serialized stub
	      // and [1] a Map of string properties.
	      Object[] elem = (Object[])iter.next();
	      if(elem == null){
		  continue;
	      }

	      try{
		  hba = (HashableByteArray)elem[0];
		  // s_stubFilter admits only the listed stub and proxy classes, so any other class in the
		  // bytes is rejected.
		  obj = hba.toObject(s_stubFilter);
		  Map props = (Map)elem[1];
		  foundSd = mapToSd(props);
		  sc.add(foundSd, obj);
	      }
	      catch(ClassCastException e){
		  continue;
	      }
	  }
      }
      catch(ClassNotFoundException ex){
	  // do nothing
      }
      catch(IOException ex){
	  // do nothing
      }
    }

    /**
     * The request body is a one-element Object[] holding the descriptor's property map; any reply
     * that is not a List yields null.
     */
    private List lookup(ServiceDescriptor sd)
      throws java.io.IOException, ClassNotFoundException
    {
      Socket s = connect();
      BufferedInputStream is = new BufferedInputStream(s.getInputStream());
      BufferedOutputStream os = new BufferedOutputStream(s.getOutputStream());
      byte[] content = null;
      
      // marshal the content
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      
      // create a map, serialize, and send it
      Map map = sdToMap(sd);
      oos.writeObject(new Object[]{map});
      oos.flush();
      content = baos.toByteArray();
      oos.close();
      
      // send the HTTP header and marshalled data straight to the socket
      String header = "POST /lookup HTTP/1.0\n" +
	"Content-Length: " + content.length + "\n" +
	"\n";
	// Header lines end in a bare newline, and Content-Length is the size of the body, e.g. a
	// 180-byte serialized array gives "Content-Length: 180", which is why the body is serialized
	// fully into memory first.
	os.write(header.getBytes());
	os.write(content);
	os.flush();
	
	// get return values
	ObjectInputStream ois = new ObjectInputStream(is);
	// The filter must be installed before readObject so that disallowed classes are refused during
	// deserialization, not after it.
	ois.setObjectInputFilter(ServiceRegistry.s_filter);
	Object o = ois.readObject();
	os.close();
	ois.close();
	s.close();
	
	List results = null;
	
	
	if(o != null && o instanceof List){
	    results = (List)o;
	}
	
	return results;
    } // end lookup

    /**
     * service must implement Remote. Its stub is serialized and sent with the property map; only a
     * status byte of 1 counts as success (a closed stream reads as -1). Connection errors are
     * printed and give false.
     */
    public boolean registerService(ServiceDescriptor sd, Object service) {
	boolean rtn = false;
	try{
	    Socket s = connect();
	    BufferedInputStream is = new BufferedInputStream(s.getInputStream());
	    BufferedOutputStream os = new BufferedOutputStream(s.getOutputStream());
	    byte[] content = null;
	    
	    // marshal the content
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ObjectOutputStream oos = new ObjectOutputStream(baos);
	    
	    // create a map, serialize, and send it
	    Map map = sdToMap(sd);
	    // toStub needs the object to be exported; otherwise it throws NoSuchObjectException, an
	    // IOException, which is caught below and gives false.
	    Object stub = RemoteObject.toStub((Remote)service);
	    HashableByteArray hba = HashableByteArray.createFromObject(stub);
	    oos.writeObject(new Object[]{map, hba});
	    oos.flush();
	    content = baos.toByteArray();
	    oos.close();
	    
	    // send the HTTP header and marshalled data straight to the socket
	    String header = "POST /register HTTP/1.0\n" +
		"Content-Length: " + content.length + "\n" +
		"\n";
	    os.write(header.getBytes());
	    os.write(content);
	    os.flush();
	    
	    // get and decode return status
	    int i = is.read();
	    if(i == 1){
		rtn = true;
		// Keyed by the property map, so registering an equal descriptor again replaces the stored
		// stub instead of adding a second entry.
		synchronized(m_serviceCache){
		    m_serviceCache.put(map, hba);
		}
	    }
	    os.close();
	    is.close();
	    s.close();
	    
	    
	}
	catch(UnknownHostException e){
	    e.printStackTrace();
	}
	catch(IOException e){
	    e.printStackTrace();
	}

	return rtn;
    } // end registerService


    /**
     * Uses the same request shape as registerService, sent to /deregister; on success only the
     * property map is used to drop the cache entry, so re-registration of that service stops.
     */
    public boolean deregisterService(ServiceDescriptor sd, Object service) {
	boolean rtn = false;
	
	try{
	    Socket s = connect();
	    BufferedInputStream is = new BufferedInputStream(s.getInputStream());
	    BufferedOutputStream os = new BufferedOutputStream(s.getOutputStream());
	    byte[] content = null;
	    
	    // marshal the content
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ObjectOutputStream oos = new ObjectOutputStream(baos);
	    
	    // create a map, serialize, and send it
	    Map map = sdToMap(sd);
	    
	    Object stub = RemoteObject.toStub((Remote)service);
	    HashableByteArray hba = HashableByteArray.createFromObject(stub);
	    
	    oos.writeObject(new Object[]{map, hba});
	    oos.flush();
	    content = baos.toByteArray();
	    oos.close();
	    
	    // send the HTTP header and marshalled data straight to the socket
	    String header = "POST /deregister HTTP/1.0\n" +
		"Content-Length: " + content.length + "\n" +
		"\n";
	    os.write(header.getBytes());
	    os.write(content);
	    os.flush();
	    
	    
	    // get and decode return status
	    int i = is.read();
	    if(i == 1){
		rtn = true;
		synchronized(m_serviceCache){
		    m_serviceCache.remove(map);
		}
	    }
	    os.close();
	    is.close();
	    s.close();
	    
	}
	catch(UnknownHostException e){
	    e.printStackTrace();
	}
	catch(IOException e){
	    e.printStackTrace();
	}
	
	return rtn;
    } // end deregisterService
    
    
    public boolean supportsServiceChangeListeners(){
	return m_supportsServiceChangeListeners;
    }

    /**
     * m_listeners maps each listener to its own map of descriptor to agent. Adding an existing
     * listener and descriptor pair again does nothing, and the new frequency is not applied.
     */
    public void addServiceChangeListener(ServiceDescriptor sd, ServiceChangeListener listener, long frequency) {
	if(!m_supportsServiceChangeListeners){
	    throw new UnsupportedOperationException(m_name + " does not support service change listeners.");
	}
	if(m_listeners.containsKey(listener)){
	    Map m = (Map)m_listeners.get(listener);
	    if(!m.containsKey(sd)){
		ListenerAgent agent = new ListenerAgent(sd, listener, frequency);
		m.put(sd, agent);
	    }
	}
	else{
	    HashMap m = new HashMap();
	    ListenerAgent agent = new ListenerAgent(sd, listener, frequency);
	    m.put(sd, agent);
	    m_listeners.put(listener, m);
	}
    }
   
    /**
     * Stops that pair's agent and removes the listener entirely once its last descriptor is gone;
     * pairs that are not present are ignored.
     */
    public void removeServiceChangeListener(ServiceDescriptor sd, ServiceChangeListener listener) {
	if(!m_supportsServiceChangeListeners){
	    throw new UnsupportedOperationException(m_name + " does not support service change listeners.");
	}
	ListenerAgent agent = null;
	if(m_listeners.containsKey(listener)){
	    Map m = (Map)m_listeners.get(listener);
	    if(m.containsKey(sd)){
		agent = (ListenerAgent)m.remove(sd);
		agent.stop();
		if(m.isEmpty()){
		    m_listeners.remove(listener);
		}
	    }
	}
    }
    
    /**
     * Sends the whole map of property map to stub bytes in one /bulkRegister request and returns
     * true only for status byte 1; the raw byte is traced, where -1 means the registry closed
     * without answering.
     */
    private boolean registerServices(Map services) {
	boolean rtn = false;
	try{
	    Socket s = connect();
	    BufferedInputStream is = new BufferedInputStream(s.getInputStream());
	    BufferedOutputStream os = new BufferedOutputStream(s.getOutputStream());
	    byte[] content = null;
	    
	    // marshal the content
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ObjectOutputStream oos = new ObjectOutputStream(baos);
	    oos.writeObject(new Object[]{services });
	     
	    oos.flush();
	    content = baos.toByteArray();
	    oos.close();
	    
	    // send the HTTP header and marshalled data straight to the socket
	    String header = "POST /bulkRegister HTTP/1.0\n" +
		"Content-Length: " + content.length + "\n" +
		"\n";
	    os.write(header.getBytes());
	    os.write(content);
	    os.flush();
	    
	    // get and decode return status
	    int i = is.read();
	    if(m_monitor != null) {
              m_monitor.trace("return value from bulkRegister command = " 
		+ i);
	    }
	    if(i == 1){
		rtn = true;
	    }
	    os.close();
	    is.close();
	    s.close();
	    
	    
	}
	catch(UnknownHostException e){
	    e.printStackTrace();
	}
	catch(IOException e){
	    e.printStackTrace();
	}

	return rtn;
    } // end registerServices

    /**
     * Bulk counterpart of deregisterService, sent to /bulkDeregister; shutdown uses it to withdraw
     * every cached service at once.
     */
    private boolean deregisterServices(Map services) {
	boolean rtn = false;
	try{
	    Socket s = connect();
	    BufferedInputStream is = new BufferedInputStream(s.getInputStream());
	    BufferedOutputStream os = new BufferedOutputStream(s.getOutputStream());
	    byte[] content = null;
	    
	    // marshal the content
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ObjectOutputStream oos = new ObjectOutputStream(baos);
	    oos.writeObject(new Object[]{services });
	     
	    oos.flush();
	    content = baos.toByteArray();
	    oos.close();
	    
	    // send the HTTP header and marshalled data straight to the socket
	    String header = "POST /bulkDeregister HTTP/1.0\n" +
		"Content-Length: " + content.length + "\n" +
		"\n";
	    os.write(header.getBytes());
	    os.write(content);
	    os.flush();
	    
	    // get and decode return status
	    int i = is.read();
	    if(i == 1){
		rtn = true;
	    }
	    os.close();
	    is.close();
	    s.close();
	    
	    
	}
	catch(UnknownHostException e){
	    e.printStackTrace();
	}
	catch(IOException e){
	    e.printStackTrace();
	}

	return rtn;
    } // end deregisterServices

    private Socket connect() 
      throws java.net.UnknownHostException, java.io.IOException
    {
	// The host name is resolved on every request, so an unknown host surfaces as
	// UnknownHostException from each call rather than once at initialize.
	return new Socket(m_regAddr, m_regPort);
    } // end connect

    /**
     * Every key and value must be a String; any other type throws ClassCastException, which
     * discoverAllServices catches to skip that element.
     */
    private ServiceDescriptor mapToSd(Map map){
	ServiceDescriptor sd = new ServiceDescriptor();
	String key = null;
	String val = null;
	for(Iterator i = map.keySet().iterator(); i.hasNext() ; ){
	    key = (String)i.next();
	    val = (String)map.get(key);
	    sd.setStringValue(key, val);
	}
	
	return sd;
    }

    /**
     * The resulting HashMap serves as a cache and diff key, so two descriptors with equal
     * key/value pairs count as the same service.
     */
    private Map sdToMap(ServiceDescriptor sd){
	Map map = new HashMap();
	String key = null;
	String val = null;
	for(Enumeration e = sd.keys(); e.hasMoreElements() ; ){
	    key = (String)e.nextElement();
	    val = sd.getStringValue(key);
	    map.put(key, val);
	}
	return map;
    }

    /**
     * Each firing snapshots the cache under its lock and sends the snapshot without holding the
     * lock, so register and deregister calls are not blocked during the network round trip. With
     * the defaults it runs every 600000 ms, then every 60000 ms after a failure until one attempt
     * succeeds.
     */
    private class ReregisterAgent implements TimerListener {

	public ReregisterAgent() {
	    m_mt = new MultiTimer(m_reregisterInterval, this, "ServiceRegistryDiscoveryModule-ReregisterAgent");
	}

	private MultiTimer m_mt = null;
	private volatile boolean m_retryMode = false;

	public void timerFired(EventObject e) {
	    HashMap services;
	    synchronized(m_serviceCache){
		// A shallow copy: the keys and stub byte arrays are shared with the cache, but later puts
		// and removes do not affect this request.
		services = (HashMap)m_serviceCache.clone();
	    }
	    boolean success = registerServices(services);
	    if(success == false) {
		if(m_monitor != null) {
		    m_monitor.trace("Unable to re-regisister service(s) at " 
			+ new Date().toString());
		}
		// the register failed, use the retry interval
		m_retryMode = true;
		// The timer is replaced rather than reset, and the old one is stopped first so that two
		// timers do not both drive this agent.
		m_mt.stop();
		m_mt = new MultiTimer(m_reregisterRetryInterval, this, "ServiceRegistryDiscoveryModule-ReregisterAgent");
		if(m_monitor != null) {
		    m_monitor.trace("Resetting MT to " + m_reregisterRetryInterval);
		}
	    }
	    else {
		if(m_monitor != null) {
		    m_monitor.trace("Successfully re-regisistered service(s) at "
		      + (new Date().toString()));
		}
		// m_retryMode makes the switch back happen only on the first success after a failure, not
		// on every successful run.
		if(m_retryMode == true) {
		    m_retryMode = false;
		    m_mt.stop();
		    m_mt = new MultiTimer(m_reregisterInterval, this, "ServiceRegistryDiscoveryModule-ReregisterAgent");
		    if(m_monitor != null) {
		        m_monitor.trace("Resetting MT to " + m_reregisterInterval);
		    }
		}
	    }
	}

	public void shutdown() {
	    m_mt.stop();
	    m_mt = null;
	}

    }

    /**
     * The first poll comes after m_initialListenerAgentWait; the timer is then replaced once with
     * the caller's interval. m_cache holds the previous poll's results, keyed by property map.
     */
    private class ListenerAgent implements TimerListener {
	
	private ServiceDescriptor m_sd;
	private ServiceChangeListener m_listener;
	private long m_interval;
	private HashMap m_cache;
	private MultiTimer m_timer;
	
	public ListenerAgent(ServiceDescriptor sd, ServiceChangeListener listener, long interval){
	    m_sd = sd;
	    m_listener = listener;
	    m_interval = interval;
	    m_cache = new HashMap();
	    m_timer = new MultiTimer(m_initialListenerAgentWait, this, "ServiceRegistryDiscoveryModule-ListenerAgent");
	}
	
	public synchronized void stop(){
	    m_stopped = true;
	    m_timer.stop();
	    m_cache.clear();
	    m_cache = null;
	    m_listener = null;
	    m_sd = null;
	}
	
	/**
	 * Synchronized together with stop, so a firing never sees fields half-cleared; the m_stopped
	 * check makes a firing that was queued before stop return without polling.
	 */
	public synchronized void timerFired(EventObject evt) {
	    
	    if(m_stopped){
		return;
	    }

	    try{
		List results = lookup(m_sd);
		// A non-List reply leaves the snapshot unchanged and sends no events, but the finally
		// block still moves the timer to the regular interval.
		if(results == null){
		    return;
		}
		HashMap current = new HashMap();
		for(Iterator iter = results.iterator() ; iter.hasNext() ; ){
		    Object o = iter.next();
		    if(o == null){
			continue;
		    }
		    
		    try{
			Object[] elem = (Object[])o;
			HashableByteArray hba = (HashableByteArray)elem[0];
			Map props = (Map)elem[1];
			current.put(props, hba);
		    }
		    catch(ClassCastException e){
			continue;
		    }
		}
		// walk thru the previous cache results to find whats gone
		Set vanished = ((HashMap)m_cache.clone()).keySet();
		vanished.removeAll(current.keySet());
		for(Iterator iter = vanished.iterator() ; iter.hasNext() ; ){
		    Map props = (Map)iter.next();
		    m_listener.serviceRemoved(mapToSd(props));
		}
		// walk thru the current list and find whats new
		Set found = ((HashMap)current.clone()).keySet();
		found.removeAll(m_cache.keySet());
		for(Iterator iter = found.iterator() ; iter.hasNext() ; ){
		    Map props = (Map)iter.next();
		    HashableByteArray hba = (HashableByteArray)current.get(props);
		    m_listener.serviceAdded(mapToSd(props), 
		      (Remote)hba.toObject(s_stubFilter));
		}
		// put the current listing into the cache
		m_cache.clear();
		m_cache = current;
	    }
	    catch(ClassNotFoundException e){
		// ignore for now
	    }
	    catch(IOException e){
		// ignored for now
	    }
	    finally{
		// cycle the timer
		if(m_first && !m_stopped){
		    // The !m_stopped guard keeps a stopped agent from getting a fresh timer.
		    m_first = false;
		    m_timer.stop();
		    m_timer = new MultiTimer(m_interval, this, "ServiceRegistryDiscoveryModule-ListenerAgent");
		}
	    }
	}
	
	/**
	 * Includes the next scheduled poll time read from the current timer.
	 */
	public synchronized String toString(){
	    if(!m_stopped){
		return "ListenerAgent{ listener=" 
		  + m_listener.getClass().getName() 
		  + " properties=" 
		  + m_sd.toString() 
		  + " interval=" 
		  + m_interval 
		  + " nextLookup=" 
		  + new Date(m_timer.getScheduledTime()).toString() 
		  + "}";
	    }

	    return "ListenerAgent{ STOPPED! }";
	}

	/**
	 * m_stopped is set only by stop; m_first stays true until the first firing has switched the
	 * timer.
	 */
	private volatile boolean m_stopped = false;
	private volatile boolean m_first = true;
    } // end ListenerAgent class

    /**
     * The classes of a registered service's stub; any other class is rejected.
     */
    private static final ObjectInputFilter s_stubFilter = ObjectInputFilter.Config.createFilter(
	"maxdepth=10;com.hp.jcore.framework.LoginIF;java.rmi.Remote;java.lang.reflect.Proxy;jdk.proxy*;"
	+ "java.rmi.server.RemoteObjectInvocationHandler;java.rmi.server.RemoteObject;!*");
    private String m_name = "ServiceRegistryDiscoveryModule";
    private String m_regAddr;
    private int m_regPort;
    private boolean m_supportsServiceChangeListeners = true;
    private long m_initialListenerAgentWait = 100;
    private Monitor m_monitor = null;
    private PropertyDB m_config = null;
    private long m_reregisterInterval = 10 * 60 * 1000; 
    private long m_reregisterRetryInterval = 1 * 60 * 1000;
    private ReregisterAgent m_reregisterAgent = null;
    /**
     * Maps property map to stub bytes for each service the registry accepted; every access
     * synchronizes on this map because the reregister timer reads it too.
     */
    private HashMap m_serviceCache = null;
    /**
     * Maps each listener to a map of descriptor to its ListenerAgent.
     */
    private HashMap m_listeners = null;

}
