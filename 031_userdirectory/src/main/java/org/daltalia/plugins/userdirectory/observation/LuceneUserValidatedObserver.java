/*
 * Indexes the live user page of a content when a "content.validated" event arrives, as an
 * AsyncObserver. _getTarget resolves the content from the id in the event's first argument rather
 * than from the event target. For each live content the base class accepts, _updateIndex finds its
 * user page under the live root page and indexes it, passing no index reader.
 */
package org.daltalia.plugins.userdirectory.observation;

import javax.jcr.Repository;

import org.daltalia.cms.observation.AsyncObserver;
import org.daltalia.cms.observation.Event;
import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.SynchronizableContent;
import org.daltalia.plugins.repository.UnknownDaltaliaObjectException;
import org.daltalia.plugins.userdirectory.page.UserDirectoryPageResolver;
import org.daltalia.web.lucene.IndexerHelper;
import org.daltalia.web.lucene.ResourceIndexer;
import org.daltalia.web.repository.page.Page;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.IndexWriter;

/**
 * Observer for user profiles validation.
 */
public class LuceneUserValidatedObserver extends AbstractLuceneUserObserver implements AsyncObserver
{
    /** Resource indexer */
    protected ResourceIndexer _resourceIndexer;
    /** Handler for virtual user directory pages */
    protected UserDirectoryPageResolver _uDPageResolver;
    /** JCR Repository */
    protected Repository _repository;
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        // The base services are looked up first, then the resource indexer, page resolver and JCR
        // repository.
        super.service(manager);
        _resourceIndexer = (ResourceIndexer) manager.lookup(ResourceIndexer.ROLE);
        _uDPageResolver = (UserDirectoryPageResolver) manager.lookup(UserDirectoryPageResolver.ROLE);
        _repository = (Repository) manager.lookup("javax.jcr.Repository");
    }
    
    @Override
    public boolean supports(Event event)
    {
        return event.getId().equals("content.validated");
    }
    
    @Override
    protected Content _getTarget(Event event) throws Exception 
    {
        Content content = null;
        
        Object[] eventArgs = event.getArguments();
        // With no arguments, the id is null; both null and empty ids are rejected below.
        String contentId = eventArgs != null ? (String) eventArgs[0] : null;

        if (StringUtils.isEmpty(contentId))
        {
            throw new RuntimeException("This event expect at least the event target id as the first argument : " + event);
        }
        // The resolved object is cast to Content before being returned.
        content = (Content) _resolver.resolveById(contentId);
        
        return content;
    }

    @Override
    protected void _updateIndex(IndexWriter indexWriter, Page liveRootUserDirectoryPage, SynchronizableContent liveContent) throws Exception
    {
        try
        {
            Page liveContentPage = _uDPageResolver.getUserPage(liveRootUserDirectoryPage, liveContent);
            // A null page means the resolver found no user page for this content under this root,
            // and nothing is indexed.
            if (liveContentPage != null)
            {
                if (getLogger().isInfoEnabled())
                {
                    getLogger().info("Updating lucene document with id: " + liveContentPage.getId());
                }
        
                // The reader argument is null here, unlike LuceneUserIndexPageObserver, which
                // opens a reader for the same call.
                IndexerHelper.indexPage(liveContentPage, null, indexWriter, _pageIndexer, _resourceIndexer, true);
            }
        }
        catch (UnknownDaltaliaObjectException e)
        {
            // the content does not exist anymore, ignore it 
        }
    }
}
