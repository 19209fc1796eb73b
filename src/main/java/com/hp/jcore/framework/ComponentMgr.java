/*
 * Manages client components described by one subkey of a PropertyDB. It keeps a list of
 * ComponentInfo entries sorted by priority, and a table of live ClientComponent instances keyed by
 * the name each instance reports. The constructor or replaceDB fills the list.
 * updateLocalComponents asks a FrameworkIF code server for outdated components, downloads their
 * files (expanding jars where marked), merges the entries into the database and rebuilds the list.
 * loadComponents then creates each class through the shared jar loader, startComponents
 * initializes the instances in list order, and unloadComponents shuts them down in reverse order.
 * Subclasses supply getServerInterface, and all logging goes through the JCoreFramework given at
 * construction.
 */
package com.hp.jcore.framework;

import com.hp.jcore.util.JarClassLoader;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The ComponentMgr handles loading, initialization and unloading of components.
 *
 */
public abstract class ComponentMgr {
  //==========================================================================
  // Instance Variables
  //==========================================================================

  private Vector m_compInfoList;   // List of ComponentInfo objects (sorted).
  /**
   * Keys are the names returned by each instance's getName(), while startComponent,
   * unloadComponent and getComponentInfo look up by ComponentInfo.getComponentName(), so the two
   * names must match for a loaded component to be found.
   */
  private Hashtable m_comps;       // Hash table of ClientComponent objects.
  private JCoreFramework m_main;

  /**
   * Both database references stay null when the constructor receives a null database; m_db is
   * otherwise the subkey DB for this manager and is created and attached to m_root if absent.
   */
  private PropertyDB m_root;       // Root property database object.
  private PropertyDB m_db;         // Component property database. Changable.

  /**
   * Copied once from the framework at construction; later changes to the framework's flag are not
   * seen here.
   */
  private boolean m_bVerbose;

  /**
   * Stays null until updateLocalComponents receives a non-null server; loadComponent needs it to
   * re-download a missing jar, so before any update such jars cannot be fetched.
   */
  private FrameworkIF r_codeServer;

  //==========================================================================
  // Internal constants
  //==========================================================================

  private static final String JAVA_VERSION_2 = "1.2";
  /**
   * Names of values read from the component database: when SCANFILESPEC is present,
   * scanComponentInfoFiles passes it and the SCANDIR value to PropertyDB.scanFilespec.
   */
  private static final String SCANFILESPEC = "SCANFILESPEC";
  private static final String SCANDIR = "SCANDIR";

  //==========================================================================
  // Public methods
  //==========================================================================

  public ComponentMgr( JCoreFramework main, PropertyDB compDB, String subkey ) {
    m_bVerbose = main.isVerbose();
    m_compInfoList = new Vector(); // List of ComponentInfo objects.
    m_comps = new Hashtable();     // Hash table of ClientComponent objects.
    m_main = main;
    r_codeServer = null;

    m_root = compDB;
    // With a null database the manager is left with an empty list and null databases;
    // updateLocalComponents then returns false at once.
    if ( m_root == null ) {
    log( 8,
          "ComponentMgr::constructor components PropertyDB is null" );
      m_root = null;
      m_db = null;
      return;
    }

    // Reuses the existing subkey DB when present; otherwise a new empty one is created and
    // attached to the root so later additions are stored under it.
    m_db = m_root.getSubkeyDB( subkey );
    if ( m_db == null ) {
      m_db = new PropertyDB( subkey );
      m_root.addSubkey( m_db );
    }

    // The subkey DB is given the same filename as the database passed in.
    m_db.setFilename( compDB.getFilename() );


    // Scanning runs before the list is built, so whatever scanFilespec adds to m_db can appear in
    // the list.
    scanComponentInfoFiles( m_db );
    // Only entries with STATIC_LOAD true (or unset) go into the load list.
    buildComponentInfoList( m_db, m_compInfoList, false ); // don't need fileinfo objects here
    // Sorting makes loadComponents and startComponents handle lower priority values first.
    sortComponents();
  }

  /** Replaces the component database and rebuilds the component list from it. */
  public void replaceDB( PropertyDB db, String subkey ) {
    m_compInfoList.removeAllElements();
    // The instance table is cleared without calling shutdown on any component it held.
    m_comps.clear();
    m_root = db;
    m_db = m_root.getSubkeyDB( subkey );
    if ( m_db == null ) {
      m_db = new PropertyDB( subkey );
      m_root.addSubkey( m_db );
    }

    // Unlike the constructor, no file scan is done before rebuilding the list.
    buildComponentInfoList( m_db, m_compInfoList, false ); // don't need fileinfo objects here
    sortComponents();
  }

