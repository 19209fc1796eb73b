/*
 * Base for client-side components: initialize stores the info and manager that subclasses read
 * through the protected getters, and shutdown logs through that manager, so initialize must run
 * first.
 */
package com.hp.jcore.framework;

public abstract class ClientComponent {

    private ComponentMgr  m_mgr;
    private ComponentInfo m_info;

    public Object getInterface() {
        return this;
    }

    public abstract String getName();

    public void initialize(ComponentInfo info, ComponentMgr mgr) {
        m_info = info;
        m_mgr  = mgr;
    }
    
    public void shutdown() {
        m_mgr.log(8, "Component "+getName()+" shutdown.");
    }
    
    protected ComponentMgr getComponentMgr() {
        return m_mgr;
    }

    protected ComponentInfo getComponentInfo() {
        return m_info;
    }
}
