package com.hp.jcore.srd;

import com.hp.jcore.framework.ClientComponent;
import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;

/**
 * A component that manages a ServiceRegistry instance.
 *
 * <p>
 * The supported properties are a subset of ServiceRegistry's properties:
 * <table>
 * <thead>
 * <th><td>Property</td><td>Default Value</td><td>Description</td></th>
 * </thead>
 * <tbody>
 * <tr><td>EnableDemoMode</td><td>false</td><td>boolean indicates whether to use demo mode or not</td></tr>
 * <tr><td>Hostname</td><td>localhost</td><td>String indicating what IP address to bind to</td></tr>
 * <tr><td>Port</td><td>2715</td><td>integer indicating what port to use.</td></tr>
 * <tr><td>UpdateLocalSrdmConfig</td><td></td><td>String indicating property file with configuration for srdm discovery modules</td></tr>
 * </tbody>
 * </table>
 *
 * <p>An example configuration block looks like this:
 * <blockquote>
 * <pre>
 * Components=SrdComp|... etc.
 *
 * SrdComp=com.hp.jcore.srd.ServiceRegistryComponent
 * SrdComp.NAME=ServiceRegistryComponent
 * SrdComp.ServiceRegistry.EnableDemoMode=false
 * SrdComp.ServiceRegistry.Port=2715
 * SrdComp.ServiceRegistry.Hostname=192.168.1.3
 *
 * SrdComp.UpdateLocalSrdmConfig=etc/srd.cfg
 * </pre>
 * </blockquote>
 * </p>
 *
 * <p>In order for other services to make use of the instance of ServiceRegistry
 * managed by this component, the configuration files for the ServiceRegistryDiscoveryModule
 * that client code will use must be configured to reference the registry.
 * </p>
 *
 */
// NOTE: re-configuring of the global configuration is a little sketchy
public class ServiceRegistryComponent extends ClientComponent {

    public ServiceRegistryComponent() {}

    public String getName() { return m_name; }

    public void initialize(ComponentInfo info, ComponentMgr mgr)
    {
        m_info = info;
        m_mgr = mgr;
        m_name = m_info.getString(null, "NAME", m_name);

        if(m_info.existsName(UpdateLocalSrdmConfig) == true) {
            String filename = m_info.getString(null, UpdateLocalSrdmConfig);
            File f = new File(filename);
            try {
                PropertyDB cfg = new PropertyDB(f);
                String currentValue = cfg.getString(null, "RegistryHostname");
                if( (currentValue == null) || (currentValue.equalsIgnoreCase("localhost")) ) {
                    String regHost = JCoreFramework.getLocalHost().getHostAddress();
                    cfg.setString(null, "RegistryHostname", regHost);
                    cfg.store(true);
                }
            }
            catch(IOException e1) {
                System.err.println("[ServiceRegistryComponent] initialize(): Unable to update srdm config.");
            }
        }

        PropertyDB db = info.getSubkeyDB("ServiceRegistry");

        try {
            m_sr = new ServiceRegistry(db);
        }
        catch(IOException e) {
            System.err.println("[ServiceRegistryComponent] initialize(): Unable to create ServiceRegistry! Exception is: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Unable to create ServiceRegistry! Wrapped exception is: " + e.getMessage());
        }
    }

    public void shutdown()
    {
        if(m_sr != null) {
            m_sr.shutdown();
        }
    }

    // CONSTANTS
    private static final String UpdateLocalSrdmConfig = "UpdateLocalSrdmConfig";

    // GENERAL MEMBERS
    private ComponentInfo m_info = null;
    private ComponentMgr m_mgr = null;
    private String m_name = "ServiceRegistryComponent";

    // COMPONENT MEMBERS
    private ServiceRegistry m_sr = null;
}