  /**
   * Gets the interface of the component with the given name.
   * If no such component exists, <B>null</B> is returned.
   */
  public Object getInterface( String name ) {
    // Looks up by the name the component reported when it was loaded; a component that failed to
    // load is absent and yields null.
    ClientComponent comp = (ClientComponent)m_comps.get( name );
    if ( comp != null )  return comp.getInterface();
    log( 8,
          "ComponentMgr::getInterface no component named "+ name +
          " in the hashtable" );
    return null;
  }

  public ComponentInfo getComponentInfo( String name ) {
    ClientComponent comp = (ClientComponent)m_comps.get( name );
    return ( comp != null ) ? comp.getComponentInfo() : null;
  }

  public Class getSocketFactory() {
    return m_main.getSocketFactory();
  }

  /** The names of all registered interfaces */
  public Vector listInterfaces() {
    // A snapshot of the table's keys, in the hashtable's order, not the priority order of the
    // list.
    Vector v = new Vector( m_comps.size() );
    Enumeration e = m_comps.keys();
    while ( e.hasMoreElements() ) {
      String name = (String)e.nextElement();
      v.addElement( name );
    }
    return v;
  }

  public JCoreFramework getFramework() {
    return m_main;
  }

  public abstract Remote getServerInterface( String name );



  /*************************************************************************
  ************************ Database maintenance ****************************
  *************************************************************************/

  public boolean updateLocalComponents(  FrameworkIF r_codeServer, String group, ClientFrameworkMonitor monitor ) {
    // Set to true when any successfully downloaded component asks for a restart; that flag is the
    // method's result.
    boolean bRestart;
    log( 8,
            "ComponentMgr::updateLocalComponents group=" + group);

    bRestart = false;
    // Get the list of new components that may have been downloaded.
    Vector vNew = null;
    
    // Each guard returns false, meaning no restart, without contacting the server.
    if( m_root == null )
    {
        log(5, 
            "ComponentMgr::updateLocalComponents: m_root is null. ");
        return false;
    }
    if( m_db == null )
    {
        log(5, 
            "ComponentMgr::updateLocalComponents: m_db is null. ");
        return false;
    }
    if( r_codeServer == null )
    {
        log(5, 
            "ComponentMgr::updateLocalComponents: parameter FrameworkIF is null. ");
        return false;
    }
    // Kept so that later loadComponent calls can re-download missing jar files.
    this.r_codeServer = r_codeServer;

    try
    {
        log(10, 
            "ComponentMgr.updateLocalComponents:: calling FrameworkIF.getOutdatedComponentList()" );
        vNew = r_codeServer.getOutdatedComponentList( m_db, group );
    }
    catch( java.rmi.RemoteException re1 )
    {
        // A failed request is treated as an empty list, so no components are fetched but the
        // server version is still requested below.
        vNew = new Vector();
        log(5, 
            "ComponentMgr.updateLocalComponents:: RemoteException when calling FrameworkIF.getOutdatedComponentList(m_db,group):\n" + re1.toString());
        logStackTrace( re1 );
    }

    log( 8, "ComponentMgr::updateLocalComponents " + vNew.size() + " new components to be downloaded!" );

    // The monitor is used without a null check here, so callers must pass one; it hears about the
    // full list before any download starts.
    monitor.outOfDateComponents( vNew );
    // The directory holding the root database file becomes the home of file-backed entries that
    // are new to the local database.
    File dir = new File( m_db.getRoot().getFilename() );
    String parent = dir.getParent();

    Enumeration en = vNew.elements();
    while ( en.hasMoreElements() ) {
      ComponentInfo cinfo = (ComponentInfo)en.nextElement();
      boolean bSuccess = updateComponent(  r_codeServer, group, cinfo );

      if ( bSuccess ) {
        // An entry already known locally keeps its local file settings instead of the server's, so
        // local file locations survive updates.
        if ( m_db.existsKey( cinfo.getDBName() ) ) {

          // The component already has a local entry; take its file settings from there.
          PropertyDB pdb = m_db.getSubkeyDB( cinfo.getDBName() );
          if ( pdb.isFile() ) {
            String fname = pdb.getFilename();
            cinfo.setFilename( fname );
            cinfo.setIsFile(true);
          }
          else {
            cinfo.setIsFile(false);        
            cinfo.setFilename( null);
          }
        }
        else
        if ( cinfo.isFile() ) {
          // Only the file name from the server is kept; for example server file
          // "/srv/comps/a.prop" with root database "/home/app/comps.prop" becomes
          // "/home/app/a.prop".
          String name = (new File( cinfo.getFilename() )).getName();
          File file = new File( parent, name );
          cinfo.setFilename( file.getAbsolutePath() );
        }

        // Only components whose files all downloaded are written into the local database; failures
        // are reported to the monitor but leave the database unchanged.
        m_db.addSubkey( cinfo );
        if ( cinfo.restartRequested() )  bRestart = true;
      }
      monitor.componentDownloaded( cinfo, bSuccess );
    }

    try {
    // The stored VERSION is what getComponentDBVersion later reads back.
    ComponentVersion verServer = r_codeServer.getClientComponentsVersion();
    if ( verServer != null )
      m_db.setString( null, "VERSION", verServer.toString() );
    else {
      log( 8,
            "ComponentMgr::updateLocalComponents: server component version is null" );
    }
    }
    catch ( RemoteException re ) {
      log( 8,
        "ComponentMgr::updateLocalComponents: remote exception when getting server version: "+re );
      logStackTrace( re );
    }

    // When the database reports changes, the in-memory list is rebuilt so that loadComponents sees
    // the new entries.
    if ( m_db.isDirty( true ) )
      refreshComponentInfoList();  // Recall ComponentInfo from updated PropertyDB.
    return bRestart;
  }


