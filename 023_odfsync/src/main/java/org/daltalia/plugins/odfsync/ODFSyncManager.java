package org.daltalia.plugins.odfsync;

/**
 * This interface is used by components which manages the import of ODF items
 */
public interface ODFSyncManager
{
    /** Avalon role */
    public static final String ROLE = ODFSyncManager.class.getName();
    
    /**
    * Get the component managing import.
    * @return the component managing import
    */
    public ImportManager getImportManager();
    
    /**
     * Get the component managing synchronization.
     * @return the component managing synchronization
     */
    public SynchronizationManager getSynchronizationManager();
}
