/*
 * Stand-in of the Daltalia platform: loads every plugin.xml on the classpath, runs the Avalon lifecycle of
 * the components they declare and hands each component to the host part its type names.
 */
package org.daltalia.runtime.plugin;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.LogEnabled;
import org.apache.avalon.framework.parameters.Parameterizable;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.cocoon.sitemap.SitemapModelComponent;
import org.daltalia.runtime.config.Config;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The plugin loader and the service manager of the loaded components.
 */
public class PluginsLoader implements ServiceManager
{
    /** What a plugin.xml declares for one component or extension. */
    public record Definition(String plugin, String role, String className, Configuration configuration) { }

    private final Map<String, Definition> _definitions = new LinkedHashMap<>();
    private final Map<String, Object> _singletons = new HashMap<>();
    private final Map<String, List<Definition>> _extensions = new LinkedHashMap<>();
    private final List<String> _plugins = new ArrayList<>();
    private final List<Consumer<Object>> _handlers = new ArrayList<>();
    private final Context _context;

    /**
     * @param context the Avalon context handed to the components
     */
    public PluginsLoader(Context context)
    {
        _context = context;
    }

    /**
     * Registers an object built by the host under a role.
     * @param role the role
     * @param component the object
     */
    public void register(String role, Object component)
    {
        _singletons.put(role, component);
    }

    /**
     * Adds a host part that receives each component once it is created (observers, schedulables...).
     * @param handler the handler
     */
    public void addHandler(Consumer<Object> handler)
    {
        _handlers.add(handler);
    }

    /**
     * Reads every plugin.xml of the class loader, then the settings, then creates every component.
     * @param settings the raw values of the settings file
     * @throws Exception if a plugin cannot be loaded
     */
    public void load(Map<String, String> settings) throws Exception
    {
        Map<String, String> types = new HashMap<>();
        Map<String, String> defaults = new HashMap<>();
        Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("plugin.xml");
        for (URL url : Collections.list(urls))
        {
            Element plugin;
            try (InputStream is = url.openStream())
            {
                plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
            }
            String name = plugin.getAttribute("name");
            _plugins.add(name);
            for (Element param : children(plugin, "config", "param"))
            {
                types.put(param.getAttribute("id"), param.getAttribute("type"));
                if (param.hasAttribute("default"))
                {
                    defaults.put(param.getAttribute("id"), param.getAttribute("default"));
                }
            }
            for (Element component : children(plugin, "components", "component"))
            {
                _definitions.put(component.getAttribute("role"), new Definition(name, component.getAttribute("role"), component.getAttribute("class"), toConfiguration(component)));
            }
            for (Element point : children(plugin, "extension-points", "extension-point"))
            {
                _definitions.put(point.getAttribute("id"), new Definition(name, point.getAttribute("id"), point.getAttribute("class"), toConfiguration(point)));
            }
            for (Element extension : children(plugin, "extensions", "extension"))
            {
                _extensions.computeIfAbsent(extension.getAttribute("point"), k -> new ArrayList<>())
                           .add(new Definition(name, extension.getAttribute("id"), extension.getAttribute("class"), toConfiguration(extension)));
            }
        }
        Config.initialize(types, defaults, settings);

        for (Definition definition : _definitions.values())
        {
            if (!isPerLookup(definition))
            {
                lookup(definition.role());
            }
        }
    }

    /**
     * @return the names of the loaded plugins
     */
    public List<String> getPlugins()
    {
        return _plugins;
    }

    /**
     * @return the roles of the declared components, in declaration order
     */
    public List<String> getRoles()
    {
        return new ArrayList<>(_definitions.keySet());
    }

