/*
 * Client-side proxy for a remote input stream. Each method packs its arguments into an Object
 * array and passes them, with a cached Method and a fixed long hash, to the RemoteRef inherited
 * from RemoteStub. It then unboxes the returned object to the declared return type. All Method
 * lookups happen once in the static initializer, and every later call reuses those handles.
 * Runtime exceptions and each method's declared checked exception pass through unchanged. Any
 * other checked exception is wrapped in UnexpectedException, which is a RemoteException, so the
 * declared signatures still hold.
 */
package com.hp.jcore.util;

import java.rmi.Remote;
import java.rmi.server.RemoteStub;

public final class RemoteInputStream_Stub
    extends RemoteStub
    implements RemoteInputStreamIF, Remote
{
    /**
     * Stubs travel serialized between JVMs, and a stub written on one side deserializes on the
     * other only if both declare the same serialVersionUID.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * One reflective handle per remote operation; the numeric suffix tells apart the three read
     * overloads (5, 6 and 7), which share a name and differ only in parameters.
     */
    private static java.lang.reflect.Method $method_available_0;
    private static java.lang.reflect.Method $method_close_1;
    private static java.lang.reflect.Method $method_getReadBuffer_2;
    private static java.lang.reflect.Method $method_mark_3;
    private static java.lang.reflect.Method $method_markSupported_4;
    private static java.lang.reflect.Method $method_read_5;
    private static java.lang.reflect.Method $method_read_6;
    private static java.lang.reflect.Method $method_read_7;
    private static java.lang.reflect.Method $method_reset_8;
    private static java.lang.reflect.Method $method_skip_9;
    
    static {
	try {
	    // getMethod matches by name and exact parameter types, so each Class array must mirror the
	    // interface signature; an empty array selects the no-argument form.
	    $method_available_0 = com.hp.jcore.util.RemoteInputStreamIF.class.getMethod("available", new Class[] {});
	    $method_close_1 = com.hp.jcore.util.RemoteInputStreamIF.class.getMethod("close", new Class[] {});
	    $method_getReadBuffer_2 = com.hp.jcore.util.RemoteInputStreamIF.class.getMethod("getReadBuffer", new Class[] {});
	    $method_mark_3 = com.hp.jcore.util.RemoteInputStreamIF.class.getMethod("mark", new Class[] {int.class});
	    $method_markSupported_4 = com.hp.jcore.util.RemoteInputStreamIF.class.getMethod("markSupported", new Class[] {});
	    $method_read_5 = com.hp.jcore.util.RemoteInputStreamIF.class.getMethod("read", new Class[] {});
	    // Passing byte[].class alone picks read(byte[]), while the next line adds two int.class
	    // entries to pick read(byte[], int, int).
	    $method_read_6 = com.hp.jcore.util.RemoteInputStreamIF.class.getMethod("read", new Class[] {byte[].class});
	    $method_read_7 = com.hp.jcore.util.RemoteInputStreamIF.class.getMethod("read", new Class[] {byte[].class, int.class, int.class});
	    $method_reset_8 = com.hp.jcore.util.RemoteInputStreamIF.class.getMethod("reset", new Class[] {});
	    $method_skip_9 = com.hp.jcore.util.RemoteInputStreamIF.class.getMethod("skip", new Class[] {long.class});
	} catch (java.lang.NoSuchMethodException e) {
	    // If any signature is missing from the interface, class initialization fails with this
	    // Error, so the stub cannot be loaded at all rather than failing on a later call.
	    throw new java.lang.NoSuchMethodError(
		"stub class initialization failed");
	}
    }

    // constructors
    public RemoteInputStream_Stub(java.rmi.server.RemoteRef ref) {
	// RemoteStub keeps this reference in its protected ref field, which every method below calls
	// through.
	super(ref);
    }

    // methods from remote interfaces

    // implementation of available()
    public int available()
	throws java.io.IOException, java.rmi.RemoteException
    {
	try {
	    // With no arguments, null stands in for the argument array, and the primitive int result
	    // comes back boxed as an Integer.
	    Object $result = ref.invoke(this, $method_available_0, null, -2481797889266269180L);
	    return ((Integer) $result).intValue();
	} catch (java.lang.RuntimeException e) {
	    // Runtime exceptions are rethrown first, so the final catch of Exception only ever sees
	    // checked exceptions.
	    throw e;
	} catch (java.io.IOException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of close()
    public void close()
	throws java.io.IOException, java.rmi.RemoteException
    {
	try {
	    // The invoke result is discarded because close returns nothing.
	    ref.invoke(this, $method_close_1, null, -4742752445160157748L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.io.IOException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getReadBuffer()
    public byte[] getReadBuffer()
	throws java.rmi.RemoteException
    {
	try {
	    Object $result = ref.invoke(this, $method_getReadBuffer_2, null, 7543144026926523913L);
	    // Arrays are passed by value in RMI, so this is a copy deserialized from the reply;
	    // changing it does not touch the server's buffer.
	    return ((byte[]) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    // Here the declared checked type is RemoteException, not IOException, so an IOException
	    // coming back would fall to the last catch and be wrapped.
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of mark(int)
    public void mark(int $param_int_1)
	throws java.rmi.RemoteException
    {
	try {
	    // The int is boxed into an Integer because invoke takes an Object array; for example,
	    // mark(1024) sends a single Integer element holding 1024.
	    ref.invoke(this, $method_mark_3, new java.lang.Object[] {new java.lang.Integer($param_int_1)}, -3993559610097869507L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of markSupported()
    public boolean markSupported()
	throws java.rmi.RemoteException
    {
	try {
	    Object $result = ref.invoke(this, $method_markSupported_4, null, -7089082702626677323L);
	    // The boolean result arrives boxed as Boolean and is unboxed before it is returned.
	    return ((Boolean) $result).booleanValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of read()
    public int read()
	throws java.io.IOException, java.rmi.RemoteException
    {
	try {
	    Object $result = ref.invoke(this, $method_read_5, null, 7185478378342678703L);
	    return ((Integer) $result).intValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.io.IOException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of read(byte[])
    public int read(byte[] $param_arrayOf_byte_1)
	throws java.io.IOException, java.rmi.RemoteException
    {
	try {
	    Object $result = ref.invoke(this, $method_read_6, new java.lang.Object[] {$param_arrayOf_byte_1}, 1774417168174130511L);
	    return ((Integer) $result).intValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.io.IOException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of read(byte[], int, int)
    public int read(byte[] $param_arrayOf_byte_1, int $param_int_2, int $param_int_3)
	throws java.io.IOException, java.rmi.RemoteException
    {
	try {
	    // Arguments are boxed in declaration order (array, offset, length) to match the Class
	    // array used to look up the three-argument read method.
	    Object $result = ref.invoke(this, $method_read_7, new java.lang.Object[] {$param_arrayOf_byte_1, new java.lang.Integer($param_int_2), new java.lang.Integer($param_int_3)}, 7587243480072713686L);
	    return ((Integer) $result).intValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.io.IOException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of reset()
    public void reset()
	throws java.io.IOException, java.rmi.RemoteException
    {
	try {
	    // As with close, this is void, so only exceptions carry information back to the caller.
	    ref.invoke(this, $method_reset_8, null, 7419395615006395270L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.io.IOException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of skip(long)
    public long skip(long $param_long_1)
	throws java.io.IOException, java.rmi.RemoteException
    {
	try {
	    // The long argument is boxed as a Long, and the skipped count returns as a Long that is
	    // unboxed.
	    Object $result = ref.invoke(this, $method_skip_9, new java.lang.Object[] {new java.lang.Long($param_long_1)}, -6657565146902442675L);
	    return ((Long) $result).longValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.io.IOException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
}
