package org.daltalia.plugins.workspaces.events.wiki;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.daltalia.plugins.workspaces.events.WorkspacesEventType;
import org.daltalia.web.repository.page.Page;

/**
 * Wiki event type which defines the corresponding properties and categories
 */
public class WikiEventType extends WorkspacesEventType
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
        // Base for created, renamed and updated page events.
        super.storeAdditionalEventData(eventNode, parameters);
        
        // Category of the event
        eventNode.setProperty("daltalia:category", EVENT_CATEGORY_WIKI);
        
        // The "page" parameter must be a Page; a missing one fails when its id is read.
        Page page = (Page) parameters.get("page");
        
        eventNode.setProperty(EVENT_PAGE_ID_PROPERTY, page.getId());
        // The title is copied as text when the event is stored, so later renames do not change it.
        eventNode.setProperty(EVENT_PAGE_TITLE_PROPERTY, page.getTitle());
    }
}
