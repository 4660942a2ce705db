package org.daltalia.plugins.userdirectory.synchronize;

import java.util.ArrayList;
import java.util.List;

/**
 * This class keeps information about the synchronization process, to construct a report.
 * For each user population, a sync report is created and filled by the #populate() method of the population
 */
public class SyncReport
{
    private int _nbError;
    private int _nbContentCreated;
    private int _nbContentSync;
    private int _nbContentNotChanged;
    private int _nbContentDeleted;

    /**
     * This is kept apart from _nbError, and the engine's error mail adds up only _nbError from
     * each report.
     */
    private boolean _hasPopulationError;

    /**
     * Ids are stored in call order with no de-duplication, so the same id handled twice appears
     * twice.
     */
    private List<String> _handledContents;
    
    /**
     * Main constructor
     */
    public SyncReport()
    {
        _nbError = 0;
        _nbContentCreated = 0;
        _nbContentNotChanged = 0;
        _nbContentSync = 0;
        _nbContentDeleted = 0;

        _hasPopulationError = false;
        _handledContents = new ArrayList<>();
    }

    /**
     * Notify the sync report that the user content represented by the given id has been handled
     * @param id the user id
     */
    public void handleContent(String id)
    {
        // Any value is appended as given, including null or an id already present.
        _handledContents.add(id);
    }
    
    /**
     * Get all handled contents
     * @return The list of all handled contents
     */
    public List<String> getHandleContents()
    {
        // This is the live internal list, so changes made by a caller also change what isHandled
        // sees.
        return _handledContents;
    }
    
    /**
     * Indicates if the user is handled in the sync report
     * @param id the user id
     * @return True if a content representing the id user has been handles. False if not.
     */
    public boolean isHandled(String id)
    {
        // This is a linear scan of the list, so each call costs time in proportion to the number
        // of handled ids.
        return _handledContents.contains(id);
    }
    
    /**
     * Get the number of errors
     * @return The number of errors
     */
    public int getNbError()
    {
        return _nbError;
    }

    /**
     * Increment the number of errors
     */
    public void incrementNbError()
    {
        _nbError++;
    }

    /**
     * Get the number of created contents
     * @return The number of created contents
     */
    public int getNbContentCreated()
    {
        return _nbContentCreated;
    }

    /**
     * Increment the number of created contents
     */
    public void incrementNbContentCreated()
    {
        _nbContentCreated++;
    }

    /**
     * Get the number of content not changed
     * @return The number of not changed contents
     */
    public int getNbContentNotChanged()
    {
        return _nbContentNotChanged;
    }
    
    /**
     * Increment the number of content not changed
     */
    public void incrementContentNotChanged()
    {
        _nbContentNotChanged++;
    }

    /**
     * Get the number of synchronized contents
     * @return The number of synchronized contents
     */
    public int getNbContentSync()
    {
        return _nbContentSync;
    }

    /**
     * Increment the number of synchronized contents
     */
    public void incrementNbContentSync()
    {
        _nbContentSync++;
    }

    /**
     * Get the number of deleted contents
     * @return The number of deleted contents
     */
    public int getNbContentDeleted()
    {
        return _nbContentDeleted;
    }

    /**
     * Increment the number of deleted contents
     */
    public void incrementNbContentDeleted()
    {
        _nbContentDeleted++;
    }

    /**
     * Indicates if there is an error in the report
     * @return True if there is an error, false if not.
     */
    public boolean hasPopulationError()
    {
        return _hasPopulationError;
    }

    /**
     * Notify that the population has an error
     * @param populationError If true, notifies an error in the report.
     */
    public void setPopulationError(boolean populationError)
    {
        this._hasPopulationError = populationError;
    }
}
