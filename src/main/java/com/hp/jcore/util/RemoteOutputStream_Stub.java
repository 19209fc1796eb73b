/*
 * Client-side proxy for RemoteOutputStreamIF. Each method forwards its call through the inherited
 * RemoteRef with a cached Method, a boxed argument array and a fixed long hash. Every operation is
 * void, so only exceptions come back to the caller. Method handles are resolved once when the
 * class loads. Runtime exceptions and each method's declared checked exception pass through, and
 * other checked exceptions are wrapped in UnexpectedException.
 */
package com.hp.jcore.util;

import java.rmi.Remote;
import java.rmi.server.RemoteStub;

public final class RemoteOutputStream_Stub
    extends RemoteStub
    implements RemoteOutputStreamIF, Remote
{
    /**
     * A fixed value of 2 keeps serialized stubs compatible between sender and receiver.
     */
    private static final long serialVersionUID = 2;    
    /**
     * Numbering starts at 1; the three write overloads are 5, 6 and 7, distinguished only by their
     * parameter lists.
     */
    private static java.lang.reflect.Method $method_close_1;
    private static java.lang.reflect.Method $method_flush_2;
    private static java.lang.reflect.Method $method_print_3;
    private static java.lang.reflect.Method $method_println_4;
    private static java.lang.reflect.Method $method_write_5;
    private static java.lang.reflect.Method $method_write_6;
    private static java.lang.reflect.Method $method_write_7;
    
    static {
	try {
	    // Each lookup needs the exact parameter types of the interface method, since getMethod
	    // matches on them.
	    $method_close_1 = com.hp.jcore.util.RemoteOutputStreamIF.class.getMethod("close", new Class[] {});
	    $method_flush_2 = com.hp.jcore.util.RemoteOutputStreamIF.class.getMethod("flush", new Class[] {});
	    $method_print_3 = com.hp.jcore.util.RemoteOutputStreamIF.class.getMethod("print", new Class[] {java.lang.String.class});
	    $method_println_4 = com.hp.jcore.util.RemoteOutputStreamIF.class.getMethod("println", new Class[] {java.lang.String.class});
	    $method_write_5 = com.hp.jcore.util.RemoteOutputStreamIF.class.getMethod("write", new Class[] {int.class});
	    $method_write_6 = com.hp.jcore.util.RemoteOutputStreamIF.class.getMethod("write", new Class[] {byte[].class});
	    $method_write_7 = com.hp.jcore.util.RemoteOutputStreamIF.class.getMethod("write", new Class[] {byte[].class, int.class, int.class});
	} catch (java.lang.NoSuchMethodException e) {
	    // A missing signature stops the class from loading, instead of surfacing later as a failed
	    // call.
	    throw new java.lang.NoSuchMethodError(
		"stub class initialization failed");
	}
    }

    // constructors
    public RemoteOutputStream_Stub(java.rmi.server.RemoteRef ref) {
	// The reference is stored by RemoteStub as the ref field that every method uses.
	super(ref);
    }

    // methods from remote interfaces

    // implementation of close()
    public void close()
	throws java.io.IOException, java.rmi.RemoteException
    {
	try {
	    // RemoteOutputStream.close returns normally even when it is set to ignore close requests,
	    // so a normal return here does not prove the stream was closed.
	    ref.invoke(this, $method_close_1, null, -4742752445160157748L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.io.IOException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of flush()
    public void flush()
	throws java.io.IOException, java.rmi.RemoteException
    {
	try {
	    ref.invoke(this, $method_flush_2, null, 5055409455670303531L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.io.IOException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of print(java.lang.String)
    public void print(java.lang.String $param_String_1)
	throws java.rmi.RemoteException
    {
	try {
	    // Only RemoteException is declared, because RemoteOutputStream.print catches the
	    // IOException from its write and prints the stack trace instead of throwing it.
	    ref.invoke(this, $method_print_3, new java.lang.Object[] {$param_String_1}, -3981070080727763980L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of println(java.lang.String)
    public void println(java.lang.String $param_String_1)
	throws java.rmi.RemoteException
    {
	try {
	    // The server side appends a newline to the message before writing its bytes.
	    ref.invoke(this, $method_println_4, new java.lang.Object[] {$param_String_1}, 9058373470749525703L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of write(int)
    public void write(int $param_int_1)
	throws java.io.IOException, java.rmi.RemoteException
    {
	try {
	    // The int is boxed as an Integer; OutputStream.write(int) on the server writes only its
	    // low-order eight bits.
	    ref.invoke(this, $method_write_5, new java.lang.Object[] {new java.lang.Integer($param_int_1)}, 1985515759536595603L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.io.IOException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of write(byte[])
    public void write(byte[] $param_arrayOf_byte_1)
	throws java.io.IOException, java.rmi.RemoteException
    {
	try {
	    // The whole array is serialized into the request, so large arrays cost a full copy per
	    // call.
	    ref.invoke(this, $method_write_6, new java.lang.Object[] {$param_arrayOf_byte_1}, 3094630799168190275L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.io.IOException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of write(byte[], int, int)
    public void write(byte[] $param_arrayOf_byte_1, int $param_int_2, int $param_int_3)
	throws java.io.IOException, java.rmi.RemoteException
    {
	try {
	    // Offset and length are boxed after the array in declaration order; a range the server's
	    // stream rejects comes back as an exception through one of the catches above.
	    ref.invoke(this, $method_write_7, new java.lang.Object[] {$param_arrayOf_byte_1, new java.lang.Integer($param_int_2), new java.lang.Integer($param_int_3)}, -6591990517308001897L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.io.IOException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
}
