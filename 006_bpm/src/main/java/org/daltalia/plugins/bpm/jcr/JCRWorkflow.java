/*
 * Maps a workflow object onto a JCR node. Title, description and workflow definition are string
 * properties on the node itself, while the owner, the allowed users and groups, the variables and
 * the attachments are child nodes. Most getters read the node on each call and return null, or an
 * empty array, when data is absent; other repository errors are rethrown as
 * DaltaliaRepositoryException. Setters change the node only within its session, and the one save
 * in this class happens when getRootAttachments creates the attachments child. Each grant setter
 * replaces its list by dropping and rebuilding the list's container node.
 */
package org.daltalia.plugins.bpm.jcr;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.daltalia.core.group.GroupIdentity;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.bpm.Workflow;
import org.daltalia.plugins.explorer.resources.ResourceCollection;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObject;

/**
 * JCR implementation of the {@link Workflow} interface
 */
public class JCRWorkflow extends DefaultTraversableDaltaliaObject<JCRWorkflowFactory> implements Workflow
{
    /**
     * These three names are plain string properties of the workflow node, whereas the owner name
     * below names a child node that holds login and population properties.
     */
    private static final String PROPERTY_DESCRIPTION = "daltalia:description";
    private static final String PROPERTY_TITLE = "daltalia:title";
    private static final String NODE_NAME_OWNER = "daltalia:owner";
    private static final String PROPERTY_WORKFLOW_DEFINITION = "daltalia:workflowDef";
    
    /**
     * Each container holds one child per grant, and all those children share the same name, so
     * they are same-name siblings that getNodes reads back by that name.
     */
    private static final String NODE_NAME_ALLOWED_USERS = "daltalia:allowedUsers";
    private static final String NODE_NAME_ALLOWED_USER = "daltalia:allowedUser";
    private static final String NODE_NAME_ALLOWED_GROUPS = "daltalia:allowedGroups";
    private static final String NODE_NAME_ALLOWED_GROUP = "daltalia:allowedGroup";
    
    /**
     * Variables are properties of one lazily created child node; the attachments child is reached
     * through hasChild, getChild and createChild rather than through getNode.
     */
    private static final String NODE_NAME_WORKFLOW_VARIABLES = "daltalia:workflowVariables";
    private static final String NODE_NAME_ATTACHMENTS = "daltalia-internal:attachments";
    
    /**
     * Constructor.
     * @param node the node to wrap up
     * @param parentPath the path of the parent triggering this initialization
     * @param objectFactory the associated daltalia object factory
     */
    public JCRWorkflow(Node node, String parentPath, JCRWorkflowFactory objectFactory)
    {
        super(node, parentPath, objectFactory);
    }

    @Override
    public String getTitle() throws DaltaliaRepositoryException
    {
        try
        {
            return getNode().getProperty(PROPERTY_TITLE).getString();
        }
        catch (PathNotFoundException e)
        {
            // Happens when the property is not set yet
            return null;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error getting the title property.", e);
        }
    }

    @Override
    public void setTitle(String title)
    {
        try
        {
            // Passing null hands null to setProperty, which under JCR removes the property, so
            // getTitle then returns null; nothing is saved here.
            getNode().setProperty(PROPERTY_TITLE, title);
        }
        catch (RepositoryException e)
        {
            // Setters throw DaltaliaRepositoryException without declaring it, so it is unchecked
            // and callers are not forced to catch it.
            throw new DaltaliaRepositoryException("Error setting the title property.", e);
        }
    }

    @Override
    public String getWorkflowDefinition() throws DaltaliaRepositoryException
    {
        try
        {
            return getNode().getProperty(PROPERTY_WORKFLOW_DEFINITION).getString();
        }
        catch (PathNotFoundException e)
        {
            // Happens when the property is not set yet
            return null;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error getting the workflowDefinition property.", e);
        }
    }

    @Override
    public void setWorkflowDefinition(String workflowDefId)
    {
        try
        {
            // As with the title, null removes the property, and the identifier is stored as given
            // without any check that a definition exists.
            getNode().setProperty(PROPERTY_WORKFLOW_DEFINITION, workflowDefId);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error setting the workflowDefinition property.", e);
        }
    }

