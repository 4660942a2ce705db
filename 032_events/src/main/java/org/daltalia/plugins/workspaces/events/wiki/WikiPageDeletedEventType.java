/*
 * Records wiki page deletions. It extends the workspace event type directly, so it defines its own
 * copies of the wiki category and page property names. The page id and title come from the plain
 * "page.id" and "wiki.page.title" parameters rather than from a page object. Reading an event back
 * gives the id and title but no URL. Deletions merge only across different pages, and a merged
 * event lists only page titles.
 */
package org.daltalia.plugins.workspaces.events.wiki;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.daltalia.plugins.workspaces.events.WorkspacesEventType;

/**
 * Wiki page deleted event type which store corresponding properties and allow to merge events.
 */
public class WikiPageDeletedEventType extends WorkspacesEventType
{
    /** Category for wiki event */
    public static final String EVENT_CATEGORY_WIKI = "wiki";

    /** The page title property  */
    public static final String EVENT_PAGE_TITLE_PROPERTY = "daltalia:pageTitle";

    /** The page id property  */
    public static final String EVENT_PAGE_ID_PROPERTY = "daltalia:pageId";

    @Override
    protected void storeAdditionalEventData(Node eventNode, Map<String, Object> parameters) throws RepositoryException
    {
        super.storeAdditionalEventData(eventNode, parameters);

        // Category of the event
        eventNode.setProperty("daltalia:category", EVENT_CATEGORY_WIKI);

        // Both values are cast from the parameter map, so a non-String value throws
        // ClassCastException. A missing entry passes null to setProperty, which in JCR removes the
        // property instead of storing it.
        String pageId = (String) parameters.get("page.id");
        String pageTitle = (String) parameters.get("wiki.page.title");

        eventNode.setProperty(EVENT_PAGE_ID_PROPERTY, pageId);
        eventNode.setProperty(EVENT_PAGE_TITLE_PROPERTY, pageTitle);
    }
    
    @Override
    public Map<String, Object> event2JSON(Node eventNode) throws RepositoryException
    {
        Map<String, Object> event = super.event2JSON(eventNode);

        String pageId = eventNode.getProperty(EVENT_PAGE_ID_PROPERTY).getString();
        event.put("pageId", pageId);

        // Unlike the created, renamed and updated page events, no pageUrl is put in the map.
        event.put("pageTitle", eventNode.getProperty(EVENT_PAGE_TITLE_PROPERTY).getString());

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
        
        // Example: deletions of "p1" and "p2" merge, while two deletions of "p1", or one without
        // an id, do not.
        return page1 != null && page2 != null && !page1.equals(page2);
    }
    
    @Override
    public Map<String, Object> mergeEvents(List<Map<String, Object>> events)
    {
        // Each page entry carries only its title, matching event2JSON, which provides no URL for
        // deletions.
        Map<String, Object> mergedEvent = super.mergeEvents(events);

        List<Map<String, Object>> mergedPages = new ArrayList<>();
        for (Map<String, Object> event : events)
        {
            Map<String, Object> pageInfo = new HashMap<>();
            pageInfo.put("pageTitle", event.get("pageTitle"));
            mergedPages.add(pageInfo);
        }

        mergedEvent.put("pages", mergedPages);

        return mergedEvent;
    }
    
}
