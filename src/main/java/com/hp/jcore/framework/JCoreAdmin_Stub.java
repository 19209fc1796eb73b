/*
 * Client-side proxy for AdminIF: each method forwards its arguments over the RemoteRef given to
 * the constructor and returns the remote result. The static block resolves one reflective Method
 * per AdminIF operation when the class loads, and every call passes that Method with a fixed long
 * value to ref.invoke. Errors are handled the same way in every method: runtime and remote
 * exceptions pass through unchanged, and any other checked exception is wrapped in
 * UnexpectedException, so callers only handle what AdminIF declares.
 */
package com.hp.jcore.framework;

import com.hp.jcore.util.ProfileDictionary;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * Being both an AdminIF and a RemoteStub lets an instance stand in wherever an AdminIF is expected
 * while still being serializable through its base class.
 */
public final class JCoreAdmin_Stub
  extends RemoteStub
  implements AdminIF, Remote {

  /**
   * Fixed serialization version for this stub class; changing it stops previously serialized stub
   * instances from deserializing against the new class.
   */
  private static final long serialVersionUID = 2;
          
  /**
   * Reflective handles for the AdminIF operations, set once by the static block below and shared
   * by all stub instances; the numeric suffix only keeps the names distinct.
   */
  private static Method $method_addPersistentPublicProperty_0;
  private static Method $method_getServerConfigProperties_1;
  private static Method $method_getServerProperties_2;
  private static Method $method_loadComponent_3;
  private static Method $method_reloadAccessList_4;
  private static Method $method_reloadComponentDB_5;
  private static Method $method_reloadServerComponentDB_6;
  private static Method $method_removePersistentPublicProperty_7;
  private static Method $method_terminate_8;
  private static Method $method_unloadComponent_9;

  static {
    // Each lookup uses the exact parameter types of its AdminIF method, so renaming a method or
    // changing its parameters in AdminIF without updating these lines fails here.
    try {
      $method_addPersistentPublicProperty_0 = AdminIF.class.getMethod("addPersistentPublicProperty", new Class[] {java.lang.String.class, java.lang.String.class});
      $method_getServerConfigProperties_1 = AdminIF.class.getMethod("getServerConfigProperties", new Class[] {});
      $method_getServerProperties_2 = AdminIF.class.getMethod("getServerProperties", new Class[] {});
      $method_loadComponent_3 = AdminIF.class.getMethod("loadComponent", new Class[] {ComponentInfo.class});
      $method_reloadAccessList_4 = AdminIF.class.getMethod("reloadAccessList", new Class[] {});
      $method_reloadComponentDB_5 = AdminIF.class.getMethod("reloadComponentDB", new Class[] {});
      $method_reloadServerComponentDB_6 = AdminIF.class.getMethod("reloadServerComponentDB", new Class[] {});
      $method_removePersistentPublicProperty_7 = AdminIF.class.getMethod("removePersistentPublicProperty", new Class[] {java.lang.String.class});
      $method_terminate_8 = AdminIF.class.getMethod("terminate", new Class[] {});
      $method_unloadComponent_9 = AdminIF.class.getMethod("unloadComponent", new Class[] {ComponentInfo.class});
    } catch (NoSuchMethodException e) {
      // A missing method becomes a NoSuchMethodError during class initialization, so the stub
      // class cannot be loaded at all instead of failing on a later call.
      throw new NoSuchMethodError(
        "stub class initialization failed");
    }
  }

        
  /**
   * RemoteStub keeps the reference, and every method below reaches it through the inherited ref
   * field.
   */
  public JCoreAdmin_Stub(RemoteRef ref) {
    super(ref);
  }
        
    public void addPersistentPublicProperty(java.lang.String $param_String_1, java.lang.String $param_String_2)
    throws
        java.rmi.RemoteException
  {
    try {
      // Both strings travel in one argument array in parameter order; the long value is the
      // per-method identifier that RemoteRef.invoke takes with the Method, and it must stay paired
      // with it.
      ref.invoke(this, $method_addPersistentPublicProperty_0, new java.lang.Object[] {$param_String_1, $param_String_2}, -6081245479167375179L);
    } catch (java.lang.RuntimeException e) {
      // Unchecked exceptions are rethrown as they are so the general Exception clause below does
      // not wrap them.
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      // invoke is declared to throw any Exception; a checked one outside the interface's throws
      // clause is wrapped, and the original stays reachable as the cause.
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
        
    public com.hp.jcore.util.ProfileDictionary getServerConfigProperties()
    throws
        java.rmi.RemoteException
  {
    try {
      // Operations without parameters pass null instead of an empty array, and the returned Object
      // is cast to the declared return type.
      Object $result = ref.invoke(this, $method_getServerConfigProperties_1, null, -2356297891679521971L);
      return ((com.hp.jcore.util.ProfileDictionary) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
        
    public com.hp.jcore.framework.ServiceDescriptor getServerProperties()
    throws
        java.rmi.RemoteException
  {
    try {
      Object $result = ref.invoke(this, $method_getServerProperties_2, null, 903796558783448197L);
      return ((com.hp.jcore.framework.ServiceDescriptor) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
        
    public boolean loadComponent(com.hp.jcore.framework.ComponentInfo $param_ComponentInfo_1)
    throws
        java.rmi.RemoteException
  {
    try {
      Object $result = ref.invoke(this, $method_loadComponent_3, new java.lang.Object[] {$param_ComponentInfo_1}, 70036069643700328L);
      // A boolean result comes back boxed, so it is cast to Boolean and unwrapped; unloadComponent
      // does the same.
      return ((java.lang.Boolean) $result).booleanValue();
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
        
    public void reloadAccessList()
    throws
        java.rmi.RemoteException
  {
    try {
      ref.invoke(this, $method_reloadAccessList_4, null, 6797731956222348667L);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
        
    public void reloadComponentDB()
    throws
        java.rmi.RemoteException
  {
    try {
      ref.invoke(this, $method_reloadComponentDB_5, null, 5986727165391247602L);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
        
    public void reloadServerComponentDB()
    throws
        java.rmi.RemoteException
  {
    try {
      // The call is synchronous, so this returns only after the remote side has replied, including
      // all of its unload, reload and restart work.
      ref.invoke(this, $method_reloadServerComponentDB_6, null, 7190485896562895280L);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
        
    public void removePersistentPublicProperty(java.lang.String $param_String_1)
    throws
        java.rmi.RemoteException
  {
    try {
      ref.invoke(this, $method_removePersistentPublicProperty_7, new java.lang.Object[] {$param_String_1}, -7028589821455279105L);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
        
    public void terminate()
    throws
        java.rmi.RemoteException
  {
    try {
      // Returns normally once the remote side replies; since nothing is returned, whether the
      // shutdown actually went ahead is not reported to the caller.
      ref.invoke(this, $method_terminate_8, null, -4555015157637028329L);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
        
    public boolean unloadComponent(com.hp.jcore.framework.ComponentInfo $param_ComponentInfo_1)
    throws
        java.rmi.RemoteException
  {
    try {
      Object $result = ref.invoke(this, $method_unloadComponent_9, new java.lang.Object[] {$param_ComponentInfo_1}, 2039429716138224188L);
      return ((java.lang.Boolean) $result).booleanValue();
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
        
    
}
