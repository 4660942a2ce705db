/*
 * Base class for observers that update a site's Lucene index for a list of user contents. The
 * superclass supplies the live user directory root page and the contents to _internalObserve. That
 * method opens the index writer for the root page's sitemap and passes each content whose language
 * equals the sitemap name to the subclass's _updateIndex. It then commits and invalidates the term
 * cache. Any failure is logged and rolled back instead of being rethrown, and the writer is closed
 * whenever it was opened.
 */
package org.daltalia.plugins.userdirectory.observation;

import java.io.IOException;
import java.util.List;

import org.daltalia.cms.observation.Event;
import org.daltalia.cms.repository.SynchronizableContent;
import org.daltalia.web.lucene.IndexTermCache;
import org.daltalia.web.lucene.IndexerHelper;
import org.daltalia.web.lucene.PageIndexer;
import org.daltalia.web.repository.page.Page;
import org.daltalia.web.repository.sitemap.Sitemap;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.IndexWriter;

/**
 * This class is a basic observer which access Daltalia content to synchronize it with a lucene index
 */
public abstract class AbstractLuceneUserObserver extends AbstractUserObserver
{
    /** Page indexer */
    protected PageIndexer _pageIndexer;
    /** Index term cache */
    protected IndexTermCache _indexTermCache;
    
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        // The inherited services are looked up first, then the page indexer and term cache used
        // while indexing.
        super.service(manager);
        _pageIndexer = (PageIndexer) manager.lookup(PageIndexer.ROLE);
        _indexTermCache = (IndexTermCache) manager.lookup(IndexTermCache.ROLE);
    }
    
    @Override
    public int getPriority(Event event) 
    {
        // Fixed priority for every event; subclasses may override it, as the deleted-content
        // observer does.
        return 3000;
    }

    @Override
    protected final void _internalObserve(Event event, Page liveRootUserDirectoryPage, List<SynchronizableContent> userContents) 
    {
        // Starts as null so the catch and finally blocks can tell whether a writer was ever
        // opened.
        IndexWriter indexWriter = null;
        
        try
        {
            Sitemap sitemap = liveRootUserDirectoryPage.getSitemap();
            
            indexWriter = IndexerHelper.getIndexWriter(_cocoonContext, _pageIndexer, sitemap.getSiteName(), sitemap.getSitemapName());
            
            String siteMapName = sitemap.getSitemapName();
            for (SynchronizableContent content : userContents)
            {
                // The sitemap name serves as the language filter: for a sitemap named "en", only
                // contents whose language is "en" reach _updateIndex; StringUtils.equals treats
                // two nulls as equal.
                if (StringUtils.equals(siteMapName, content.getLanguage()))
                {
                    _updateIndex(indexWriter, liveRootUserDirectoryPage, content);
                }
            }
            
            // Commit happens once, after all contents, so an exception from any single content
            // rolls back the whole batch.
            indexWriter.commit();
            
            // The term cache is invalidated only after a successful commit.
            _indexTermCache.invalidate();
        }
        catch (Exception e)
        {
            // Exceptions stop here and are not rethrown, so observation of the event ends normally
            // after logging.
            getLogger().error("Unable to create or update index for event: " + event, e);
            if (indexWriter != null)
            {
                try
                {
                    // Discards every change made since the last commit, including documents
                    // written for earlier contents in this loop.
                    indexWriter.rollback();
                }
                catch (IOException e1)
                {
                     getLogger().error("Unable to rollback the index for event: " + event, e1);
                }
            }
        }
        finally
        {
            if (indexWriter != null)
            {
                try
                {
                    // Closing runs on both the success and failure paths; a close error is logged
                    // and does not propagate.
                    indexWriter.close();
                }
                catch (Exception e)
                {
                    getLogger().error("Unable to close index for event: " + event, e);
                }
            }
        }
    }
    
    /**
     * Update (add, delete) the Lucene index.
     * @param indexWriter The Lucene index
     * @param liveRootUserDirectoryPage the user directory root page in live
     * @param userContent the user content
     * @throws Exception if an error occurred
     */
    protected abstract void _updateIndex(IndexWriter indexWriter, Page liveRootUserDirectoryPage, SynchronizableContent userContent) throws Exception;
}
