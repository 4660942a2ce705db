/*
 * Reindexes a blog post's page when its content is validated, so the search index follows the
 * validated version of the post.
 */
package org.daltalia.plugins.blog.observer;

import org.daltalia.core.observation.Event;
import org.daltalia.web.repository.content.WebContent;
import org.daltalia.web.repository.page.Page;

/**
 * Observes post validation to update the search index
 */
public class LuceneBlogContentValidatedObserver extends AbstractBlogObserver
{
    @Override
    public boolean supports(Event event)
    {
        return event.getId().equals("content.validated");
    }

    @Override
    protected void _internalObserve(Event event, Page postPage, WebContent postContent)
    {
        try
        {
            getLogger().info("Updating solr document with id: {}", postPage.getId());
            // Indexing is keyed by the page id, not the content id, and uses the "live" value for
            // the second argument.
            _solrPageIndexer.indexPage(postPage.getId(), "live", true, true);
        }
        catch (Exception e)
        {
            getLogger().error("Unable to index post page " + postContent, e);
        }
    }
}
