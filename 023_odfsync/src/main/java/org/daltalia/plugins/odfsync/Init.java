/*
 * At startup, optionally launches a full ODF synchronization in the background. The container
 * hands in the service manager and the context through service and contextualize. After the
 * parent's setup, init reads a boot-start flag from the configuration and, when it is true, builds
 * a synchronization engine from those two stored objects and runs it on its own thread.
 */
package org.daltalia.plugins.odfsync;

import org.daltalia.plugins.odfsync.global.GlobalSynchronizationEngine;
import org.daltalia.runtime.config.Config;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * ODF init class
 */
public class Init extends org.daltalia.odf.Init implements Contextualizable
{
    private ServiceManager _manager;
    
    private Context _context;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _manager = smanager;
    }
    
    public void contextualize(Context context) throws ContextException
    {
        _context = context;
    }
    
    @Override
    public void init() throws Exception
    {
        super.init();
        
        boolean bootStart = Config.getInstance().getValueAsBoolean("odf.automaticSync.boot-start"); 
        if (bootStart)
        {
            GlobalSynchronizationEngine synchronizationEngine = new GlobalSynchronizationEngine();
            try
            {
                // Relies on service and contextualize having already stored _manager and _context;
                // an initialization failure is rethrown unchecked, so init itself fails.
                synchronizationEngine.initialize(_manager, _context);
            }
            catch (Exception e)
            {
                throw new RuntimeException("Unable to initialize the content consistency engine", e);
            }
            
            synchronizationEngine.setAutomatic(true);
            
            getLogger().info("Start the synchronization process at reboot");
            // Running on a separate thread lets init return without waiting for the
            // synchronization to finish.
            new Thread(synchronizationEngine, "RebootGlobalSynchronizationEngine").start();
        }
    }
}
