/*
 * Base for thread-related workspace events. Each stored event is tagged with the threads category,
 * and event2JSON adds the thread title, the thread id and a language-dependent thread URL.
 * event2JSON needs both the thread module set in service and the request taken from the context
 * set in contextualize, so both must run first. Two events merge only when the parent allows it
 * and both carry the same non-null thread id. A merged event lists the thread info of every source
 * event.
 */
package org.daltalia.plugins.workspaces.events.threads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.workspaces.events.WorkspacesEventType;
import org.daltalia.plugins.workspaces.project.modules.WorkspaceModuleExtensionPoint;
import org.daltalia.plugins.workspaces.project.objects.Project;
import org.daltalia.plugins.workspaces.threads.ThreadWorkspaceModule;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;

/**
 * Thread event type
 */
public class ThreadsEventType extends WorkspacesEventType implements Contextualizable
{

    /** Category for threads event */
    public static final String EVENT_CATEGORY_THREADS = "threads";

    /** The thread title property  */
    public static final String EVENT_THREAD_TITLE_PROPERTY = "daltalia:threadTitle";

    /** The thread id property  */
    public static final String EVENT_THREAD_ID_PROPERTY = "daltalia:threadId";
    
    /** The resolver for daltalia objects */
    protected DaltaliaObjectResolver _resolver;
    
    /**
     * Builds thread URLs in event2JSON; it is resolved once in service.
     */
    private ThreadWorkspaceModule _threadModule;

    /**
     * Kept so that event2JSON can reach the current request.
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
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);

        WorkspaceModuleExtensionPoint moduleManagerEP = (WorkspaceModuleExtensionPoint) smanager.lookup(WorkspaceModuleExtensionPoint.ROLE);
        // The module is looked up by id from the workspace module extension point; the cast fails
        // if that id maps to another module type.
        _threadModule = (ThreadWorkspaceModule) moduleManagerEP.getModule(ThreadWorkspaceModule.THREAD_MODULE_ID);
    }

    @Override
    protected void storeAdditionalEventData(Node eventNode, Map<String, Object> parameters) throws RepositoryException
    {
        super.storeAdditionalEventData(eventNode, parameters);

        // Category of the event
        eventNode.setProperty("daltalia:category", EVENT_CATEGORY_THREADS);
    }

    @Override
    public Map<String, Object> event2JSON(Node eventNode) throws RepositoryException
    {
        Map<String, Object> event = super.event2JSON(eventNode);

        // Subclasses must have stored the title and id properties, because getProperty throws when
        // either is absent.
        event.put("threadTitle", eventNode.getProperty(EVENT_THREAD_TITLE_PROPERTY).getString());
        
        String threadId = eventNode.getProperty(EVENT_THREAD_ID_PROPERTY).getString();
        event.put("threadId", threadId);

        // The URL depends on the "sitemapLanguage" attribute of the current request, so the same
        // stored event can yield a different threadUrl for each language.
        Request request = ContextHelper.getRequest(_context);
        String lang = (String) request.getAttribute("sitemapLanguage");

        // The project is found by the name stored under daltalia:projectName; the thread module
        // needs it to build the URI.
        String projectName = eventNode.getProperty("daltalia:projectName").getString();
        Project project = _projectManager.getProject(projectName);
        event.put("threadUrl", _threadModule.getThreadUri(project, threadId, lang));

        return event;
    }

    @Override
    public Map<String, Object> mergeEvents(List<Map<String, Object>> events)
    {
        // The parent builds the base merged map, and this adds a "threads" list with one entry per
        // input event, in input order and without de-duplication. For example, three merged events
        // on thread 42 give three identical entries.
        Map<String, Object> mergedEVent = super.mergeEvents(events);

        List<Map<String, Object>> mergedThreads = new ArrayList<>();
        for (Map<String, Object> event : events)
        {
            Map<String, Object> threadInfo = new HashMap<>();
            threadInfo.put("threadTitle", event.get("threadTitle"));
            threadInfo.put("threadId", event.get("threadId"));
            threadInfo.put("threadUrl", event.get("threadUrl"));
            mergedThreads.add(threadInfo);
        }

        mergedEVent.put("threads", mergedThreads);

        return mergedEVent;
    }

    @Override
    public boolean isMergeable(Map<String, Object> event1, Map<String, Object> event2)
    {
        if (!super.isMergeable(event1, event2))
        {
            return false;
        }
        
        String thread1 = (String) event1.get("threadId");
        String thread2 = (String) event2.get("threadId");
        
        // Example: ids "42" and "42" merge, "42" and "43" do not, and a missing id on either side
        // blocks the merge.
        return thread1 != null && thread2 != null && thread1.equals(thread2);
    }
}
