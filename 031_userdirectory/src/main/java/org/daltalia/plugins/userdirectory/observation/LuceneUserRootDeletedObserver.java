/*
 * Removes the live copy of a user directory root page from the Lucene index when that root is
 * deleted or updated. The event target is taken as a Page; its sitemap chooses the index, and its
 * id is used to look up the live page that is unindexed.
 */
package org.daltalia.plugins.userdirectory.observation;

import org.daltalia.cms.observation.Event;
import org.daltalia.web.lucene.AbstractSitemapLuceneObserver;
import org.daltalia.web.lucene.IndexerHelper;
import org.daltalia.web.repository.page.Page;
import org.daltalia.web.repository.sitemap.Sitemap;
import org.apache.lucene.index.IndexWriter;

/**
 * Observer removing the live user directory root page from the lucene index when the root is deleted or updated.
 */
public class LuceneUserRootDeletedObserver extends AbstractSitemapLuceneObserver
{

    @Override
    public int getPriority(Event event)
    {
        return 500;
    }

    @Override
    public boolean supports(Event event)
    {
        return event.getId().equals("user.directory.root.deleted") || event.getId().equals("user.directory.root.updated");
    }

    @Override
    protected Sitemap _getSitemap(Event event)
    {
        // The sitemap comes from the event's target page, not from its live copy.
        return _getPage(event).getSitemap();
    }

    @Override
    protected void _updateIndex(IndexWriter indexWriter, Event event) throws Exception
    {
        Page page = (Page) event.getTarget();
        Page livePage;
        
        // The live copy is found by id; when none exists, the index is left unchanged.
        livePage = _getPageInLive(page.getId());
        
        if (livePage != null)
        {            
            IndexerHelper.unIndexPage(livePage, indexWriter, getLogger());
        }
    }

    private Page _getPage(Event event)
    {
        return (Page) event.getTarget();
    }

}
