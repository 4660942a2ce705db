/*
 * Creates user directory contents as daltalia:syncContent nodes under one fixed repository
 * collection, and retries with numbered names when a name is already taken.
 */
package org.daltalia.plugins.userdirectory.workflow;

import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.daltalia.cms.FilterNameHelper;
import org.daltalia.cms.repository.ModifiableWorkflowAwareContent;
import org.daltalia.cms.workflow.CreateContentFunction;
import org.daltalia.plugins.repository.RepositoryIntegrityViolationException;
import org.daltalia.plugins.repository.collection.DaltaliaObjectCollection;

/**
 * Creates a content in the user directory for the given user
 */
public class CreateUserContentFunction extends CreateContentFunction
{

    protected ModifiableWorkflowAwareContent _createContent(String desiredContentName, DaltaliaObjectCollection<?, ModifiableWorkflowAwareContent> contentsNode)
    {
        ModifiableWorkflowAwareContent content = null; 
        String contentName = FilterNameHelper.filterName(desiredContentName);
        int errorCount = 0;
        
        // Loops until createChild succeeds. Each name clash raises
        // RepositoryIntegrityViolationException and bumps errorCount, so for the desired name
        // "Sales" the tries are the filtered forms of "Sales", "Sales 2", "Sales 3" and so on. Any
        // other exception leaves the method.
        do
        {
            if (errorCount != 0)
            {
                contentName = FilterNameHelper.filterName(desiredContentName + " " + (errorCount + 1));
            }
            
            try
            {
                content = contentsNode.createChild(contentName, "daltalia:syncContent");
            }
            catch (RepositoryIntegrityViolationException e)
            {
                errorCount++;
            }
        }
        while (content == null);
        return content;
    }

    protected DaltaliaObjectCollection<?, ModifiableWorkflowAwareContent> _getContentRoot(Map transientVars) throws WorkflowException
    {
        // Ignores transientVars and always resolves the same absolute path.
        return (DaltaliaObjectCollection<?, ModifiableWorkflowAwareContent>) _resolver.resolve("/daltalia:user-directory/daltalia:contents");
    }
}
