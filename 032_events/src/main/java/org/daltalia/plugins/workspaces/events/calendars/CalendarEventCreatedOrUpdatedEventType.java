/*
 * Records which calendar and calendar event a stored workspace event concerns, and turns those
 * stored properties back into a map for display. The calendar workspace module is resolved in
 * service, and the request context is kept in contextualize; event2JSON needs both, plus the
 * inherited project manager, so both set-up calls must run first. Merging only groups events of
 * the same calendar. The merged entry keeps a list of the individual calendar events.
 */
package org.daltalia.plugins.workspaces.events.calendars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.daltalia.plugins.explorer.calendars.Calendar;
import org.daltalia.plugins.explorer.calendars.CalendarEvent;
import org.daltalia.plugins.workspaces.calendars.CalendarWorkspaceModule;
import org.daltalia.plugins.workspaces.project.modules.WorkspaceModuleExtensionPoint;
import org.daltalia.plugins.workspaces.project.objects.Project;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;

/**
 * Event type defining an event for calendar event edition and creation
 */
public class CalendarEventCreatedOrUpdatedEventType extends CalendarsEventType implements Contextualizable 
{
    /** Property name for title of the modified/added calendar event */
    public static final String EVENT_CALENDAR_EVENT_TITLE_PROPERTY = "daltalia:eventTitle";
    
    /** Property name for id of the modified/added calendar event */
    public static final String EVENT_CALENDAR_EVENT_ID_PROPERTY = "daltalia:eventId";
    
    /**
     * Taken from the module extension point in service and used only to build the event URL in
     * event2JSON.
     */
    private CalendarWorkspaceModule _calendarModule;
    /**
     * Used to reach the current request, whose sitemap language is passed to URL building.
     */
    private Context _context;

    @Override
    public void contextualize(Context context) throws ContextException 
    {
        _context = context;
    }
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        
        WorkspaceModuleExtensionPoint moduleManagerEP = (WorkspaceModuleExtensionPoint) smanager.lookup(WorkspaceModuleExtensionPoint.ROLE);
        // The cast expects the module registered under the calendar id to be a
        // CalendarWorkspaceModule, otherwise service fails with a ClassCastException.
        _calendarModule = (CalendarWorkspaceModule) moduleManagerEP.getModule(CalendarWorkspaceModule.CALENDAR_MODULE_ID);
    }
    
    @Override
    protected void storeAdditionalEventData(Node eventNode, Map<String, Object> parameters) throws RepositoryException
    {
        // The parent chain runs first so the common properties and the calendars category are
        // written before the calendar-specific ones.
        super.storeAdditionalEventData(eventNode, parameters);
        // Parameters must hold both the calendar and the calendar event; a missing entry is null
        // and fails on getName or getTitle below.
        Calendar calendar = (Calendar) parameters.get("calendar");
        CalendarEvent calendarEvent = (CalendarEvent) parameters.get("calendar.event");
        eventNode.setProperty(CalendarsEventType.EVENT_CALENDAR_TITLE_PROPERTY, calendar.getName());
        eventNode.setProperty(CalendarsEventType.EVENT_CALENDAR_ID_PROPERTY, calendar.getId());

        eventNode.setProperty(EVENT_CALENDAR_EVENT_TITLE_PROPERTY, calendarEvent.getTitle());
        eventNode.setProperty(EVENT_CALENDAR_EVENT_ID_PROPERTY, calendarEvent.getId());
    }
    
    @Override
    public Map<String, Object> event2JSON(Node eventNode) throws RepositoryException
    {
        Map<String, Object> event = super.event2JSON(eventNode);
        
        // All four properties are read with getProperty, which in JCR throws when the property is
        // absent, so nodes must have been stored through storeAdditionalEventData.
        String calendarId = eventNode.getProperty(CalendarsEventType.EVENT_CALENDAR_ID_PROPERTY).getString();
        event.put("calendarId", calendarId);
        event.put("calendarTitle", eventNode.getProperty(CalendarsEventType.EVENT_CALENDAR_TITLE_PROPERTY).getString());
        String eventId = eventNode.getProperty(EVENT_CALENDAR_EVENT_ID_PROPERTY).getString();
        event.put("eventId", eventId);
        event.put("eventTitle", eventNode.getProperty(CalendarEventCreatedOrUpdatedEventType.EVENT_CALENDAR_EVENT_TITLE_PROPERTY).getString());
        
        // Needs a request in the current context; the language attribute may be null and is passed
        // on unchanged.
        Request request = ContextHelper.getRequest(_context);
        String lang = (String) request.getAttribute("sitemapLanguage");
        
        String projectName = eventNode.getProperty("daltalia:projectName").getString();
        // The project is looked up again from the name stored on the node, so the URL reflects the
        // project as it is when read.
        Project project = _projectManager.getProject(projectName);
        
        event.put("eventUrl", _calendarModule.getEventUri(project, calendarId, eventId, lang));
        
        return event;
    }
    
    @Override
    public boolean isMergeable(Map<String, Object> event1, Map<String, Object> event2)
    {
        if (!super.isMergeable(event1, event2))
        {
            return false;
        }
        
        String calendar1 = (String) event1.get("calendarId");
        String calendar2 = (String) event2.get("calendarId");
        
        // Example: two events both with calendarId "c1" merge; if either map lacks calendarId they
        // never merge, even when both are missing.
        return calendar1 != null && calendar2 != null && calendar1.equals(calendar2);
    }
    
    @Override
    public Map<String, Object> mergeEvents(List<Map<String, Object>> events)
    {
        // The base class builds the merged map. One entry with title, id and URL is added per
        // input event, in input order and without removing duplicates, so three events give a list
        // of three.
        Map<String, Object> mergedEVent = super.mergeEvents(events);
        // Create the events structure
        List<Map<String, Object>> mergedEvents = new ArrayList<>();
        for (Map<String, Object> event : events)
        {
            Map<String, Object> eventInfo = new HashMap<> ();
            eventInfo.put("eventTitle", event.get("eventTitle"));
            eventInfo.put("eventId", event.get("eventId"));
            eventInfo.put("eventUrl", event.get("eventUrl"));
            mergedEvents.add(eventInfo);
        }
        
        mergedEVent.put("events", mergedEvents);
        
        return mergedEVent;
    }
}
