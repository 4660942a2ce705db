/*
 * Removes a blog post's page from the search index when its content is being deleted or has been
 * unpublished, using the page id to find the indexed entry.
 */
package org.daltalia.plugins.blog.observer;

import org.daltalia.core.observation.Event;
import org.daltalia.web.repository.content.WebContent;
import org.daltalia.web.repository.page.Page;

/**
 * Observes post deleting or unpublishing to remove them from the search index
 */
public class LuceneBlogContentDeletedOrUnpublishedObserver extends AbstractBlogObserver
{
    @Override
    public boolean supports(Event event)
    {
        // Matches exact event ids only, so every other event returns false.
        return event.getId().equals("content.deleting") || event.getId().equals("content.unpublished");
    }

    @Override
    protected void _internalObserve(Event event, Page postPage, WebContent postContent)
    {
        try
        {
            getLogger().info("Deleting solr document for page: {}", postPage.getId());
            _solrPageIndexer.unindexPage(postPage.getId(), true, true);
        }
        catch (Exception e)
        {
            getLogger().error("Unable to index post page " + postContent, e);
        }
    }
    
}
