/*
 * Validates a content through the parent function, then walks the tree below it and moves each
 * descendant not already at step 3 through action 999. Programs, sub programs and containers first
 * handle their direct children: each workflow-aware child that is neither a sub program nor a
 * container gets the action, and every workflow-aware child is then recursed into. After that, the
 * content's course lists are handled. Courses named in a course list are resolved by id, validated
 * the same way and recursed into, so that their own course lists are followed too. An
 * InvalidActionException on one content is logged and the walk continues; any other
 * WorkflowException stops it.
 */
package org.daltalia.plugins.odfweb.workflow;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidActionException;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.spi.Step;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.workflow.Workflow;
import org.daltalia.web.workflow.ValidateContentFunction;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.environment.Redirector;

/**
 * Validate program content and its children
 */
public class GlobalValidateProgramFunction extends ValidateContentFunction
{
    /** The id of the validate content action */
    public static final int ACTION_ID = 999; 

    /** The id of the validated step */
    public static final int STEP_ID = 3;
    
    /** The workflow component */
    protected Workflow _workflow;
    
    /** The Daltalia resolver */
    protected DaltaliaObjectResolver _resolver;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        
        _workflow = (Workflow) smanager.lookup(Workflow.ROLE);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
    }
    
    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException
    {
        // The parent validates the content itself first. The child walk runs only if that call
        // returns without throwing.
        super.execute(transientVars, args, ps);
        
        Content content = getContent(transientVars);
        
        _validateChildContents(content, transientVars);
    }
    
    private void _validateChildContents(Content content, Map transientVars) throws WorkflowException
    {
        // The SubProgram exclusion sends sub programs to _validateSubProgram instead of this
        // branch.
        if (content instanceof Program && !(content instanceof SubProgram))
        {
            DaltaliaObjectIterable<DaltaliaObject> children = ((Program) content).getChildren();
            for (DaltaliaObject childObject : children)
            {
                // Sub programs and containers never get the action here. They are only walked
                // through by the recursion below, which reaches their children and course lists.
                if (childObject instanceof WorkflowAwareContent && !(childObject instanceof SubProgram) && !(childObject instanceof Container))
                {
                    WorkflowAwareContent waContent = (WorkflowAwareContent) childObject;
                    long wId = waContent.getWorkflowId();
                    
                    // Contents already at the validated step are skipped. For example, a child
                    // whose first current step is 3 is not sent action 999 again.
                    if (!_isValidated(wId))
                    {
                        try
                        {
                            _workflow.doAction(wId, ACTION_ID, _getInputs(waContent, transientVars));
                            
                            // After the action, the first current step is read back from the
                            // workflow engine and saved on the content, so the stored step id
                            // matches the engine.
                            Step currentStep = (Step) _workflow.getCurrentSteps(waContent.getWorkflowId()).iterator().next();
                            waContent.setCurrentStepId(currentStep.getStepId());
                            waContent.saveChanges();
                        }
                        catch (InvalidActionException e)
                        {
                            // A refused action only logs a warning. The recursion into this child
                            // below still runs.
                            _logger.warn("Unable to validate content " + waContent.getTitle() + " (" + waContent.getName() + ")", e);
                        }
                    }                    
                }
                
                // Recursion applies to every workflow-aware child, whether it was validated,
                // skipped or refused. The child's type then picks the branch: a course, for
                // example, has its course lists followed.
                if (childObject instanceof WorkflowAwareContent)
                {
                    WorkflowAwareContent waContent = (WorkflowAwareContent) childObject;
                    _validateChildContents(waContent, transientVars);
                }
            }
            
            // Course lists are handled only after all direct children have been handled.
            DaltaliaObjectIterable<CourseList> courseLists = ((Program) content).getCourseLists();
            for (CourseList courseList : courseLists)
            {
                _validateCourses(courseList, transientVars);
            }
        }
        else if (content instanceof SubProgram)
        {
            _validateSubProgram(content, transientVars);
        }
        else if (content instanceof Container)
        {
            _validateContainer(content, transientVars);
        }
        else if (content instanceof Course)
        {
            // Validate the courses of the course lists of this course
            DaltaliaObjectIterable<CourseList> children = ((Course) content).getCourseLists();
            // Each course in these lists is validated and recursed into, so nested course lists
            // are followed to any depth.
            for (CourseList courseList : children)
            {
                _validateCourses(courseList, transientVars);
            }
        }
    }

    /**
     * Same child handling as the program branch, applied to a sub program's children and then to
     * its course lists.
     */
    private void _validateSubProgram(Content content, Map transientVars) throws WorkflowException
    {
        DaltaliaObjectIterable<DaltaliaObject> children = ((SubProgram) content).getChildren();
        for (DaltaliaObject childObject : children)
        {
            if (childObject instanceof WorkflowAwareContent && !(childObject instanceof SubProgram) && !(childObject instanceof Container))
            {
                WorkflowAwareContent waContent = (WorkflowAwareContent) childObject;
                long wId = waContent.getWorkflowId();
                
                if (!_isValidated(wId))
                {
                    try
                    {
                        _workflow.doAction(wId, ACTION_ID, _getInputs(waContent, transientVars));
                        
                        Step currentStep = (Step) _workflow.getCurrentSteps(waContent.getWorkflowId()).iterator().next();
                        waContent.setCurrentStepId(currentStep.getStepId());
                        waContent.saveChanges();
                    }
                    catch (InvalidActionException e)
                    {
                        _logger.warn("Unable to validate content " + waContent.getTitle() + " (" + waContent.getName() + ")", e);
                    }
                }                    
            }
            
            if (childObject instanceof WorkflowAwareContent)
            {
                WorkflowAwareContent waContent = (WorkflowAwareContent) childObject;
                // Recursive
                _validateChildContents(waContent, transientVars);
            }
        }
        
        DaltaliaObjectIterable<CourseList> courseLists = ((SubProgram) content).getCourseLists();
        for (CourseList courseList : courseLists)
        {
            _validateCourses(courseList, transientVars);
        }
    }

    /**
     * Same child handling as the program branch, applied to a container's children and then to its
     * course lists.
     */
    private void _validateContainer(Content content, Map transientVars) throws WorkflowException
    {
        DaltaliaObjectIterable<DaltaliaObject> children = ((Container) content).getChildren();
        for (DaltaliaObject childObject : children)
        {
            if (childObject instanceof WorkflowAwareContent && !(childObject instanceof SubProgram) && !(childObject instanceof Container))
            {
                WorkflowAwareContent waContent = (WorkflowAwareContent) childObject;
                long wId = waContent.getWorkflowId();
                
                if (!_isValidated(wId))
                {
                    try
                    {
                        _workflow.doAction(wId, ACTION_ID, _getInputs(waContent, transientVars));
                        
                        Step currentStep = (Step) _workflow.getCurrentSteps(waContent.getWorkflowId()).iterator().next();
                        waContent.setCurrentStepId(currentStep.getStepId());
                        waContent.saveChanges();
                    }
                    catch (InvalidActionException e)
                    {
                        _logger.warn("Unable to validate content " + waContent.getTitle() + " (" + waContent.getName() + ")", e);
                    }
                }                    
            }
            
            if (childObject instanceof WorkflowAwareContent)
            {
                WorkflowAwareContent waContent = (WorkflowAwareContent) childObject;
                // Recursive
                _validateChildContents(waContent, transientVars);
            }
        }
        
        DaltaliaObjectIterable<CourseList> courseLists = ((Container) content).getCourseLists();
        for (CourseList courseList : courseLists)
        {
            _validateCourses(courseList, transientVars);
        }
    }
    
    private void _validateCourses(CourseList courseList, Map transientVars) throws WorkflowException
    {
        List<String> courseIds = courseList.getCourses();
        for (String id : courseIds)
        {
            // Course lists hold ids, not objects, so each course is resolved before its workflow
            // id can be read.
            Course course = (Course) _resolver.resolveById(id);
            long wId = course.getWorkflowId();
            
            if (!_isValidated(wId))
            {
                try
                {
                    _workflow.doAction(wId, ACTION_ID, _getInputs(course, transientVars));
                    
                    Step currentStep = (Step) _workflow.getCurrentSteps(course.getWorkflowId()).iterator().next();
                    course.setCurrentStepId(currentStep.getStepId());
                    course.saveChanges();
                }
                catch (InvalidActionException e)
                {
                    _logger.warn("Unable to validate course " + course.getTitle() + " (" + course.getName() + ")", e);
                }
            }
            
            // The course's own course lists are followed even when its action was skipped or
            // refused.
            _validateChildContents(course, transientVars);
        }
    }

    /**
     * Only the first current step is compared with STEP_ID. A content whose first current step is
     * 3 counts as validated.
     */
    private boolean _isValidated(long wId)
    {
        List<Step> steps = _workflow.getCurrentSteps(wId);
        return STEP_ID == steps.iterator().next().getStepId();
    }
    
    /**
     * Builds the inputs for one workflow action: the Redirector taken from the caller's transient
     * vars under its class name, the target content, and an empty result map.
     */
    private Map<String, Object> _getInputs(Content content, Map transientVars)
    {
        Map<String, Object> inputs = new HashMap<>(1);
        
        Redirector redirector = (Redirector) transientVars.get(Redirector.class.getName());
        inputs.put(Redirector.class.getName(), redirector);
        
        inputs.put(AbstractContentWorkflowComponent.CONTENT_KEY, content);
        
        // Each action gets a new result map, so results for one content never mix with those of
        // another.
        Map<String, Object> result = new HashMap<>();
        inputs.put(AbstractContentWorkflowComponent.RESULT_MAP_KEY, result);
        
        return inputs;
    }
}
