/*
 * Reads wiki page update events back with the page id, title and a resolved URL whenever the node
 * holds a page id. Merging keeps each distinct page once and adds an "amount" equal to the number
 * of distinct pages.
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
 * Wiki page update event type which store corresponding properties and allow to merge events.
 */
public class WikiPageUpdatedEventType extends WikiEventType
{

    @Override
    public Map<String, Object> event2JSON(Node eventNode) throws RepositoryException
    {
        Map<String, Object> event = super.event2JSON(eventNode);

        // Nodes without a page id give a map with no page fields.
        if (eventNode.hasProperty(EVENT_PAGE_ID_PROPERTY))
        {
            String pageId = eventNode.getProperty(EVENT_PAGE_ID_PROPERTY).getString();
            event.put("pageId", pageId);
    
            event.put("pageTitle", eventNode.getProperty(EVENT_PAGE_TITLE_PROPERTY).getString());
            event.put("pageUrl", ResolveURIComponent.resolve("page", pageId));
        }
        
        return event;
    }

    @Override
    public Map<String, Object> mergeEvents(List<Map<String, Object>> events)
    {
        Map<String, Object> mergedEvent = super.mergeEvents(events);

        List<Map<String, Object>> mergedPages = new ArrayList<>();
        
        // Holds page ids in first-seen order and decides which events are skipped as repeats.
        List<String> knownPages = new ArrayList<>();
        for (Map<String, Object> event : events)
        {
            // Only the first event for each page id is kept. Updates of "a", "b", "a" give two
            // entries, a then b, carrying the first "a" event's title and URL. Events without a
            // pageId all share the null key and collapse into one entry.
            String pageId = (String) event.get("pageId");
            if (!knownPages.contains(pageId))
            {
                knownPages.add(pageId);
                Map<String, Object> pageInfo = new HashMap<>();
                pageInfo.put("pageTitle", event.get("pageTitle"));
                pageInfo.put("pageUrl", event.get("pageUrl"));
                mergedPages.add(pageInfo);
            }
        }
        
        mergedEvent.put("pages", mergedPages);
        // Counts distinct pages, not input events, so the example above gives 2 for three updates.
        mergedEvent.put("amount", mergedPages.size());

        return mergedEvent;
    }
}
