package org.daltalia.plugins.workspaces.events.calendars;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.daltalia.plugins.workspaces.events.WorkspacesEventType;

/**
 * Generic event type for calendar module events
 */
public class CalendarsEventType extends WorkspacesEventType 
{

    /** Property name for title of the calendar related to the event */
    public static final String EVENT_CALENDAR_TITLE_PROPERTY = "daltalia:calendarTitle";

    /** Property name for id of the calendar related to the event */
    public static final String EVENT_CALENDAR_ID_PROPERTY = "daltalia:calendarId";
    
    /** Event category for calendar modules */
    public static final String EVENT_CATEGORY_CALENDARS = "calendars";
    
    /**
     * Tags every calendar event node with the "calendars" category after the parent's data.
     * Subclasses call this through super before writing their own properties.
     */
    @Override
    protected void storeAdditionalEventData(Node eventNode, Map<String, Object> parameters) throws RepositoryException
    {
        super.storeAdditionalEventData(eventNode, parameters);
        eventNode.setProperty("daltalia:category", CalendarsEventType.EVENT_CATEGORY_CALENDARS);
    }

}
