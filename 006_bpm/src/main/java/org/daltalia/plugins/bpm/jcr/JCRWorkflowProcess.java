/*
 * Maps a workflow process onto a JCR node. Title, description, workflow, site and creation date
 * are properties of the node, the creator is a child node holding login and population, and
 * attachments are a child collection created only on request. The optional getters return null
 * when data is missing, while the two internal long ids in daltalia-internal properties throw
 * instead. setWorkflowId may succeed once per node, and the current step id can be overwritten
 * freely. None of these methods saves the session, so callers must persist changes themselves.
 */
package org.daltalia.plugins.bpm.jcr;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.bpm.WorkflowProcess;
import org.daltalia.plugins.explorer.resources.ResourceCollection;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObject;
import org.daltalia.plugins.workflow.repository.WorkflowAwareDaltaliaObject;

/**
 * JCR implementation of the {@link WorkflowProcess} interface.
 */
public class JCRWorkflowProcess extends DefaultTraversableDaltaliaObject<JCRWorkflowProcessFactory> implements WorkflowProcess, WorkflowAwareDaltaliaObject
{
    /** The metadata name of the workflow id */
    public static final String METADATA_WORKFLOW_ID = "workflowId";
    /** The metadata name of the current step id */
    public static final String METADATA_CURRENT_STEP_ID = "currentStepId";

    /**
     * Apart from the creator and attachments child names, all of these name properties stored
     * directly on the process node.
     */
    private static final String PROPERTY_DESCRIPTION = "daltalia:description";
    private static final String PROPERTY_TITLE = "daltalia:title";
    private static final String PROPERTY_WORKFLOW = "daltalia:workflow";
    private static final String PROPERTY_SITE = "daltalia:site";
    private static final String PROPERTY_CREATION_DATE = "daltalia:creationDate";
    private static final String NODE_NAME_CREATOR = "daltalia:creator";
    private static final String ATTACHMENTS_NODE_NAME = "daltalia:attachments";