    @Override
    public String getDescription() throws DaltaliaRepositoryException
    {
        try
        {
            return getNode().getProperty(PROPERTY_DESCRIPTION).getString();
        }
        catch (PathNotFoundException e)
        {
            // Happens when the property is not set yet
            return null;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error getting the description property.", e);
        }
    }

    @Override
    public void setDescription(String description)
    {
        try
        {
            getNode().setProperty(PROPERTY_DESCRIPTION, description);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error setting the description property.", e);
        }
    }
    
    @Override
    public Object getVariable(String variableName) throws DaltaliaRepositoryException
    {
        try
        {
            // Every RepositoryException is swallowed here, not only a missing container or
            // property, so an unset variable and a repository failure both return null. The value
            // comes back as the String that setVariable stored, whatever type was passed in.
            return getNode().getNode(NODE_NAME_WORKFLOW_VARIABLES).getProperty(variableName).getString();
        }
        catch (RepositoryException e)
        {
            // variable has not been set.
            return null;
        }
    }
    
    @Override
    public void setVariable(String variableName, Object value)
    {
        try
        {
            Node currentNode = getNode();
            // The container is created on the first write, with type daltalia:compositeMetadata;
            // reads before that find no node and yield null.
            if (!currentNode.hasNode(NODE_NAME_WORKFLOW_VARIABLES))
            {
                currentNode.addNode(NODE_NAME_WORKFLOW_VARIABLES, "daltalia:compositeMetadata");
            }
            // Values are stored through toString, so setVariable("count", 5) reads back as the
            // String "5"; a null value passes null to setProperty, which removes the variable.
            currentNode.getNode(NODE_NAME_WORKFLOW_VARIABLES).setProperty(variableName, value != null ? value.toString() : null);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error setting the variable '" + variableName + "' property.", e);
        }
    }

    @Override
    public UserIdentity getOwner() throws DaltaliaRepositoryException
    {
        try
        {
            // An owner child that lacks its login or population property also throws
            // PathNotFoundException, so that case returns null as well.
            Node owner = getNode().getNode(NODE_NAME_OWNER);
            String login = owner.getProperty("daltalia:login").getString();
            String populationId = owner.getProperty("daltalia:population").getString();
            return new UserIdentity(login, populationId);
        }
        catch (PathNotFoundException e)
        {
            // Happens when the property is not set yet
            return null;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error getting the Owner property.", e);
        }
    }

    @Override
    public void setOwner(UserIdentity owner)
    {
        try
        {
            Node currentNode = getNode();
            // Removing first keeps a single owner child, because addNode with an existing name
            // would otherwise add a same-name sibling or throw ItemExistsException. A null owner
            // therefore only clears it.
            if (currentNode.hasNode(NODE_NAME_OWNER))
            {
                // remove old value
                currentNode.getNode(NODE_NAME_OWNER).remove();
            }
            
            if (owner != null)
            {
                Node userNode = currentNode.addNode(NODE_NAME_OWNER, "daltalia:user");
                userNode.setProperty("daltalia:login", owner.getLogin());
                userNode.setProperty("daltalia:population", owner.getPopulationId());
            }
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error setting the owner property.", e);
        }
    }

    @Override
    public UserIdentity[] getAllowedUsers() throws DaltaliaRepositoryException
    {
        try
        {
            // With no container node the list stays empty and an empty array is returned, never
            // null.
            List<UserIdentity> grantedUsers = new ArrayList<>();
            
            if (getNode().hasNode(NODE_NAME_ALLOWED_USERS))
            {
                // Only children named daltalia:allowedUser are read; other children of the container
                // are ignored.
                NodeIterator nodeIt = getNode().getNode(NODE_NAME_ALLOWED_USERS).getNodes(NODE_NAME_ALLOWED_USER);
                while (nodeIt.hasNext())
                {
                    // A grant child that is missing login or population throws
                    // PathNotFoundException, which, unlike in getOwner, is wrapped and thrown,
                    // because only RepositoryException is caught here.
                    Node allowedUser = (Node) nodeIt.next();
                    String login = allowedUser.getProperty("daltalia:login").getString();
                    String populationId = allowedUser.getProperty("daltalia:population").getString();

                    grantedUsers.add(new UserIdentity(login, populationId));
                }
            }

            return grantedUsers.toArray(new UserIdentity[grantedUsers.size()]);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("An error occurred while trying to get allowed users.", e);
        }
    }