  //==========================================================================
  // Loading and unloading components
  //==========================================================================

  /**
   * Loads each component of the component list and reports the result
   * of each load to the monitor.
   */
  public void loadComponents( String group, ClientFrameworkMonitor monitor )
  {
    log( 1, "ComponentMgr::loadComponents( group=" + group + " ): Loading all components" );

    /* Pass the component list to the monitor */
    monitor.componentsUpToDate( m_compInfoList );

    boolean bOk = true;
    Enumeration e = m_compInfoList.elements();
    while ( e.hasMoreElements() ) {
      ComponentInfo info = (ComponentInfo) e.nextElement();

      // The group is passed on so a missing jar can be re-downloaded with the same group filter; a
      // failed load does not stop the loop.
      bOk = loadComponent( info, group );

      /* Tell the monitor whether this component has been loaded */
      monitor.componentLoaded( info, bOk );

    }
  }

  /**
   * Unloads each loaded component. If a component has any resources
   * it wishes to free up, it has the chance now, and can free it in shutdown().
   */
  public void unloadComponents() {
    log( 1, "ComponentMgr::unloadComponents(): Unloading all components" );
    int n = m_compInfoList.size();
    // Walks the sorted list backwards, so components are shut down in the reverse of their load
    // order.
    for ( int i = n-1; i >= 0; i-- ) {
      ComponentInfo cInfo = (ComponentInfo) m_compInfoList.elementAt( i );
      unloadComponent( cInfo );
    }

    // Both collections are emptied, so a later loadComponents needs the list rebuilt first (for
    // example by refreshComponentInfoList).
    m_compInfoList.removeAllElements();
    m_comps.clear();
  }


  /**
   * Start up all components by calling initialize() on them.
   * Also call componentStarted() on the monitor.
   */
  public void startComponents( ClientFrameworkMonitor monitor ) {
    // Initialize components
    Enumeration e = m_compInfoList.elements();
    while ( e.hasMoreElements() ) {
      ComponentInfo cInfo = (ComponentInfo)e.nextElement();
      // Components that failed to load have no instance, so startComponent logs them and returns
      // false.
      boolean bOk = startComponent( cInfo );
      // Unlike loadComponents, the monitor is optional here.
      if ( monitor != null ) {
        monitor.componentStarted( cInfo, bOk );
      }
    }
  }

  //==========================================================================

  public void shutdown( ) {
    log( 1, "ComponentMgr::shutdown(): Shutting down the ComponentMgr" );

    // After the fields below are set to null the manager cannot be used again; logging itself goes
    // through m_main.
    unloadComponents();
    m_compInfoList = null;
    m_comps.clear();
    m_comps = null;
    m_db = null;
    m_root = null;
    m_main = null;
  }

