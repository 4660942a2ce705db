/*
 * Reindexes a live user directory page when a "user.directory.page.changed" event arrives. The
 * page id comes from the event's first argument. _getSitemap and _updateIndex each resolve the
 * live page again through _getPageInLive. _updateIndex opens an IndexReader on the page's site and
 * sitemap index directory, passes it with the writer to IndexerHelper.indexPage, and closes it
 * afterwards.
 */
package org.daltalia.plugins.userdirectory.observation;

import java.io.File;

import org.daltalia.cms.observation.Event;
import org.daltalia.web.lucene.AbstractSitemapLuceneObserver;
import org.daltalia.web.lucene.IndexerHelper;
import org.daltalia.web.repository.page.Page;
import org.daltalia.web.repository.sitemap.Sitemap;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;

/**
 * Update Lucene index when a page is modified.<br>
 * 
 * Remove item(s) in lucene index and reindex them.
 */
public class LuceneUserIndexPageObserver extends AbstractSitemapLuceneObserver 
{
    @Override
    public boolean supports(Event event) 
    {
        String id = event.getId();
        return id.equals("user.directory.page.changed");
    }
    
    /**
     * Get the live page whose id is the first argument of the event
     * @param event the event
     * @return the live page
     * @throws Exception if an error occurred
     */
    protected Page _getPage(Event event) throws Exception
    {
        Page livePage;

        Object[] eventArgs = event.getArguments();
        // With no arguments, the id is null and is rejected below along with the empty string.
        String pageId = eventArgs != null ? (String) eventArgs[0] : null;
        
        if (StringUtils.isEmpty(pageId))
        {
            // Unchecked, so it passes through any caller that catches only checked exceptions.
            throw new RuntimeException("This event expect at least the event target id as the first argument : " + event);
        }
        livePage = _getPageInLive(pageId);
        
        return livePage;
    }

    @Override
    protected Sitemap _getSitemap(Event event) throws Exception 
    {
        Page page = _getPage(event);
        // Returns a null sitemap when the page has no live counterpart.
        return page == null ? null : page.getSitemap();
    }
    
    @Override
    protected void _updateIndex(IndexWriter indexWriter, Event event) throws Exception
    {
        Page livePage = _getPage(event);

        // If the page does not exist in live, nothing is indexed.
        if (livePage != null)
        {
            IndexReader indexReader = null;
            
            try
            {
                File indexDir = IndexerHelper.getIndexDir(_cocoonContext, livePage.getSiteName(), livePage.getSitemapName());
                // The reader is opened on the on-disk index for the page's site and sitemap and is
                // passed to indexPage together with the writer.
                indexReader = IndexReader.open(FSDirectory.open(indexDir));
    
                IndexerHelper.indexPage(livePage, indexReader, indexWriter, _pageIndexer, _resourceIndexer, true);
            }
            finally
            {
                // The reader is closed only if opening it succeeded; an exception from open still
                // propagates after this block.
                if (indexReader != null)
                {
                    indexReader.close();
                }
            }
        }
    }
}
