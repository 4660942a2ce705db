package org.daltalia.plugins.odfpilotage.workflow;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.daltalia.odf.ProgramItem;
import org.daltalia.odf.coursepart.CoursePart;
import org.daltalia.odf.program.Program;
import org.daltalia.plugins.odfpilotage.helper.PilotageStatusHelper;
import org.daltalia.plugins.workflow.AbstractWorkflowComponent;
import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.activity.Initializable;

/**
 * For program items and course parts having a parent program with a pilotage status,
 * forbids editing the structure values unless the user has the edit super right on that program
 */
public class PilotageStatusCheckCondition extends AbstractWorkflowComponent implements Condition, Initializable, Disposable
{
    
    /** Helper for the pilotage status */
    protected PilotageStatusHelper _pilotageStatusHelper;

    @Override
    public void initialize() throws Exception
    {
        _pilotageStatusHelper = (PilotageStatusHelper) _manager.lookup(PilotageStatusHelper.ROLE);
    }

    @Override
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException
    {
        WorkflowAwareContent content = getContent(transientVars);
        // Contents that are neither program items nor course parts are never restricted by this
        // condition.
        if (!(content instanceof ProgramItem) && !(content instanceof CoursePart))
        {
            return true;
        }
        
        // The ProgramItem overload takes precedence when the content is of both types.
        Program parentProgramWithHigherPilotageStatus = content instanceof ProgramItem
                ? _pilotageStatusHelper.getParentProgramWithHigherPilotageStatus((ProgramItem) content)
                : _pilotageStatusHelper.getParentProgramWithHigherPilotageStatus((CoursePart) content);
        
        // With no such parent program, or with the edit super right on it, every edit is allowed.
        if (parentProgramWithHigherPilotageStatus == null || _pilotageStatusHelper.hasEditSuperRight(parentProgramWithHigherPilotageStatus))
        {
            return true;
        }
        
        // Otherwise only edits that leave the structure values untouched pass.
        return passesPilotageStatusCondition(transientVars);
    }
    
    /**
     * Check the "pilotage status" condition
     * @param transientVars the Workflow context
     * @return true if the condition is passed successfully, false otherwise
     * @throws WorkflowException if an error occurred checking the condition
     */
    @SuppressWarnings("unchecked")
    protected boolean passesPilotageStatusCondition(Map transientVars) throws WorkflowException
    {
        Map<String, Object> contextParameters = getContextParameters(transientVars);
        // Transitions submitting no "values", such as those without a form edit, always pass.
        if (contextParameters == null || !contextParameters.containsKey("values"))
        {
            return true;
        }

        Map<String, Object> values = (Map<String, Object>) contextParameters.get("values");

        // Only the presence of a key counts: sending any of these four inputs fails the condition,
        // even if unchanged or empty.
        boolean hasChildProgramParts = values.containsKey("content.input.childProgramParts");
        boolean hasRelatedCourses = values.containsKey("content.input.courses");
        boolean hasCourseLists = values.containsKey("content.input.courseLists");
        boolean hasPilotageCatalog = values.containsKey("content.input.catalog");
        
        return !hasChildProgramParts 
                && !hasRelatedCourses 
                && !hasCourseLists 
                && !hasPilotageCatalog;
    }
    
    /**
     * Get the Workflow aware content
     * @param transientVars the Workflow context
     * @return the Workflow aware content
     * @throws WorkflowException if an error occurred while getting the content
     */
    protected WorkflowAwareContent getContent(Map transientVars) throws WorkflowException
    {
        // A missing content throws here, so passesCondition never sees null.
        WorkflowAwareContent content = (WorkflowAwareContent) transientVars.get(AbstractContentWorkflowComponent.CONTENT_KEY);
        if (content == null)
        {
            throw new WorkflowException("Unable to retrieve content");
        }
        return content;
    }

    @Override
    public void dispose()
    {
        // Release the looked-up helper and drop both references, so nothing is held once the
        // component is disposed.
        _manager.release(_pilotageStatusHelper);
        _pilotageStatusHelper = null;
        _manager = null;
    }
}