  public boolean isVerbose() {
    return m_bVerbose;
  }

  public boolean isJava2() {
    return m_main.isJava2();
  }


  public ComponentVersion getComponentDBVersion() {
    // A database without VERSION yields version 0, the earliest possible version.
    String sVersion = m_db.getString( null, "VERSION" );
    if ( sVersion == null )  sVersion = "0";
    return new ComponentVersion( sVersion );
  }

  /**
   * Rebuilds only static-load entries and leaves the instance table untouched, so already loaded
   * components stay registered.
   */
  public void refreshComponentInfoList() {
    m_compInfoList.removeAllElements();
    buildComponentInfoList( m_db, m_compInfoList, false );
    sortComponents();
  }

  public JarClassLoader getJarLoader() {
    // The loader is static on the framework, so all managers share the same loaded jars.
    return JCoreFramework.getJarLoader();
  }


  /** Load a component from existing component on disk */
  boolean loadComponentOnDemand( ComponentInfo info ) {
    String name = info.getComponentName();
    // An unknown component is added to the load list and the list re-sorted, so later
    // unloadComponents also covers it.
    ComponentInfo cInfo = findComponentInfo( name );
    if ( cInfo == null ) {
      m_compInfoList.addElement( info );
      sortComponents();
      cInfo = info;
    }

    if ( cInfo != null ) {
      ClientComponent cc = getComponent( name );
      // Returns false when the component is already loaded, the same result as a failed load.
      if ( cc != null )  return false;        // already loaded
      // A null group disables group filtering if a missing jar has to be re-downloaded.
      boolean bOk = loadComponent( cInfo, null );
      // The component is initialized only when creation succeeded.
      if ( bOk )  bOk = startComponent( cInfo );
      return bOk;
    }
    return false;
  }

  boolean unloadComponentOnDemand( ComponentInfo info ) {
    String name = info.getComponentName();
    ComponentInfo cInfo = findComponentInfo( name );
    // Components absent from the load list are not unloaded; the entry itself stays in the list
    // after unloading.
    if ( cInfo != null )  return unloadComponent( cInfo );
    return false;
  }

  public Vector getComponentInfoList() {
    Vector v = new Vector();
    // Unlike the load list, this includes entries with STATIC_LOAD false, holds new ComponentInfo
    // objects and keeps database order rather than priority order.
    buildComponentInfoList( m_db, v, true );
    return v;
  }

  protected synchronized ComponentInfo findComponentInfo( String name ) {
    Enumeration e = m_compInfoList.elements();
    while ( e.hasMoreElements() ) {
      ComponentInfo info = (ComponentInfo)e.nextElement();
      // Linear search; the first entry with an equal component name wins.
      if ( name.equals( info.getComponentName() ) )  return info;
    }
    return null;
  }

