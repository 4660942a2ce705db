package org.daltalia.plugins.gadgets;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Stage;

import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.daltalia.cms.engine.BackgroundEngineHelper;
import org.daltalia.plugins.gadgets.generators.GadgetsLibraryManager;
import org.daltalia.runtime.config.Config;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang.StringUtils;
import org.apache.excalibur.source.SourceResolver;
import org.apache.shindig.common.PropertiesModule;
import org.apache.shindig.config.ContainerConfig;
import org.apache.shindig.gadgets.DefaultGuiceModule;
import org.apache.shindig.gadgets.GadgetSpecFactory;
import org.apache.shindig.gadgets.oauth.OAuthModule;
import org.apache.shindig.gadgets.process.Processor;
import org.apache.shindig.gadgets.servlet.JsHandler;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Component managing the Google Guice tool used by Shindig 
 */
public class Init extends AbstractLogEnabled implements org.daltalia.runtime.plugin.Init, Serviceable, Contextualizable
{
    /**
     * Static so that readers, actions and handlers can reach the injector through
     * getGuiceInjector(). It is null until init() runs.
     */
    private static Injector __injector;
    Context _context;
    SourceResolver _resolver;
    private GadgetsLibraryManager _gadgetLibrary;
    private org.apache.cocoon.environment.Context _environmentContext;
    private ServiceManager _manager;

    @Override
    public void contextualize(Context context) throws ContextException 
    {
        _context = context;
        // Kept so that init() can enter a background engine environment.
        _environmentContext = (org.apache.cocoon.environment.Context) context.get("environment-context");
    }
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (SourceResolver) manager.lookup(SourceResolver.ROLE);
        _gadgetLibrary = (GadgetsLibraryManager) manager.lookup(GadgetsLibraryManager.ROLE);
        _manager = manager;
    }
    
    @Override
    public void init() throws Exception
    {
        // Route Shindig's java.util.logging output to SLF4J

        Logger julShindigLogger = Logger.getLogger("org.apache.shindig");
        // Stops Shindig's java.util.logging records from also reaching the parent handlers, so
        // they are logged only through the SLF4J bridge.
        julShindigLogger.setUseParentHandlers(false);
        julShindigLogger.addHandler(new SLF4JBridgeHandler());

        if (getLogger().isDebugEnabled())
        {
            getLogger().debug("Initializing Shindig Guice modules");
        }
        
        // DaltaliaModule binds the _context and _resolver instances, so contextualize() and
        // service() must have run before this. In PRODUCTION stage Guice creates singletons
        // eagerly while building the injector.
        __injector = Guice.createInjector(Stage.PRODUCTION,
                new Module[] {
                    new DaltaliaModule(),
                    new DaltaliaPropertiesModule("org/daltalia/plugins/gadgets/shindig.properties"), 
                    new DefaultGuiceModule(), 
                    new OAuthModule()
                });
        
        // gadgetLibrary may require an environment context.
        // Set it temporarily during init
        
        Map<String, Object> environmentInformation = null;
        try
        {
            // Loading the library may need a Cocoon environment, which does not exist at startup.
            // One is entered for the call and always left in the finally block.
            environmentInformation = BackgroundEngineHelper.createAndEnterEngineEnvironment(_manager, _environmentContext, getLogger());
            
            _gadgetLibrary.loadLibrary();
        }
        finally
        {
            // Null when creating the environment failed, in which case there is nothing to leave.
            if (environmentInformation != null)
            {
                BackgroundEngineHelper.leaveEngineEnvironment(environmentInformation);
            }
        }
    }
    
    /**
     * Getter to access guice injector.
     * @return The injector
     */
    public static Injector getGuiceInjector()
    {
        return __injector;
    }

    /**
     * Properties module using the Daltalia configuration to define the
     * server's host name and port.
     */
    class DaltaliaPropertiesModule extends PropertiesModule
    {
        /** host name of the running application */
        String _hostName;
        /** port used by the running application */
        int _port;
        String _ctx;
        
        /**
         * Constructor
         *
         * @param path the file name of a properties list to use.
         */
        DaltaliaPropertiesModule(String path)
        {
            super(path);
            
            // Removes a trailing "index.html" (case-insensitive) and then any trailing slashes
            // before the URL is matched.
            String appURL = StringUtils.stripEnd(StringUtils.removeEndIgnoreCase(Config.getInstance().getValueAsString("cms.url"), "index.html"), "/");
            // The groups are the scheme, the host and optional port digits. Anything after them,
            // such as a context path, is ignored.
            Pattern pattern = Pattern.compile("(https?)://([a-zA-Z0-9_\\-.]+):?([0-9]*).*");
            Matcher matcher = pattern.matcher(appURL);

            // Extract host name and port from the configured URL
            if (matcher.matches())
            {
                String scheme = matcher.group(1);
                _hostName = matcher.group(2);
                String port = matcher.group(3);
                
                // An explicit port wins. Otherwise the port is 80 for http and 443 for https. If
                // the URL does not match, the host stays null and the port stays 0.
                if (!StringUtils.isEmpty(port))
                {
                    _port = Integer.parseInt(port);
                }
                else if ("http".equals(scheme))
                {
                    _port = 80;
                }
                else if ("https".equals(scheme))
                {
                    _port = 443;
                }
            }
        }
        
        @Override
        protected String getServerHostname()
        {
            return _hostName;
        }
        
        @Override
        protected String getServerPort()
        {
            // Returns "0" when no port could be determined.
            return Integer.toString(_port);
        }
    }

    /**
     * Cocoon specific module to bind required plugin components
     */
    class DaltaliaModule extends AbstractModule 
    {
        @Override
        protected void configure()
        {
            // Replaces Shindig's default implementations with the Daltalia ones.
            bind(ContainerConfig.class).to(DaltaliaContainerConfig.class);
            bind(GadgetSpecFactory.class).to(DaltaliaGadgetSpecFactory.class);
            bind(Processor.class).to(DaltaliaProcessor.class);
            bind(JsHandler.class).to(DaltaliaJsHandler.class);
            // toInstance binds the values the outer Init holds when the injector is created.
            bind(org.apache.avalon.framework.context.Context.class).toInstance(Init.this._context);
            bind(SourceResolver.class).toInstance(Init.this._resolver);
        }
    }
    
}
