/*
 * Stand-in of the Daltalia platform: the metadata of a repository object (the older metadata API).
 */
package org.daltalia.plugins.repository.metadata;

import org.daltalia.plugins.repository.TraversableDaltaliaObject;

/**
 * The metadata of a repository object.
 */
public interface CompositeMetadata
{
    /**
     * @param name a metadata name
     * @return true if it is set
     */
    boolean hasMetadata(String name);

    /**
     * @param name a metadata name
     * @param defaultValue the value when unset
     * @return its value
     */
    String getString(String name, String defaultValue);

    /**
     * @param name a multiple metadata name
     * @return its values, empty when unset
     */
    String[] getStringArray(String name);

    /**
     * @param name the name of a collection of objects
     * @return the collection, whose children are the objects
     */
    TraversableDaltaliaObject getObjectCollection(String name);
}
