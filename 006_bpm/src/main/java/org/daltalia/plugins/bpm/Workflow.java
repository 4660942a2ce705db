package org.daltalia.plugins.bpm;

import org.daltalia.core.group.GroupIdentity;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.explorer.resources.ResourceCollection;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;

/**
 * Represents a workflow.
 */
public interface Workflow 
{
    /**
     * Get the workflow title.
     * @return the workflow title.
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public String getTitle() throws DaltaliaRepositoryException;
    
    /**
     * Set the workflow title.
     * @param title the workflow title.
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public void setTitle(String title) throws DaltaliaRepositoryException;
    
    /**
     * Get the workflow definition.
     * @return the workflow definition.
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public String getWorkflowDefinition() throws DaltaliaRepositoryException;
    
    /**
     * Set the workflow  definition.
     * @param workflowDefinition the workflow definition.
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public void setWorkflowDefinition(String workflowDefinition) throws DaltaliaRepositoryException;
    
    /**
     * Get the workflow description.
     * @return the workflow description.
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public String getDescription() throws DaltaliaRepositoryException;
    
    /**
     * Set the workflow description.
     * @param description the workflow description.
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public void setDescription(String description) throws DaltaliaRepositoryException;
    
    /**
     * Get a variable of the workflow
     * @param varName the name of the variable
     * @return the variable value
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public Object getVariable(String varName) throws DaltaliaRepositoryException;
    
    /**
     * Set a variable of the workflow
     * @param varName the var name
     * @param varValue the var value
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public void setVariable(String varName, Object varValue) throws DaltaliaRepositoryException;
    
    /**
     * Get owner 
     * @return owner
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public UserIdentity getOwner() throws DaltaliaRepositoryException;
    
    /**
     * Set owner 
     * @param owner the owner
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public void setOwner(UserIdentity owner) throws DaltaliaRepositoryException;
    
    /**
     * Get allowed users
     * @return an array containing identities of allowed users
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public UserIdentity[] getAllowedUsers() throws DaltaliaRepositoryException;
    
    /**
     * Set allowed users
     * @param allowedUsers the list of identifications of allowed users
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public void setAllowedUsers(UserIdentity[] allowedUsers) throws DaltaliaRepositoryException;
    
    /**
     * Get allowed groups
     * @return an array containing identities of allowed groups
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public GroupIdentity[] getAllowedGroups() throws DaltaliaRepositoryException;
    
    /**
     * Set allowed groups
     * @param allowedGroups the list of identifications of allowed groups
     * @throws DaltaliaRepositoryException  if an error occurs.
     */
    public void setAllowedGroups(GroupIdentity[] allowedGroups) throws DaltaliaRepositoryException;
    
    /**
     * Get the root attachments collection node of the workflow.
     * @return the root attachments collection node of the workflow
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public ResourceCollection getRootAttachments() throws DaltaliaRepositoryException;

}