  /**
   * Creates an instance of the component class described by the specified
   * ComponentInfo and registers it. The class must implement
   * ClientComponent.
   *
   * @return true if the component was created and registered.
   */
  protected boolean loadComponent( ComponentInfo info, String group  )
  {
    String className = info.getClassName();
    String compName = info.getComponentName();

    log( 1, "ComponentMgr::loadComponent( " + compName + " ): Attempting to load component" );

    Class c = null;
    ClientComponent comp;

    // A missing class name fails the load; nothing is registered.
    if ( className == null )
    {
        log(  1, "ComponentMgr::loadComponent( " + compName + " ): " + 
              "ERROR: Class name for component is null. Component will not be loaded." );
    }
    else
    {
        if ( info.isClassInJar() )
        {
            // Every jar of the component is added to the shared loader before the class is looked
            // up, so classes spread across several jars resolve.
            int numJars = info.getNumJars();
            log(  1, "\tComponent is in " + numJars + " Jar files named:" );
            for ( int idx = 0; idx < numJars; idx++ )
            {
                String sJarPathName = info.getJarPathName( idx );
                log(  1, "\t\t" + sJarPathName );
                if( sJarPathName == null )
                {
                    log(  1, "\t\t\tReceived null jar path name. Skipping loading jar." );
                }
                else
                {
                    File file = new File( sJarPathName );
                    // A missing jar re-downloads all files of the component through
                    // updateComponent; with several missing jars this can happen once per jar.
                    if( !file.exists( ) )
                    {
                        log(  1, "\t\t\tMissing Jar file: " + sJarPathName + ". Attempting to re-download component files" );
                        if( r_codeServer != null )
                        {
                            if( updateComponent( r_codeServer, group, info ) )
                            {
                                log(  1, "\t\t\tSuccessfully re-downloaded component files." );
                            }
                            else
                            {
                                log(  1, "\t\t\tFailed to re-download component files." );
                            }
                        }
                        else
                        {
                            log(  1, "\t\t\tFailed to re-download component files; code server is null." );                
                        }
                    }
                    // Checked again because the re-download may have recreated the file.
                    if( file.exists() )
                    {
                        getJarLoader().loadupJar( file );
                    }
                    else    log(  1, "\t\t\tJar file is still missing: " + sJarPathName + ". Can not loadup this jar." );
                }
            }
            try
            {
                // The second argument asks the loader to resolve the class as well.
                c = getJarLoader().loadClass( className, true );
            }
            catch( ClassCircularityError cce )
            {
                log(  1, "\tClassCircularityError loading component class: " + className );
                logStackTrace( cce );
                c = null;
            }
            catch( ClassNotFoundException cnfe1 )
            {
                log(  1, "\tClass not found in jar. Classname=" + className );
                logStackTrace( cnfe1 );
                c = null;
            }
        }
        // Used for components not in jars and as a fallback when the jar lookup failed.
        if( c == null )
        {
            try
            {
                log(  1, "\tAttempting to load class with forName. Classname=" + className );
                c = Class.forName( className, true, getJarLoader() );
            }
            catch( ClassNotFoundException cnfe2 )
            {
                log(  1, "\tClassNotFoundException loading class with forName. Classname=" + className );
                c = null;
            }
        }
        if( c != null )
        {
            try
            {
                log(  1, "\tClass loaded...newInstance being called. Classname=" + className );
                // The class needs a public no-argument constructor; a class that does not
                // implement ClientComponent fails the cast and ends in the Exception handler with
                // false.
                comp = (ClientComponent)c.newInstance();
                String name = comp.getName();
                // Registered under the instance's own name, which getInterface and startComponent
                // rely on.
                m_comps.put( name, comp );
                return true;
            }
            catch( Exception ex )
            {
                log(  1, "\tException creating a newInstance. Classname=" + className );
                logStackTrace( ex );
                return false;
            }
            catch( Error er )
            {
                log(  1, "\tError creating a newInstance. Classname=" + className );
                logStackTrace( er );
                return false;
            }
        }
        else
        {
            log(  1, "\tClass not found for component. Component can not be loaded. ClassName=" + className );
        }
    }
    return false;
  }


  /**
   * Initialize the specified component.
   */
  protected boolean startComponent( ComponentInfo cinfo ) {
    String name = cinfo.getComponentName();
    ClientComponent comp = (ClientComponent)m_comps.get( name );
    long startTime;
    long stopTime;
    log( 1, "ComponentMgr::startComponent( " + name + " ): Attempting to initialize component" );
    // A null here means the component was never loaded or was registered under a different name.
    if ( comp != null ) {
      try {
        startTime = System.currentTimeMillis();
        // The component receives its ComponentInfo and this manager; the logged time covers only
        // this call.
        comp.initialize( cinfo, this );
        stopTime = System.currentTimeMillis();
        log( 1, "ComponentMgr::startComponent( " + name + " ): " + ( stopTime - startTime ) + " mSecs " + 
                "\tComponent  initialized successfully");
        return true;
      }
      catch( Exception exc ) {
        log( 1, "ComponentMgr::startComponent( " + name + " ): Exception initializing component:" );
        logStackTrace( exc );
      }
      catch( Error err ) {
        log( 1, "ComponentMgr::startComponent( " + name + " ): Error initializing component:" );
        logStackTrace( err );
      }
    }
    else {
      log( 1, "ComponentMgr::startComponent( " + name + " ): Component is null" );
    }
    return false;
  }


