/*
 * Adds the page's previous name, taken from the "wiki.page.name.old" parameter, to the wiki page
 * event data. When read back, the event shows the old and new titles together with a resolved page
 * URL. Renamed events are never merged with each other.
 */
package org.daltalia.plugins.workspaces.events.wiki;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.daltalia.cms.transformation.xslt.ResolveURIComponent;

/**
 * Wiki page renamed event type which store corresponding properties.
 */
public class WikiPageRenamedEventType extends WikiEventType
{

    /** The old page title property  */
    public static final String EVENT_PAGE_OLD_TITLE_PROPERTY = "daltalia:pageOldTitle";

    @Override
    protected void storeAdditionalEventData(Node eventNode, Map<String, Object> parameters) throws RepositoryException
    {
        super.storeAdditionalEventData(eventNode, parameters);
        
        String oldName = (String) parameters.get("wiki.page.name.old");
        
        // The old name is stored under the old-title property, and event2JSON returns it as
        // "pageOldTitle".
        eventNode.setProperty(EVENT_PAGE_OLD_TITLE_PROPERTY, oldName);
    }
    
    @Override
    public Map<String, Object> event2JSON(Node eventNode) throws RepositoryException
    {
        Map<String, Object> event = super.event2JSON(eventNode);

        // Page fields are added only when the node has a page id; otherwise the map holds just the
        // parent's data. Inside the branch, the title and old-title properties must exist, or
        // getProperty throws.
        if (eventNode.hasProperty(EVENT_PAGE_ID_PROPERTY))
        {
            String pageId = eventNode.getProperty(EVENT_PAGE_ID_PROPERTY).getString();
            event.put("pageId", pageId);

            event.put("pageTitle", eventNode.getProperty(EVENT_PAGE_TITLE_PROPERTY).getString());
            event.put("pageOldTitle", eventNode.getProperty(EVENT_PAGE_OLD_TITLE_PROPERTY).getString());
            event.put("pageUrl", ResolveURIComponent.resolve("page", pageId));
        }

        return event;
    }

    /**
     * Replaces the inherited rule so that every rename is listed as a separate event.
     */
    @Override
    public boolean isMergeable(Map<String, Object> event1, Map<String, Object> event2)
    {
        // Renamed page events are never merged
        return false;
    }
    
}