    /**
     * Constructor.
     * @param node the node to wrap up
     * @param parentPath the path of the parent triggering this initialization
     * @param objectFactory the associated daltalia object factory
     */
    public JCRWorkflowProcess(Node node, String parentPath, JCRWorkflowProcessFactory objectFactory)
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
            // Passing null removes the title property under JCR rules, and the change stays
            // unsaved.
            getNode().setProperty(PROPERTY_TITLE, title);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error setting the title property.", e);
        }
    }

    @Override
    public String getWorkflow() throws DaltaliaRepositoryException
    {
        try
        {
            // This is a string property, separate from the numeric internal workflowId read below,
            // and neither value is derived from the other here.
            return getNode().getProperty(PROPERTY_WORKFLOW).getString();
        }
        catch (PathNotFoundException e)
        {
            // Happens when the property is not set yet
            return null;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error getting the workflow property.", e);
        }
    }

    @Override
    public void setWorkflow(String workflowId)
    {
        try
        {
            getNode().setProperty(PROPERTY_WORKFLOW, workflowId);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error setting the workflow property.", e);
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
    public UserIdentity getCreator() throws DaltaliaRepositoryException
    {
        try
        {
            // A creator child that lacks either property also throws PathNotFoundException, so it
            // yields null too.
            Node creator = getNode().getNode(NODE_NAME_CREATOR);
            String login = creator.getProperty("daltalia:login").getString();
            String populationId = creator.getProperty("daltalia:population").getString();
            return new UserIdentity(login, populationId);
        }
        catch (PathNotFoundException e)
        {
            // Happens when the property is not set yet
            return null;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error getting the creator property.", e);
        }
    }

    @Override
    public void setCreator(UserIdentity creator)
    {
        try
        {
            Node currentNode = getNode();
            // Removing the old child first keeps at most one creator child, and a null creator
            // simply clears it.
            if (currentNode.hasNode(NODE_NAME_CREATOR))
            {
                // remove old value
                currentNode.getNode(NODE_NAME_CREATOR).remove();
            }

            if (creator != null)
            {
                Node userNode = currentNode.addNode(NODE_NAME_CREATOR, "daltalia:user");
                userNode.setProperty("daltalia:login", creator.getLogin());
                userNode.setProperty("daltalia:population", creator.getPopulationId());
            }
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error setting the creator property.", e);
        }
    }

    @Override
    public String getSite() throws DaltaliaRepositoryException
    {
        try
        {
            return getNode().getProperty(PROPERTY_SITE).getString();
        }
        catch (PathNotFoundException e)
        {
            // Happens when the property is not set yet
            return null;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error getting the site property.", e);
        }
    }

    @Override
    public void setSite(String site)
    {
        try
        {
            getNode().setProperty(PROPERTY_SITE, site);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error setting the site property.", e);
        }
    }

    @Override
    public Date getCreationDate() throws DaltaliaRepositoryException
    {
        try
        {
            // The stored Calendar is turned into a Date instant, so a date written by
            // setCreationDate comes back as the same instant, whatever zone it was stored in.
            return getNode().getProperty(PROPERTY_CREATION_DATE).getDate().getTime();
        }
        catch (PathNotFoundException e)
        {
            // Happens when the property is not set yet
            return null;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error getting the date property.", e);
        }
    }

    @Override
    public void setCreationDate(Date creationDate)
    {
        try
        {
            // creationDate must not be null, because GregorianCalendar.setTime dereferences it.
            // The calendar uses the default time zone but keeps the exact instant given.
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(creationDate);
            getNode().setProperty(PROPERTY_CREATION_DATE, cal);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error setting the date property.", e);
        }
    }

    @Override
    public ResourceCollection getRootAttachments(boolean create) throws DaltaliaRepositoryException
    {
        // Here creation is optional and no save happens, unlike JCRWorkflow.getRootAttachments.
        // With create false and no child, the method returns null.
        if (hasChild(ATTACHMENTS_NODE_NAME))
        {
            return (ResourceCollection) getChild(ATTACHMENTS_NODE_NAME);
        }
        else if (create)
        {
            return (ResourceCollection) createChild(ATTACHMENTS_NODE_NAME, "daltalia:resources-collection");
        }

        return null;
    }

    @Override
    public long getWorkflowId() throws DaltaliaRepositoryException
    {
        try
        {
            // A missing property throws PathNotFoundException, which is a RepositoryException, so
            // it is wrapped and thrown rather than replaced by a default.
            return getNode().getProperty("daltalia-internal:workflowId").getLong();
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Unable to get workflowId property", e);
        }
    }

    public void setWorkflowId(long workflowId) throws DaltaliaRepositoryException
    {
        try
        {
            // The id is write-once: once the property exists, even if not yet saved, a second call
            // fails. That DaltaliaRepositoryException is unchecked, so it passes through the catch
            // below, which handles only RepositoryException.
            if (getNode().hasProperty("daltalia-internal:workflowId"))
            {
                throw new DaltaliaRepositoryException("Cannot call setWorkflowId on an already persisted Daltalia Object");
            }
            getNode().setProperty("daltalia-internal:workflowId", workflowId);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Unable to set workflowId property", e);
        }
    }

    public long getCurrentStepId() throws DaltaliaRepositoryException
    {
        try
        {
            // As with getWorkflowId, a process whose step id was never set fails here instead of
            // returning a default.
            return getNode().getProperty("daltalia-internal:currentStepId").getLong();
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Unable to get currentStepId property", e);
        }
    }

    @Override
    public void setCurrentStepId(long stepId) throws DaltaliaRepositoryException
    {
        try
        {
            // No write-once check applies here, so each call replaces the previous step id.
            getNode().setProperty("daltalia-internal:currentStepId", stepId);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Unable to set currentStepId property", e);
        }
    }
}
