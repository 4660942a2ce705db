/*
 * Reads stored wiki page creation events back as maps with the page id, title and a resolved page
 * URL, and groups creations into one merged event. Creations merge only when the parent allows it
 * and they concern different pages. The merged event lists each input event's title and URL.
 */
package org.daltalia.plugins.workspaces.events.wiki;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.daltalia.cms.transformation.xslt.ResolveURIComponent;

/**
 * Wiki page created event type which store corresponding properties and allow to merge events.
 */
public class WikiPageCreatedEventType extends WikiEventType
{

    @Override
    public Map<String, Object> event2JSON(Node eventNode) throws RepositoryException
    {
        Map<String, Object> event = super.event2JSON(eventNode);

        String pageId = eventNode.getProperty(EVENT_PAGE_ID_PROPERTY).getString();
        event.put("pageId", pageId);

        event.put("pageTitle", eventNode.getProperty(EVENT_PAGE_TITLE_PROPERTY).getString());
        // The URL is not stored on the node; it is resolved from the page id each time the event
        // is read.
        event.put("pageUrl", ResolveURIComponent.resolve("page", pageId));
        
        return event;
    }

    @Override
    public boolean isMergeable(Map<String, Object> event1, Map<String, Object> event2)
    {
        if (!super.isMergeable(event1, event2))
        {
            return false;
        }
        
        // Events on pages
        String page1 = (String) event1.get("pageId");
        String page2 = (String) event2.get("pageId");
        
        // Unlike thread events, the ids must differ. Creations of pages "a" and "b" merge, while
        // two events for "a", or one without a page id, do not.
        return page1 != null && page2 != null && !page1.equals(page2);
    }
    
    @Override
    public Map<String, Object> mergeEvents(List<Map<String, Object>> events)
    {
        // Adds one title and URL entry per input event, in input order, with no de-duplication.
        Map<String, Object> mergedEvent = super.mergeEvents(events);

        List<Map<String, Object>> mergedPages = new ArrayList<>();
        for (Map<String, Object> event : events)
        {
            Map<String, Object> pageInfo = new HashMap<>();
            pageInfo.put("pageTitle", event.get("pageTitle"));
            pageInfo.put("pageUrl", event.get("pageUrl"));
            mergedPages.add(pageInfo);
        }
        
        mergedEvent.put("pages", mergedPages);
        
        return mergedEvent;
    }
}
