/*
 * Client-side RMI stub for LoggerIF. Each call goes through the remote reference with a fixed
 * method hash that the server must accept, and getName's result is cast back to String. Runtime
 * and remote exceptions are rethrown unchanged; any other checked exception is wrapped in
 * UnexpectedException.
 */
package com.hp.jcore.logger;

import java.rmi.server.RemoteStub;

public final class Logger_Stub
    extends RemoteStub
    implements LoggerIF
{
    private static final long serialVersionUID = 2;
    
    private static java.lang.reflect.Method $method_getName_0;
    private static java.lang.reflect.Method $method_log_1;
    
    static {
	// The methods are looked up once at class load. If LoggerIF lacks either one, class
	// initialization fails with NoSuchMethodError.
	try {
	    $method_getName_0 = com.hp.jcore.logger.LoggerIF.class.getMethod("getName", new java.lang.Class[] {});
	    $method_log_1 = com.hp.jcore.logger.LoggerIF.class.getMethod("log", new java.lang.Class[] {com.hp.jcore.logger.LogEntry.class});
	} catch (java.lang.NoSuchMethodException e) {
	    throw new java.lang.NoSuchMethodError(
		"stub class initialization failed");
	}
    }
    
    // constructors
    public Logger_Stub(java.rmi.server.RemoteRef ref) {
	super(ref);
    }
    
    // methods from remote interfaces
    
    // implementation of getName()
    public java.lang.String getName()
	throws java.rmi.RemoteException
    {
	try {
	    // getName takes no arguments, so null is passed as the argument array.
	    Object $result = ref.invoke(this, $method_getName_0, null, 6317137956467216454L);
	    return ((java.lang.String) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of log(LogEntry)
    public void log(com.hp.jcore.logger.LogEntry $param_LogEntry_1)
	throws java.rmi.RemoteException
    {
	try {
	    // The entry is sent as the only element of the argument array, and no result is read.
	    ref.invoke(this, $method_log_1, new java.lang.Object[] {$param_LogEntry_1}, -4020300493266157050L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
}
