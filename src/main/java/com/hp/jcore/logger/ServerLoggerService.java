package com.hp.jcore.logger;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ClientInstance;
import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.EventMap;
import com.hp.jcore.framework.ServerComponent;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 *  A component that instantiates a local and remote loggerService.
 *  It is similar to the ServerNamingService class in that it
 *  keeps an instance of a remote service and passes requests
 * to it as they come in.
 *
 */

public class ServerLoggerService extends ServerComponent {

  public ServerLoggerService() { super(); }
	/**
	 * Both queue servicers are static, so every instance of this component shares them, and any
	 * instance's shutdown() shuts them down.
	 */
	private static LogQServicer _logQServer = new LogQServicer();
	private static LogQServicer _compressedLogQServer = new CompressedLogQServicer();

  public static final String NAME = "TRACING_SERVER_COMPONENT";

	@Override
  public String getName() { return NAME; }

	@Override
  public Object getInterface() { return m_local; }

	@Override
  public Remote getServerInterface() { return m_remote; }

    public static LogQServicer getLogQServicer() {
        return _logQServer;
    }

    public static LogQServicer getCompressedLogQServicer() {
        return _compressedLogQServer;
    }

	@Override
  public void initialize(ComponentInfo info, ComponentMgr mgr) {
		super.initialize(info, mgr);
		PropertyDB pdb = null;
		// LOGGERS is passed as the default for the LOGGER_FILE entry, and the name is also handed
		// to the remote service.
		String lpfname = info.getString(null, LOGGERFILE, LOGGERS);
		File file = new File(lpfname);
		// If the file cannot be opened, a PropertyDB named LOGGERS is used instead, so startup
		// continues.
		try { pdb = new PropertyDB(file); } catch (IOException e)
		  { pdb = new PropertyDB(LOGGERS); }
		m_local = new LocalLoggerService(pdb, mgr.isVerbose());
		// The remote service is skipped when DisableRemoteLoggerService is true. It stays null
		// after a RemoteException, and every later use of m_remote checks for null.
		if (!info.getBoolean(null, "DisableRemoteLoggerService", false)) {
		  try { m_remote = new RemoteLoggerService(m_local, lpfname,
		      mgr.isVerbose()); }
		  catch(java.rmi.RemoteException e)
		  { System.out.println(e); m_remote = null; }
        }
	  // EVENT_SERVER may be missing. Then no listener is registered, and client exits release no
	  // remote resources.
	  m_evSvr = (LocalEventServer)mgr.getInterface("EVENT_SERVER");
	  // listen for both client events handled in processEvent (16 and 8)
      m_FAdapter = new FrameworkAdapter(24L);
	  // The mask 24 is 16 | 8, the two IDs checked in processEvent.
	  if (m_evSvr != null) m_evSvr.addListener("Framework", m_FAdapter);
	}

	@Override
  public void shutdown() {
		// The listener is removed first, so no client event reaches m_remote while all its client
		// resources are being released.
		if (m_evSvr != null) m_evSvr.removeListener("Framework", m_FAdapter);
        if (m_remote != null) m_remote.releaseAllClientResources();
		m_local.shutdown();
		// Kill the two LogQueue servers
		_logQServer.shutdown();
		_compressedLogQServer.shutdown();
		super.shutdown();
	}

	/**
	 * An event listener for Framework events.
	 * When a client goes away, the remote logger service is told to
	 * release all resources it holds for that client.
	 */
	class FrameworkAdapter extends LocalEventListener {

	    public FrameworkAdapter(long idMask) {
            super(idMask);
        }

	  public void processEvent(SEvent event) {
	    long id = event.getID();

	    if(id == EventMap.CLIENTDEAD ||
               id == EventMap.CLIENTLOGOFF) {

	    	// The payload is cast without a check, so any other payload type throws
	    	// ClassCastException.
	    	ClientInstance ci = (ClientInstance)event.getPayload();
            long clientID;
            // Release remote logger resources for the terminated client.
            try {
              clientID = ci.getClientID();
              if (m_remote != null) m_remote.releaseClientResources(clientID);
            } catch (RemoteException e) {
              // A RemoteException from either call is reported as client -1.
              clientID = -1;
            }
            System.out.println("Remove all remote loggers for client: " + clientID);
	    }
	  }
	}
	// =================================================================
	// ivars
	// =================================================================
	private LocalLoggerService m_local;
	private RemoteLoggerService m_remote;
	private LocalEventServer m_evSvr;
	private FrameworkAdapter m_FAdapter;
	private static final String LOGGERS = "Loggers.prp";
	private static final String LOGGERFILE = "LOGGER_FILE";
}