    @Override
    public void setAllowedUsers(UserIdentity[] allowedUsers)
    {
        try
        {
            // clear grants (keeps owner)
            if (getNode().hasNode(NODE_NAME_ALLOWED_USERS))
            {
                // Dropping the container discards every earlier entry at once, so the stored
                // grants become exactly the passed array, duplicates included.
                getNode().getNode(NODE_NAME_ALLOWED_USERS).remove();
            }
            
            // add new grants
            Node rootNode = getNode().addNode(NODE_NAME_ALLOWED_USERS);
            // allowedUsers must not be null, and an empty array leaves an empty container. The
            // container is added without a type, so its type comes from the parent node's
            // definition.
            for (UserIdentity grantedUser : allowedUsers)
            {
                Node userNode = rootNode.addNode(NODE_NAME_ALLOWED_USER, "daltalia:user");
                userNode.setProperty("daltalia:login", grantedUser.getLogin());
                userNode.setProperty("daltalia:population", grantedUser.getPopulationId());
            }
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("An error occurred while setting the allowed users.", e);
        }
    }

    @Override
    public GroupIdentity[] getAllowedGroups() throws DaltaliaRepositoryException
    {
        try
        {
            List<GroupIdentity> grantedGroups = new ArrayList<>();
            
            Node currentNode = getNode();
            
            if (currentNode.hasNode(NODE_NAME_ALLOWED_GROUPS))
            {
                NodeIterator nodeIt = currentNode.getNode(NODE_NAME_ALLOWED_GROUPS).getNodes(NODE_NAME_ALLOWED_GROUP);
                while (nodeIt.hasNext())
                {
                    Node grantedGroup = (Node) nodeIt.next();
                    
                    String groupId = grantedGroup.getProperty("daltalia:groupId").getString();
                    String groupDir = grantedGroup.getProperty("daltalia:groupDirectory").getString();

                    grantedGroups.add(new GroupIdentity(groupId, groupDir));
                }
            }
            return grantedGroups.toArray(new GroupIdentity[grantedGroups.size()]);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("An error occurred while trying to get allowed groups.", e);
        }
    }

    @Override
    public void setAllowedGroups(GroupIdentity[] allowedGroups)
    {
        try
        {
            Node currentNode = getNode();
            // clear grants
            if (currentNode.hasNode(NODE_NAME_ALLOWED_GROUPS))
            {
                currentNode.getNode(NODE_NAME_ALLOWED_GROUPS).remove();
            }
            
            // add new grants
            Node rootNode = currentNode.addNode(NODE_NAME_ALLOWED_GROUPS);
            // Each group becomes one daltalia:allowedGroup child with its id and directory id, in
            // a freshly recreated container, and allowedGroups must not be null.
            for (GroupIdentity allowedGroup : allowedGroups)
            {
                Node groupNode = rootNode.addNode(NODE_NAME_ALLOWED_GROUP, "daltalia:group");
                groupNode.setProperty("daltalia:groupId", allowedGroup.getId());
                groupNode.setProperty("daltalia:groupDirectory", allowedGroup.getDirectoryId());
            }
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("An error occurred while setting the allowed groups.", e);
        }
    }

    @Override
    public ResourceCollection getRootAttachments() throws DaltaliaRepositoryException
    {
        ResourceCollection attachments;
        
        // The attachments child is created on first access, so this getter can write to the
        // repository.
        if (hasChild(NODE_NAME_ATTACHMENTS))
        {
            attachments = (ResourceCollection) getChild(NODE_NAME_ATTACHMENTS);
        }
        else
        {
            attachments = (ResourceCollection) createChild(NODE_NAME_ATTACHMENTS, "daltalia:resources-collection");
            try
            {
                // Session.save persists every pending change in this session, not only the new
                // child, so unsaved edits made earlier through the setters are saved here as well.
                getNode().getSession().save();
            }
            catch (RepositoryException e)
            {
                throw new DaltaliaRepositoryException("Unable to save session", e);
            }
        }
        
        return attachments;
    }
}
