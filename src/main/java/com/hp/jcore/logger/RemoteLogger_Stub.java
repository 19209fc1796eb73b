/*
 * Client-side RMI stub for RemoteLoggerIF, which has a single log call. The call is forwarded
 * through the remote reference with a fixed method hash that the server must accept. Runtime and
 * remote exceptions are rethrown unchanged; other checked exceptions are wrapped in
 * UnexpectedException.
 */
package com.hp.jcore.logger;

import java.rmi.Remote;
import java.rmi.server.RemoteStub;

public final class RemoteLogger_Stub
    extends RemoteStub
    implements RemoteLoggerIF, Remote
{
    private static final long serialVersionUID = 2;
    
    private static java.lang.reflect.Method $method_log_0;
    
    static {
	// Resolved once at class load. If the interface has no log(LogEntry), initialization fails
	// with NoSuchMethodError.
	try {
	    $method_log_0 = com.hp.jcore.logger.RemoteLoggerIF.class.getMethod("log", new java.lang.Class[] {com.hp.jcore.logger.LogEntry.class});
	} catch (java.lang.NoSuchMethodException e) {
	    throw new java.lang.NoSuchMethodError(
		"stub class initialization failed");
	}
    }
    
    // constructors
    public RemoteLogger_Stub(java.rmi.server.RemoteRef ref) {
	super(ref);
    }
    
    // methods from remote interfaces
    
    // implementation of log(LogEntry)
    public void log(com.hp.jcore.logger.LogEntry $param_LogEntry_1)
	throws java.rmi.RemoteException
    {
	try {
	    ref.invoke(this, $method_log_0, new java.lang.Object[] {$param_LogEntry_1}, -4020300493266157050L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
}