  /**
   * Calls shutdown() on the specified component and removes it from
   * the hash table. The component should release any resources
   * and stop all threads.
   */
  protected boolean unloadComponent( ComponentInfo cInfo ) {
    String name = cInfo.getComponentName();
    ClientComponent comp =  (ClientComponent)m_comps.get( name );
    log( 1, "ComponentMgr::unloadComponent( " + name + " ): Attempting to unload component" );
    if ( comp != null ) {
      try {
        // Failures in shutdown are only logged; the component is removed from the table either way
        // and the result is still true.
        comp.shutdown();
        log( 1, "ComponentMgr::unloadComponent( " + name + " ): Component unloaded successfully");
      }
      catch( Exception e ) {
        log( 1, "ComponentMgr::unloadComponent( " + name + " ): Exception unloading component:" );
        logStackTrace( e );
      }
      catch( Error error )
      {
        log( 1, "ComponentMgr::unloadComponent( " + name + " ): Error unloading component:" );
        logStackTrace( error );
      }

      m_comps.remove( name );
      return true;
    }
    // False only when no instance is registered under the name.
    return false;
  }

  protected ClientComponent getComponent( String name ) {
    return (ClientComponent)m_comps.get( name );
  }

  /*************************************************************************/

  /**
   * Adds a ComponentInfo object for each component subkey of the passed
   * database to the Vector v. Unless bAll is set, only components marked
   * for static loading are added.
   */
  protected void buildComponentInfoList( PropertyDB clientDB, Vector v, boolean bAll ) {
    // Each top-level subkey of the database is taken as one component entry.
    Enumeration e = clientDB.getSubkeys( null ).elements();
    while ( e.hasMoreElements() ) {
      String key = (String)e.nextElement();

      log( 1, "ComponentMgr::buildComponentInfoList( component=" + key + " )" );

      PropertyDB cdb = clientDB.getSubkeyDB( key );

      // STATIC_LOAD defaults to true; for example an entry with STATIC_LOAD false is skipped when
      // bAll is false but included when bAll is true.
      boolean bLoad = cdb.getBoolean( null, "STATIC_LOAD", true );
      if ( ! bAll && ! bLoad )  continue;

      v.addElement( new ComponentInfo( cdb ) );

    }
  }

// SCANDIR and SCANFILESPEC keys are not loaded into ComponentInfo objects.
  protected void scanComponentInfoFiles( PropertyDB clientDB ) {
    // The scan runs only when SCANFILESPEC exists; SCANDIR is passed as read and may be null.
    if ( clientDB.existsName( SCANFILESPEC ) ) {
      clientDB.scanFilespec( clientDB.getString( null, SCANDIR ), clientDB.getString( null, SCANFILESPEC ) );
    }
  }

  protected Vector getCompInfoList( ) {
    // Returns the live list, so changes by the caller affect loading and unloading order.
    return m_compInfoList;
  }

  /**
   * Log a message.
   */
  protected void log( int severity, String content ) {
    // Logging depends on m_main, which shutdown sets to null.
    m_main.log( severity, content );
  }

  protected void logStackTrace( Throwable t ) {
    m_main.logStackTrace( t );
  }

  // Performs an ascending sort by component priority.
  private void sortComponents() {
    // Copy list of components in an array.
    int n = m_compInfoList.size();
    // Copies into an array, bubble sorts it, then writes the elements back in place.
    ComponentInfo[] array = new ComponentInfo[n];
    Enumeration e = m_compInfoList.elements();
    int idx;
    for ( idx = 0; idx < n && e.hasMoreElements(); idx++ ) {
      array[idx] = (ComponentInfo) e.nextElement();
    }

    // Perform the actual sort.
    for ( int i = n-1; i >= 0; i-- ) {
      // Swaps only on strictly greater priority, so equal priorities keep their database order;
      // for example priorities 5, 1, 5 become 1, 5, 5 with the two 5s in their original order.
      for ( int j = 0; j < i; j++ ) {
        if ( array[j].getPriority() > array[j+1].getPriority() )  {
          ComponentInfo temp = array[j];
          array[j] = array[j+1];
          array[j+1] = temp;
        }
      }
    }

    // Copy the sorted components back into the vector.
    for ( idx = 0; idx < n; idx++ ) {
      m_compInfoList.setElementAt( array[idx], idx );
    }
  }

