/*
 * Stand-in of the Daltalia platform: a component that the extensions declared for it in the plugin.xml files extend.
 */
package org.daltalia.runtime.plugin;

import java.util.Set;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * An extension point.
 * @param <T> the type of its extensions
 */
public interface ExtensionPoint<T>
{
    /**
     * Declares an extension; the loader calls it for each one, then {@link #initializeExtensions()}.
     * @param id the extension's id
     * @param pluginName the plugin declaring it
     * @param featureName the feature declaring it
     * @param configuration its configuration
     * @throws ConfigurationException if the configuration is wrong
     */
    void addExtension(String id, String pluginName, String featureName, Configuration configuration) throws ConfigurationException;

    /**
     * Creates the extensions declared.
     * @throws Exception if one cannot be created
     */
    void initializeExtensions() throws Exception;

    /**
     * @param id an extension's id
     * @return the extension, or null
     */
    T getExtension(String id);

    /**
     * @return the ids of the extensions
     */
    Set<String> getExtensionsIds();

    /**
     * @param id an id
     * @return true if an extension has this id
     */
    boolean hasExtension(String id);
}
