/*
 * Stand-in of the Daltalia platform: a component run once the plugins are loaded.
 */
package org.daltalia.runtime.plugin;

/**
 * Run at the start, once every plugin is loaded.
 */
public interface Init
{
    /**
     * Runs the initialization.
     * @throws Exception if it fails
     */
    void init() throws Exception;
}