  private boolean updateComponent(  FrameworkIF r_codeServer, String group, ComponentInfo cinfo )
  {
      log( 8, "ComponentMgr::updateComponent Group=" + group + " Updating component: " + cinfo.getComponentName() );
      log( 10, "ComponentMgr::updateComponent Group=" + group + " Component info from server:\n " + cinfo.toString() );
      // These lookups only feed diagnostic logs; the update below uses the server's ComponentInfo
      // alone.
      log( 10, "ComponentMgr::updateComponent Group=" + group + " Component info from local file:\n " + m_db.getSubkeyDB( cinfo.getComponentName() ) );
      ComponentInfo tmpInfo = null;
      Enumeration tmpEnum = m_compInfoList.elements();
      while( tmpEnum.hasMoreElements() )
      {
          tmpInfo = (ComponentInfo)tmpEnum.nextElement();
          if( tmpInfo.getComponentName().equals( cinfo.getComponentName() ) )
          {
              break;
          }
          tmpInfo = null;
      }
      if( tmpInfo != null )
      {
          log( 10, "ComponentMgr::updateComponent Group=" + group + " Component info from local memory:\n " + tmpInfo.toString() );
          log( 10, "ComponentMgr::updateComponent Group=" + group + " Component version from local memory:\n " + tmpInfo.getVersion().toString() );
      }
      else
      {
          log( 10, "ComponentMgr::updateComponent Group=" + group + " Component info from local memory: null" );        
      }
        
      // Stays true when the component has no files or every file is skipped by group.
      boolean bSuccess = true;
      // Iterate through PropertyDB subkeys listing all files that belong to the
      // component cinfo.
      Enumeration ef = cinfo.enumerateFiles();
      while ( ef.hasMoreElements() ) {
        String subkey = (String)ef.nextElement();
        log( 8, "ComponentMgr::updateComponent Filekey=" + subkey );

        // Get information about the individual file to update.
        PropertyDB filedb = cinfo.getFileDB( subkey );

        // If group information is contained, check group and evaluate whether
        // to download this file or not
        boolean bDownload = true;
        // With a null group every file is downloaded; a file without COMPONENT_GROUPS is
        // downloaded for any group.
        if( group != null )
        {
            String groupList = filedb.getString( null, "COMPONENT_GROUPS" );
            // For example, groups "core, admin" match group "admin" and the file is downloaded;
            // with groups "core" it is skipped.
            if( groupList != null && !isInGroupList( groupList, group ) ) bDownload = false;
        }

        if ( bDownload )
        {
          boolean thisFileSuccess = downloadFile( r_codeServer, filedb );


          if ( thisFileSuccess ) {
            // Expansion is attempted only after a successful download; ExpandJar defaults to
            // false.
            boolean bExpandJar = filedb.getBoolean( null, "ExpandJar", false );
            if ( bExpandJar ) {
              thisFileSuccess = expandJar( filedb );
            }
          }

          // One failed file marks the whole component as failed, but the remaining files are still
          // processed.
          if ( ! thisFileSuccess )  bSuccess = false;
          log( 8, 
                       " Download of file " + ((thisFileSuccess)?"successfull":"failed") );
        }
        else
        {
            log( 8, 
                       " Did not download." );
        }
      }
      log( 8, 
                 "Update of component " + cinfo.getComponentName() + 
                 ((bSuccess)?" successfull":" failed") );
    return bSuccess;
  }

  // Extracts the downloaded jar into its destination directory.
  private boolean expandJar(PropertyDB filedb)
  {
        // Resolves the same location as downloadFile, so zfile is the jar that was just written:
        // PATH defaults to ".", DESTINATION_PATH defaults to PATH.
        String path = filedb.getString( null, "PATH", "." );
        String targetPath = filedb.getString( null, "DESTINATION_PATH", path );
        String name = filedb.getString( null, "FILENAME" );

        log( 8, "expandJar " + targetPath + "/" + name );
        
        FileOutputStream out;
        InputStream in;
        
      byte[] buf = new byte[1024];

      SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mma",Locale.getDefault());


      File zfile = new File( targetPath, name );
      out = null;
      in = null;
      ZipFile zf = null;

      try {
        zf = new ZipFile( zfile );
        // Walks the count of entries reported by the archive, taking one element from the
        // enumeration per step.
        int size = zf.size();
        int extracted = 0;
        Enumeration entries = zf.entries( );
        for ( int i = 0; i < size; i++ ) {
          ZipEntry entry = (ZipEntry)entries.nextElement( );
          // Directory entries are skipped; needed directories are created below from each file's
          // parent.
          if ( entry.isDirectory() )  continue;
          String pathname = entry.getName( );
          File outFile = new File(targetPath, pathname);
          // Entries whose resolved path falls outside targetPath, such as "../x", are logged and
          // not extracted.
          if ( !isInsideDir( new File( targetPath ), outFile ) ) {
            log( 8, "expandJar skipping entry outside destination path: " + pathname );
            continue;
          }
          extracted++;
          in = zf.getInputStream( entry );
          Date archiveTime = new Date( entry.getTime() );
          // Create the parent directories of the entry
          File parent = new File( outFile.getParent() );
          if(parent!=null)
            if (!parent.exists())
               parent.mkdirs();
          //open the output file, write the contents, close it
          out = new FileOutputStream( outFile );
          int nRead;
          while ( true ){
              nRead = in.read( buf, 0, buf.length );
              // read returns -1 at the end of the entry, which ends the copy.
              if ( nRead <= 0 ) break;
              out.write( buf, 0, nRead );
          }
          out.close( );
          //Set the entry's date/time to that in the zip file
          outFile.setLastModified( archiveTime.getTime() );
        }
        zf.close( );
      } catch ( Exception e ) {
        System.out.println( e );
        if (zf != null) try {zf.close( );} catch (IOException e2){}
        if (out != null) try {out.close( );} catch (IOException e3){}
        if (in != null) try { in.close( );} catch (IOException e4){}
        return false;
      }
    return true; 
  }

