package org.daltalia.plugins.userdirectory.contenttype;

import org.daltalia.cms.contenttype.AbstractSynchronizedContentType;
import org.daltalia.plugins.userdirectory.component.PopulationManager;
import org.daltalia.plugins.userdirectory.population.Population;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * Content type for users. A metadata is synchronized when it is one of the synchronized fields
 * of the mapping of the population using this content type.
 */
public class UserContentType extends AbstractSynchronizedContentType
{
    
    /** The population manager */
    protected PopulationManager _populationManager;
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        super.service(manager);
        // The user indexer is used so the population field gets indexed.
        this._contentIndexer = (UserContentIndexer) manager.lookup(UserContentIndexer.ROLE);
        this._populationManager = (PopulationManager) manager.lookup(PopulationManager.ROLE);
    }
    
    /**
     * Only the first population listing this type is consulted. It returns at once, so later
     * populations using the same type are never checked. If no population uses the type, nothing
     * is synchronized.
     */
    public boolean isSynchronized(String metadataName)
    {
        for (Population population : _populationManager.getPopulations().values())
        {
            if (population.getContentTypes().contains(this.getId()))
            {
                return population.getPopulationMapping().getSynchronizeField().contains(metadataName);
            }
        }
        return false;
    }
}
