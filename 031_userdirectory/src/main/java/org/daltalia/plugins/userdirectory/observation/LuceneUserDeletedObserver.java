/*
 * Removes the live user page of a content from the Lucene index when the content is deleted or
 * unpublished. _getUserContent turns the event target into an id and resolves it into at most one
 * synchronizable content. The base class then calls _updateIndex for that content. _updateIndex
 * resolves the content again, asks the page resolver for its user page under the live root, and
 * unindexes that page. Ids that no longer resolve produce an empty list or are skipped, so they
 * leave the index unchanged.
 */
package org.daltalia.plugins.userdirectory.observation;

import java.util.ArrayList;
import java.util.List;

import org.daltalia.cms.observation.Event;
import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.SynchronizableContent;
import org.daltalia.plugins.repository.UnknownDaltaliaObjectException;
import org.daltalia.plugins.userdirectory.page.UserDirectoryPageResolver;
import org.daltalia.web.lucene.IndexerHelper;
import org.daltalia.web.repository.page.Page;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.lucene.index.IndexWriter;

/**
 * Observer working on lucene content associated to user (deleted content case).
 */
public class LuceneUserDeletedObserver extends AbstractLuceneUserObserver
{
    /** Handler for virtual user directory pages */
    protected UserDirectoryPageResolver _uDPageResolver;

    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        super.service(manager);
        // The base services are looked up first, then the resolver for virtual user pages.
        _uDPageResolver = (UserDirectoryPageResolver) manager.lookup(UserDirectoryPageResolver.ROLE);
    }
    
    @Override
    public boolean supports(Event event)
    {
        return event.getId().equals("content.deleted") || event.getId().equals("content.unpublished");
    }

    @Override
    public int getPriority(Event event)
    {
        // Overrides the base priority of 3000 with 0.
        return 0;
    }
    
    /**
     * Get the id of the content targeted by the event
     * @param event the event
     * @return the content id
     */
    protected String _getContentId(Event event)
    {
        // The target is either a Content object or the content id itself; in every other case it
        // is cast to String.
        if (event.getTarget() instanceof Content)
        {
            return ((Content) event.getTarget()).getId();
        }
        else
        {
            return (String) event.getTarget();
        }
    }
    
    @Override
    protected List<SynchronizableContent> _getUserContent(Event event)
    {
        List<SynchronizableContent> liveUserContents = new ArrayList<>();
        
        String contentId = _getContentId(event);
        try
        {
            Content liveContent = _resolver.resolveById(contentId);
            
            // Contents that are not SynchronizableContent are left out, giving an empty list.
            if (liveContent instanceof SynchronizableContent)
            {
                liveUserContents.add((SynchronizableContent) liveContent);
            }
        }
        catch (UnknownDaltaliaObjectException e)
        {
            // There is no content for the given id
        }
        
        return liveUserContents;
    }
    
    @Override
    protected void _updateIndex(IndexWriter indexWriter, Page liveRootUserDirectoryPage, SynchronizableContent userContent) throws Exception
    {
        try
        {
            // The content is resolved again by id rather than used directly, so a content that has
            // disappeared since _getUserContent is caught below.
            SynchronizableContent liveUserContent = (SynchronizableContent) _resolver.resolveById(userContent.getId());
            Page liveUserPage = _uDPageResolver.getUserPage(liveRootUserDirectoryPage, liveUserContent);
            // A null page means the resolver found no user page under this root, and nothing is
            // removed.
            if (liveUserPage != null)
            {
                if (getLogger().isInfoEnabled())
                {
                    getLogger().info("Updating lucene document with id: " + liveUserPage.getId());
                }
    
                IndexerHelper.unIndexPage(liveUserPage, indexWriter, getLogger());
            }
        }
        catch (UnknownDaltaliaObjectException e)
        {
            // the content does not exist anymore, ignore it 
        }
    }
}
