package org.daltalia.plugins.userdirectory.population;

import java.util.List;
import java.util.Map;

import org.daltalia.plugins.userdirectory.synchronize.SyncReport;
import org.daltalia.runtime.util.I18nizableText;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.Logger;

/**
 * Interface for populations.
 * A population is a source containing informations on user.
 */
public interface Population
{
    /** Property to indicate if content is or not a population */
    public static final String USER_POPULATION_PROPERTY = "daltalia-internal:userPopulation";
    
    /**
     * Returns the internal id.
     * @return the internal id.
     */
    public String getId();
    
    /**
     * Returns the label to display for this population
     * @return the label
     */
    public I18nizableText getLabel();
    
    /**
     * Returns the ordered list of content types to list for this population
     * @return the list
     */
    public List<String> getContentTypes();
    
    /**
     * Gets the metadata paths to check for search criteria
     * @return the metadata paths
     */
    Map<String, Map<String, String>> getSearchCriteriaMetadataPath();
    
    /**
     * Gets the metadata paths for the result columns
     * @return the metadata paths
     */
    Map<String, Map<String, String>> getResultColumnsMetadataPath();
    
    /**
     * Gets the mapping between daltalia metadatas and the metadata id of the population  
     * @return the mapping
     */
    PopulationMapping getPopulationMapping();
    
    /**
     * Populate users on this source
     * @param logger The logger
     * @param syncReport The sync report to fill
     */
    void populate(Logger logger, SyncReport syncReport);

    /**
     * Indicate if this source is prevailing of not 
     * @return True is it is a prevailing source.
     */
    boolean sourcePrevails();

    /**
     * Returns true if the population comes from back office source
     * @return True is it is a bo source
     */
    boolean isBOSource();
    
    /**
     * Gets the metadata path for the list of the metadata not displayed in the result list.
     * @return metadata path
     */
    String getUnlistedMetadataPath();
    
    /**
     * Configure this population.
     * @param configuration The configuration
     * @throws ConfigurationException if an error occurs.
     */
    void configure(Configuration configuration) throws ConfigurationException;
}
