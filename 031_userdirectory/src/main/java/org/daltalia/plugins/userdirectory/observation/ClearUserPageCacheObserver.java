/*
 * On "page.changed" events, clears the page handler's cache for a page when that page is a user
 * directory root. A page counts as a root when its JCR node's daltalia-internal:virtual values
 * include the VirtualUserDirectoryPageFactory class name. Pages not backed by JCR, and pages whose
 * node cannot be read, are treated as non-roots, so no cache is cleared for them.
 */
package org.daltalia.plugins.userdirectory.observation;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.daltalia.cms.observation.Event;
import org.daltalia.cms.observation.Observer;
import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;
import org.daltalia.plugins.userdirectory.component.UserDirectoryPageHandler;
import org.daltalia.plugins.userdirectory.page.VirtualUserDirectoryPageFactory;
import org.daltalia.web.repository.page.Page;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * This observer clears the user page cache when a user directory root page changes.
 *
 */
public class ClearUserPageCacheObserver extends AbstractLogEnabled implements Observer, Serviceable
{
    /** The page handler */
    protected UserDirectoryPageHandler _pageHandler;
    
    public void service(ServiceManager manager) throws ServiceException
    {
        _pageHandler = (UserDirectoryPageHandler) manager.lookup(UserDirectoryPageHandler.ROLE);
    }

    public boolean supports(Event event)
    {
        return event.getId().equals("page.changed");
    }

    public int getPriority(Event event)
    {
        // Same priority as ClearUserContentCacheObserver.
        return 1100;
    }
    
    public void observe(Event event)
    {
        // Non-page targets are ignored.
        if (event.getTarget() instanceof Page)
        {
            Page page = (Page) event.getTarget();
            
            if (_isUserDirectoryRootPage(page))
            {
                _pageHandler.clearCache(page);
            }
        }
    }
    
    /**
     * A page is a root when its multi-valued daltalia-internal:virtual property lists the factory's
     * fully qualified class name. Pages not backed by JCR are never roots.
     */
    private boolean _isUserDirectoryRootPage(Page page)
    {
        if (page instanceof JCRDaltaliaObject)
        {
            try
            {
                JCRDaltaliaObject jcrPage = (JCRDaltaliaObject) page;
                Node node = jcrPage.getNode();
                
                // The empty default makes the loop run zero times and return false when the
                // property is absent.
                Value[] values = new Value[0];
                if (node.hasProperty("daltalia-internal:virtual"))
                {
                    // getValues on a single-valued property fails with a RepositoryException under
                    // JCR, which the catch below turns into false.
                    values = node.getProperty("daltalia-internal:virtual").getValues();
                }
                
                for (int i = 0 ; i < values.length ; i++)
                {
                    // Exact string match against the factory's fully qualified class name; the
                    // first matching value ends the search.
                    if (values[i].getString().equals(VirtualUserDirectoryPageFactory.class.getName()))
                    {
                        return true;
                    }
                }
                
                return false;
            }
            catch (RepositoryException e)
            {
                // A read error is logged and the page is treated as not being a root, so the cache
                // stays as it was.
                getLogger().error("Unable to detemine if page '" + page.getId() + "' is a user directory root page", e);
                return false;
            }
        }
        else
        {
            return false;
        }
    }
}