    /**
     * @param type a type
     * @param <T> the type
     * @return the created components of that type
     */
    public <T> List<T> getComponents(Class<T> type)
    {
        return _singletons.values().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * @param point an extension point id
     * @return the extensions declared for it
     */
    public List<Definition> getExtensions(String point)
    {
        return _extensions.getOrDefault(point, List.of());
    }

    /**
     * Creates an object of a declared class through the Avalon lifecycle.
     * @param definition what declares it
     * @return the object
     * @throws Exception if a lifecycle step fails
     */
    public Object create(Definition definition) throws Exception
    {
        Object component = _instantiate(definition);
        _lifecycle(component, definition);
        return component;
    }

    private static Object _instantiate(Definition definition) throws Exception
    {
        return Class.forName(definition.className(), true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
    }

    private void _lifecycle(Object component, Definition definition) throws Exception
    {
        if (component instanceof LogEnabled logEnabled)
        {
            logEnabled.enableLogging(new ConsoleLogger(ConsoleLogger.LEVEL_WARN));
        }
        if (component instanceof Contextualizable contextualizable)
        {
            contextualizable.contextualize(_context);
        }
        if (component instanceof Serviceable serviceable)
        {
            serviceable.service(this);
        }
        if (component instanceof Configurable configurable)
        {
            configurable.configure(definition.configuration());
        }
        if (component instanceof Parameterizable parameterizable)
        {
            parameterizable.parameterize(Parameters.fromConfiguration(definition.configuration()));
        }
        if (component instanceof Initializable initializable)
        {
            initializable.initialize();
        }
    }

    private boolean isPerLookup(Definition definition)
    {
        try
        {
            Class<?> clazz = Class.forName(definition.className(), false, Thread.currentThread().getContextClassLoader());
            return SitemapModelComponent.class.isAssignableFrom(clazz) && !ThreadSafe.class.isAssignableFrom(clazz);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException("Unknown class " + definition.className(), e);
        }
    }

    @Override
    public Object lookup(String role) throws ServiceException
    {
        Object component = _singletons.get(role);
        if (component != null)
        {
            return component;
        }
        Definition definition = _definitions.get(role);
        if (definition == null)
        {
            throw new ServiceException(role, "No component for role " + role);
        }
        boolean perLookup = isPerLookup(definition);
        try
        {
            component = _instantiate(definition);
            if (!perLookup)
            {
                // Registered before its lifecycle, so that components that need each other get the same instance.
                _singletons.put(role, component);
            }
            _lifecycle(component, definition);
            if (component instanceof ExtensionPoint<?> point)
            {
                for (Definition extension : getExtensions(role))
                {
                    point.addExtension(extension.role(), extension.plugin(), extension.plugin(), extension.configuration());
                }
                point.initializeExtensions();
            }
        }
        catch (Exception e)
        {
            _singletons.remove(role);
            throw e instanceof ServiceException serviceException ? serviceException : new ServiceException(role, "Cannot create the component " + role, e);
        }
        if (!perLookup)
        {
            for (Consumer<Object> handler : _handlers)
            {
                handler.accept(component);
            }
        }
        return component;
    }

    /**
     * @param role a role
     * @return its component; a missing one is an error of the host
     */
    public Object lookupQuietly(String role)
    {
        try
        {
            return lookup(role);
        }
        catch (ServiceException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean hasService(String role)
    {
        return _singletons.containsKey(role) || _definitions.containsKey(role);
    }

    @Override
    public void release(Object component)
    {
        // Nothing is pooled.
    }

    private static List<Element> children(Element parent, String group, String name)
    {
        List<Element> result = new ArrayList<>();
        for (Element groupElement : elements(parent, group))
        {
            result.addAll(elements(groupElement, name));
        }
        return result;
    }

    private static List<Element> elements(Element parent, String name)
    {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            if (nodes.item(i) instanceof Element element && element.getTagName().equals(name))
            {
                result.add(element);
            }
        }
        return result;
    }

    private static Configuration toConfiguration(Element element)
    {
        DefaultConfiguration configuration = new DefaultConfiguration(element.getTagName(), "plugin.xml");
        for (int i = 0; i < element.getAttributes().getLength(); i++)
        {
            Node attribute = element.getAttributes().item(i);
            configuration.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
        }
        NodeList nodes = element.getChildNodes();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node instanceof Element child)
            {
                configuration.addChild(toConfiguration(child));
            }
            else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                text.append(node.getNodeValue());
            }
        }
        if (configuration.getChildren().length == 0 && !text.toString().isBlank())
        {
            configuration.setValue(text.toString().trim());
        }
        return configuration;
    }
}
