/*
 * Clears the user directory page handler's cache for one user population when a content is added,
 * deleted, unpublished, modified or validated. The population id is read from the
 * daltalia-internal:userPopulation property of the content's node and passed to clearCache.
 * Targets that are not DefaultContent instances, and contents without that property, leave the
 * cache untouched.
 */
package org.daltalia.plugins.userdirectory.observation;

import org.daltalia.cms.observation.Event;
import org.daltalia.cms.observation.Observer;
import org.daltalia.cms.repository.DefaultContent;
import org.daltalia.plugins.userdirectory.component.UserDirectoryPageHandler;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * This observer clear user content cache.
 *
 */
public class ClearUserContentCacheObserver extends AbstractLogEnabled implements Observer, Serviceable
{
    /** The page handler */
    protected UserDirectoryPageHandler _pageHandler;
    
    public void service(ServiceManager manager) throws ServiceException
    {
        _pageHandler = (UserDirectoryPageHandler) manager.lookup(UserDirectoryPageHandler.ROLE);
    }

    public boolean supports(Event event)
    {
        return event.getId().equals("content.added") || event.getId().equals("content.deleted") || event.getId().equals("content.unpublished") || event.getId().equals("content.modified") || event.getId().equals("content.validated"); 
    }

    public int getPriority(Event event)
    {
        return 1100;
    }
    
    public void observe(Event event)
    {
        // Events whose target is not a DefaultContent, such as a plain id, are ignored.
        if (event.getTarget() instanceof DefaultContent)
        {
            try
            {
            
                // Only contents that carry a population id cause a cache clear; all others are
                // skipped.
                if (((DefaultContent) event.getTarget()).getNode().hasProperty("daltalia-internal:userPopulation"))
                {
                    String populationId = ((DefaultContent) event.getTarget()).getNode().getProperty("daltalia-internal:userPopulation").getString();
    
                    _pageHandler.clearCache(populationId);
                }
    
            }
            catch (Exception e)
            {
                getLogger().error("An error occurred : impossible to clear cache");
            }
        }
    }
}