  // Returns true if group is one of the names in groupList, separated by blanks or commas.
  static boolean isInGroupList( String groupList, String group ) {
    // Blanks and commas both separate names, and matching is exact and case-sensitive, so "Admin"
    // does not match "admin".
    StringTokenizer parser = new StringTokenizer( groupList, " ," );
    while ( parser.hasMoreTokens() )
      if ( parser.nextToken().equals( group ) )  return true;
    return false;
  }

  // Returns true if file resolves to a location below dir.
  private static boolean isInsideDir( File dir, File file ) throws IOException {
    String base = dir.getCanonicalPath();
    // The trailing separator keeps a sibling such as "/opt/app2" from matching base "/opt/app";
    // canonical paths resolve ".." first, and the directory itself does not count as inside.
    if ( !base.endsWith( File.separator ) )  base = base + File.separator;
    return file.getCanonicalPath().startsWith( base );
  }

  private boolean downloadFile( FrameworkIF r_codeServer, PropertyDB filedb ) {
    // A null file entry is treated as success with nothing done.
    boolean bSuccess = true;
    if ( filedb != null ) {
      String path = filedb.getString( null, "PATH", "." );
      String targetPath = filedb.getString( null, "DESTINATION_PATH", path );
      String name = filedb.getString( null, "FILENAME" );
      // The server is asked for SOURCE_PATH, defaulting to PATH, while the file is written to
      // DESTINATION_PATH.
      String sourcePath = filedb.getString( null, "SOURCE_PATH", path );
      log( 8, 
                 " Download of file: SourcePath=" + sourcePath + " TargetPath=" + targetPath + "  Name=" + name );
      if ( name != null ) {
        File dir = new File( targetPath );
        // The target directory is created when missing so the write below can open the file.
        if ( ! dir.exists() )  dir.mkdirs();
        File newFile = new File( targetPath, name );
        try {
          // The whole file arrives as one byte array and is held in memory before writing.
          byte[] data = 
            r_codeServer.getFile( sourcePath, name );
          if ( data != null ) {
            FileOutputStream fos = null;
            try {
              // Overwrites any existing file of the same name.
              fos = new FileOutputStream( newFile );

              fos.write( data );
              fos.flush();
              fos.close();
              log( 8, 
                           "ComponentMgr::downloadFile Success! File=" + name );
            }
            catch( IOException ioe ) {
              bSuccess = false;
              if ( fos != null )  try { fos.close(); } catch ( IOException ioe2 ) {}
              log( 8, 
                           "ComponentMgr::downloadFile IOException=" + 
                           ioe.toString() );
            }
          }
          else {
            // A null reply from the server counts as a failed download.
            bSuccess = false;
            log( 8, 
                         "ComponentMgr::downloadFile data received is null" );
          }
        }
        catch( RemoteException re2 ) {
          bSuccess = false;
          log( 8, 
                       "ComponentMgr::downloadFile RemoteException=" + 
                       re2.toString() );
        }
      }
      else {
        // A file entry without FILENAME cannot be fetched and counts as a failure.
        bSuccess = false;
        log( 8, 
                     "ComponentMgr::downloadFile failure: name is null" );
      }
    }

    return bSuccess;
  }

}
