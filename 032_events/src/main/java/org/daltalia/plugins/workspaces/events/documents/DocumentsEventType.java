/*
 * Adds the documents category and the parent folder of the affected object to stored workspace
 * events. It reads these back as a name, an id and a folder URL for display. Events merge only
 * when they share a parent folder id. Merged entries gather the file data left by subclasses under
 * a files list with an amount count. The resolver, i18n utilities and document module come from
 * service, and the request context comes from contextualize; both must run before storing or
 * reading events.
 */
package org.daltalia.plugins.workspaces.events.documents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.daltalia.core.util.I18nUtils;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.workspaces.documents.DocumentWorkspaceModule;
import org.daltalia.plugins.workspaces.events.WorkspacesEventType;
import org.daltalia.plugins.workspaces.project.modules.WorkspaceModuleExtensionPoint;
import org.daltalia.plugins.workspaces.project.objects.Project;
import org.daltalia.runtime.i18n.I18nizableText;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;

/**
 * Generic event type for document modules events
 */
public class DocumentsEventType extends WorkspacesEventType implements Contextualizable 
{
    /** Event category for document modules */
    public static final String EVENT_CATEGORY_DOCUMENTS = "documents";
    
    /** Property for parent folder of the main resource involve in the event. */
    public static final String EVENT_PARENT_FOLDER_PROPERTY = "daltalia:parentFolder";
    
    /** Property for parent folder ID of the main resource involve in the event. */
    public static final String EVENT_PARENT_FOLDER_ID_PROPERTY = "daltalia:parentFolderId";
    
    /** Object resolver for DaltaliaObject */
    protected DaltaliaObjectResolver _daltaliaObjectResolver;
    
    /**
     * Translates the explorer root label when the parent folder is the internal resources root.
     */
    private I18nUtils _i18nUtils;

    /**
     * Builds the parent folder URL in event2JSON.
     */
    private DocumentWorkspaceModule _documentModule;

    /**
     * Used to fetch the current request for its sitemap language.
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
        
        // Protected so subclasses can resolve the resources an event refers to.
        _daltaliaObjectResolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _i18nUtils = (I18nUtils) smanager.lookup(I18nUtils.ROLE);
        
        WorkspaceModuleExtensionPoint moduleManagerEP = (WorkspaceModuleExtensionPoint) smanager.lookup(WorkspaceModuleExtensionPoint.ROLE);
        // The cast expects the module under that id to be a DocumentWorkspaceModule.
        _documentModule = (DocumentWorkspaceModule) moduleManagerEP.getModule(DocumentWorkspaceModule.DODUMENT_MODULE_ID);
    }
    
    @Override
    protected void storeAdditionalEventData(Node eventNode, Map<String, Object> parameters) throws RepositoryException
    {
        super.storeAdditionalEventData(eventNode, parameters);
        // Written after the parent chain, so this category replaces any set earlier.
        eventNode.setProperty("daltalia:category", DocumentsEventType.EVENT_CATEGORY_DOCUMENTS);
        
        // The parent id from the parameters is resolved to an object only to get its display name.
        String folderId = (String) parameters.get("object.parent");
        DaltaliaObject daltaliaObject = _daltaliaObjectResolver.resolveById(folderId);
        String parentFolder = daltaliaObject.getName();
        // The internal resources root is stored as the translated explorer root label rather than
        // its raw name; other folders keep their own name. The translation happens at store time,
        // in the language in effect then.
        eventNode.setProperty(DocumentsEventType.EVENT_PARENT_FOLDER_PROPERTY, parentFolder.equals("daltalia-internal:resources") ? 
                _i18nUtils.translate(new I18nizableText("plugin.explorer", "PLUGINS_EXPLORER_ROOT_NODE")) : parentFolder);
        
        // The folder id is stored only when the parameters contain it; event2JSON uses its
        // presence to decide whether to add the id and URL.
        if (parameters.containsKey("object.parent"))
        {
            eventNode.setProperty(DocumentsEventType.EVENT_PARENT_FOLDER_ID_PROPERTY, (String) parameters.get("object.parent"));
        }
    }

    @Override
    public Map<String, Object> event2JSON(Node eventNode) throws RepositoryException
    {
        Map<String, Object> event = super.event2JSON(eventNode);
        
        // The folder name is always expected on the node; getProperty throws if it is absent.
        event.put("parentFolder", eventNode.getProperty(DocumentsEventType.EVENT_PARENT_FOLDER_PROPERTY).getString());
        if (eventNode.hasProperty(DocumentsEventType.EVENT_PARENT_FOLDER_ID_PROPERTY))
        {
            String parentId = eventNode.getProperty(DocumentsEventType.EVENT_PARENT_FOLDER_ID_PROPERTY).getString();
            event.put("parentFolderId", parentId);
            
            Request request = ContextHelper.getRequest(_context);
            String lang = (String) request.getAttribute("sitemapLanguage");
            
            String projectName = eventNode.getProperty("daltalia:projectName").getString();
            Project project = _projectManager.getProject(projectName);
            
            // The URL is built from the project, folder id and request language, as in the
            // calendar event type.
            event.put("parentFolderUrl", _documentModule.getFolderUri(project, parentId, lang));
        }
        
        return event;
    }
    
    @Override
    public boolean isMergeable(Map<String, Object> event1, Map<String, Object> event2)
    {
        if (!super.isMergeable(event1, event2))
        {
            return false;
        }
        
        String parentFolder1 = (String) event1.get("parentFolderId");
        String parentFolder2 = (String) event2.get("parentFolderId");
        
        // Example: two events in folder "f1" merge; events without a parentFolderId never merge.
        return parentFolder1 != null && parentFolder2 != null && parentFolder1.equals(parentFolder2);
    }
    
    @Override
    public Map<String, Object> mergeEvents(List<Map<String, Object>> events)
    {
        // Single-file events are deduplicated by file id. Multi-file lists are appended as they
        // are.
        Map<String, Object> mergedEVent = super.mergeEvents(events);
        // Create the file structure
        List<Map<String, Object>> files = new ArrayList<>();
        List<String> knownFiles = new ArrayList<>();
        
        for (Map<String, Object> event : events)
        {
            if (event.containsKey("file"))
            {
                Map<String, Object> file = (Map<String, Object>) event.get("file");
                if (!knownFiles.contains(file.get("id")))
                {
                    files.add((Map<String, Object>) event.get("file"));
                    knownFiles.add((String) file.get("id"));
                }
            }
            else if (event.containsKey("files"))
            {
                // Ids from these lists are not recorded in the known ids, so later single files
                // are compared only with earlier single files.
                files.addAll((List<Map<String, Object>>) event.get("files"));
            }
        }
        if (files.size() > 0)
        {
            mergedEVent.put("files", files);
        }
        // Example: events with file A, file A again, then files [B, C] give files [A, B, C] and
        // amount 3. With no file data, amount is 0 and the files key is left out.
        mergedEVent.put("amount", files.size());
        
        return mergedEVent;
    }
}
