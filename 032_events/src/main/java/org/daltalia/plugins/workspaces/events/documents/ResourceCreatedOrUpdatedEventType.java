/*
 * Stores, for each resource created or updated, a child node of the event node with the resource's
 * name, id, MIME type and current base version name. When read back, each still-existing resource
 * becomes file data with a download link pinned to that version and, for images, a thumbnail link.
 * Resources that no longer resolve are dropped. An event left with none becomes an empty map. One
 * file is exposed under a single file key, and several under a list, which are the two shapes the
 * parent's mergeEvents gathers.
 */
package org.daltalia.plugins.workspaces.events.documents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.version.Version;
import javax.jcr.version.VersionManager;

import org.daltalia.cms.transformation.xslt.ResolveURIComponent;
import org.daltalia.plugins.explorer.resources.Resource;
import org.daltalia.plugins.explorer.resources.jcr.JCRResource;
import org.daltalia.plugins.repository.UnknownDaltaliaObjectException;

/**
 * Event type defining an event for resource edition and creation
 */
public class ResourceCreatedOrUpdatedEventType extends DocumentsEventType 
{
    @Override
    protected void storeAdditionalEventData(Node eventNode, Map<String, Object> parameters) throws RepositoryException
    {
        super.storeAdditionalEventData(eventNode, parameters);
        
        // A set removes repeated ids. HashSet order is unspecified, so which resource gets the
        // plain file node name is not fixed.
        Set<String> resourceIds = new HashSet<>();
        if (parameters.containsKey("resources"))
        {
            // Only the keys, the resource ids, are used; the map values are ignored here.
            Map<String, String> resources = (Map<String, String>) parameters.get("resources");
            
            resourceIds.addAll(resources.keySet());
        }
        else
        {
            // Without a resources map, the single object id is the one resource.
            String resourceId = (String) parameters.get("object.id");
            resourceIds.add(resourceId);
        }
        
        // Child names come from this counter: with three ids the nodes are file, file-2 and
        // file-3.
        int count = 1;
        
        for (String resourceId : resourceIds)
        {
            
            // The cast expects every id to resolve to a JCR-backed resource, since its node is
            // needed for versioning.
            JCRResource resource = (JCRResource) _daltaliaObjectResolver.resolveById(resourceId);
            javax.jcr.Node resourceNode = resource.getNode();
            
            // Get the base version of the resource file.
            // The version name is stored so that the download URL points to this specific file version
            VersionManager versionManager = resourceNode.getSession().getWorkspace().getVersionManager();
            Version baseVersion = versionManager.getBaseVersion(resourceNode.getPath());
            
            // The names all start with file so event2JSON can find them with one name pattern.
            Node fileNode = eventNode.addNode("file" + (count > 1 ? "-" + count : ""));
            
            resource.getPath();
            
            fileNode.setProperty("name", resourceNode.getName());
            fileNode.setProperty("resourceId", resourceId);
            fileNode.setProperty("mimeType", resource.getMimeType());
            fileNode.setProperty("baseVersionName", baseVersion.getName());
            
            count ++;
        }

    }
    
    @Override
    public Map<String, Object> event2JSON(Node eventNode) throws RepositoryException
    {
        Map<String, Object> event = super.event2JSON(eventNode);
        
        List<Map<String, Object>> files = new ArrayList<>();
        
        // The pattern matches every child whose name starts with file, covering file, file-2 and
        // so on.
        NodeIterator nodesIt = eventNode.getNodes("file*");
        while (nodesIt.hasNext())
        {
            Node fileNode = nodesIt.nextNode();
            String resourceId = fileNode.getProperty("resourceId").getString();
            
            try
            {
                // The resource is resolved again to check it still exists and to read its current
                // MIME type.
                Resource resource = (Resource) _daltaliaObjectResolver.resolveById(resourceId);
                Map<String, Object> fileData = new HashMap<>();
                
                String versionName = fileNode.getProperty ("baseVersionName").getString();
                fileData.put("version", versionName);
                fileData.put("id", resource.getId());
                fileData.put("name", fileNode.getProperty("name").getString());
                fileData.put("mimeType", fileNode.getProperty("mimeType").getString());
                // The id and the stored version name are joined with a semicolon so the link
                // serves the version current when the event was stored.
                fileData.put("downloadUrl", ResolveURIComponent.resolve("project-resource", resource.getId() + ";" + versionName, true));
                
                // The image test uses the resource's current MIME type, not the one stored on the
                // node.
                if (resource.getMimeType().startsWith("image/"))
                {
                    fileData.put("thumbnailUrl", ResolveURIComponent.resolveBoundedImage("project-resource", resource.getId(), 100, 100));
                }
                
                files.add(fileData);
            }
            catch (UnknownDaltaliaObjectException e)
            {
                // resource no longer exist, file is not added
            }            
        }
        
        // If no file, then don't include the event
        if (files.size() == 0)
        {
            // The empty map replaces the whole event, base fields included.
            return Collections.EMPTY_MAP;
        }
        else if (files.size() == 1)
        {
            // One file goes under file so the parent's merge can dedupe it by id; two or more go
            // under files.
            event.put("file", files.get(0));
        }
        else
        {
            event.put("files", files);
        }
        
        return event;
    }
}
