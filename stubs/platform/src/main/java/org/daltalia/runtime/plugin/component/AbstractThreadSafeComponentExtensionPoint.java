/*
 * Stand-in of the Daltalia platform: an extension point whose extensions are components, created through the
 * Avalon lifecycle with their extension's configuration.
 */
package org.daltalia.runtime.plugin.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.daltalia.runtime.plugin.ExtensionPoint;
import org.daltalia.runtime.plugin.PluginsLoader;

/**
 * An extension point of components.
 * @param <T> the type of the extensions
 */
public abstract class AbstractThreadSafeComponentExtensionPoint<T> implements ExtensionPoint<T>, Serviceable
{
    /** The service manager */
    protected ServiceManager _smanager;

    private final Map<String, PluginsLoader.Definition> _definitions = new LinkedHashMap<>();
    private final Map<String, T> _extensions = new LinkedHashMap<>();

    public void service(ServiceManager manager) throws ServiceException
    {
        _smanager = manager;
    }

    public void addExtension(String id, String pluginName, String featureName, Configuration configuration)
    {
        _definitions.put(id, new PluginsLoader.Definition(pluginName, id, configuration.getAttribute("class", null), configuration));
    }

    @SuppressWarnings("unchecked")
    public void initializeExtensions() throws Exception
    {
        for (PluginsLoader.Definition definition : _definitions.values())
        {
            _extensions.put(definition.role(), (T) ((PluginsLoader) _smanager).create(definition));
        }
    }

    public T getExtension(String id)
    {
        return _extensions.get(id);
    }

    public Set<String> getExtensionsIds()
    {
        return _extensions.keySet();
    }

    public boolean hasExtension(String id)
    {
        return _extensions.containsKey(id);
    }
}
