package org.daltalia.plugins.bpm;

import java.util.Date;

import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.explorer.resources.ResourceCollection;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;

/**
 * Represents an instance of a workflow.
 */
public interface WorkflowProcess 
{
    /**
     * Get the process workflow.
     * @return the workflow.
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public String getWorkflow() throws DaltaliaRepositoryException;
    
    /**
     * Set the process workflow.
     * @param workflow the workflow.
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public void setWorkflow(String workflow) throws DaltaliaRepositoryException;
    
    /**
     * Get the process title.
     * @return the process title.
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public String getTitle() throws DaltaliaRepositoryException;
    
    /**
     * Set the process title.
     * @param title the process title.
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public void setTitle(String title) throws DaltaliaRepositoryException;
    
    /**
     * Get the process description.
     * @return the process description.
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public String getDescription() throws DaltaliaRepositoryException;
    
    /**
     * Set the process description.
     * @param description the process description.
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public void setDescription(String description) throws DaltaliaRepositoryException;

    /**
     * Get the process creator
     * @return The creator
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public UserIdentity getCreator() throws DaltaliaRepositoryException;
    
    /**
     * Set the process creator
     * @param creator The creator
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public void setCreator(UserIdentity creator) throws DaltaliaRepositoryException;
    
    /**
     * Get the process site 
     * @return The site
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public String getSite() throws DaltaliaRepositoryException;
    
    /**
     * Set the process site
     * @param site The site
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public void setSite(String site) throws DaltaliaRepositoryException;
    
    /**
     * Get the creation date
     * @return the creation date 
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public Date getCreationDate() throws DaltaliaRepositoryException;
    
    /**
     * Set the creation date 
     * @param creationDate the creation date
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public void setCreationDate(Date creationDate) throws DaltaliaRepositoryException;
    
    /**
     * Get the root attachments collection node of the process.
     * @param canWrite true if caller need to write in the collection
     * @return the root attachments collection node of the process
     * @throws DaltaliaRepositoryException if an error occurs.
     */
    public ResourceCollection getRootAttachments(boolean canWrite) throws DaltaliaRepositoryException;

}
