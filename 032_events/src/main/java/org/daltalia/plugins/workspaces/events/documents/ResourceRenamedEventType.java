/*
 * Records a resource rename as one child node holding the new and old names. It returns them under
 * a file entry next to the folder data from DocumentsEventType.
 */
package org.daltalia.plugins.workspaces.events.documents;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Event type defining an event for resource renaming
 */
public class ResourceRenamedEventType extends DocumentsEventType 
{
    @Override
    protected void storeAdditionalEventData(Node eventNode, Map<String, Object> parameters) throws RepositoryException
    {
        super.storeAdditionalEventData(eventNode, parameters);
        
        String resourceName = (String) parameters.get("object.name");
        String resourceOldName = (String) parameters.get("object.old.name");

        // The child node is named file, and event2JSON reads back exactly that name.
        Node fileNode = eventNode.addNode("file");
        fileNode.setProperty("name", resourceName);
        fileNode.setProperty("oldName", resourceOldName);
    }
    
    @Override
    public Map<String, Object> event2JSON(Node eventNode) throws RepositoryException
    {
        Map<String, Object> event = super.event2JSON(eventNode);
        Map<String, Object> fileData = new HashMap<>();
        // getNode throws when the file child is missing.
        Node fileNode = eventNode.getNode("file");
        fileData.put("name", fileNode.getProperty("name").getString());
        fileData.put("oldName", fileNode.getProperty("oldName").getString());
        
        event.put("file", fileData);
        
        return event;
    }
}
