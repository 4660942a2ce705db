package org.daltalia.plugins.odfsync;

/**
 * This interface is used by classes which represent an remote cursus
 */
public interface RemoteItem 
{
    // nothing
}
