/*
 * Builds an XML description of one BPM process for the current user, after an access check.
 * generate reads the workflowName and processName sitemap parameters and loads the process. It
 * requires an authenticated user who holds the manage-processes right, created the process, or
 * appears in the workflow's variables. _saxProcess then emits a process element holding the
 * workflow and process details. When a workflow descriptor can be found, it also emits the step
 * history ordered by start date and the current step name, plus the available actions while the
 * process is incomplete. Last comes a delete flag when deletion is allowed.
 */
package org.daltalia.plugins.bpm.process;

import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.spi.Step;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.core.right.RightManager;
import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.user.User;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.user.UserManager;
import org.daltalia.core.util.DateUtils;
import org.daltalia.plugins.bpm.BPMWorkflowManager;
import org.daltalia.plugins.bpm.jcr.JCRWorkflow;
import org.daltalia.plugins.bpm.jcr.JCRWorkflowProcess;
import org.daltalia.plugins.core.user.UserHelper;
import org.daltalia.plugins.explorer.resources.ModifiableResource;
import org.daltalia.plugins.explorer.resources.ResourceCollection;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.workflow.support.WorkflowProvider;
import org.daltalia.plugins.workflow.support.WorkflowProvider.DaltaliaObjectWorkflow;
import org.daltalia.runtime.authentication.AccessDeniedException;
import org.daltalia.runtime.authentication.AuthorizationRequiredException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Generator for workflow informations about a process
 *
 */
public class ProcessGenerator extends ServiceableGenerator
{
    /** Key for the unknown action message */
    private static final String __MESSAGE_NO_ACTION = "plugin.cms:WORKFLOW_UNKNOWN_ACTION";

    /**
     * Components resolved once in service() and reused by every generate call; none of them is
     * reassigned afterwards.
     */
    private BPMWorkflowManager _bpmWorkflowManager;
    private DaltaliaObjectResolver _resolver;
    private UserManager _userManager;
    private WorkflowProvider _workflowProvider;
    private UserHelper _userHelper;
    private CurrentUserProvider _currentUserProvider;
    private RightManager _rightManager;

    /**
     * Each component is looked up by role; a failed lookup propagates as ServiceException, so the
     * generator cannot run without all seven.
     */
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _bpmWorkflowManager = (BPMWorkflowManager) smanager.lookup(BPMWorkflowManager.ROLE);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _userManager = (UserManager) smanager.lookup(UserManager.ROLE);
        _workflowProvider = (WorkflowProvider) smanager.lookup(WorkflowProvider.ROLE);
        _userHelper = (UserHelper) smanager.lookup(UserHelper.ROLE);
        _currentUserProvider = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
        _rightManager = (RightManager) smanager.lookup(RightManager.ROLE);
    }

    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        // Both parameters default to null so their absence can be detected; a missing one ends the
        // request with IllegalArgumentException and no output.
        String workflowName = parameters.getParameter("workflowName", null);
        String processName = parameters.getParameter("processName", null);

        if (workflowName == null || processName == null)
        {
            throw new IllegalArgumentException("Missing mandator arguments for saxing a process informations");
        }

        // A null result means no process matches this workflow name and process name pair.
        JCRWorkflowProcess process = _bpmWorkflowManager.getProcess(workflowName, processName);
        if (process == null)
        {
            throw new IllegalArgumentException("No process found for workflow name '" + workflowName + "' and process name '" + processName + "'");
        }

        // An anonymous request fails with AuthorizationRequiredException, which is kept distinct
        // from the AccessDeniedException thrown below for a known user without access.
        UserIdentity user = _currentUserProvider.getUser();
        if (user == null)
        {
            throw new AuthorizationRequiredException("Access denied to process '" + workflowName + "/" + processName + "' for anonymous user");
        }

        // The workflow object is needed both for the workflow-variables access check and for the
        // workflow element emitted later.
        JCRWorkflow workflow = (JCRWorkflow) _resolver.resolveById(process.getWorkflow());

        // Access needs only one of three conditions: the manage-processes right evaluates to allow
        // (checked with a null context), the user equals the creator, or the user is in the
        // workflow variables. Evaluation short-circuits in that order, so the variables check runs
        // only when the first two fail.
        if (_rightManager.currentUserHasRight("BPM_Rights_Workflow_Manage_Processes", null) != RightManager.RightResult.RIGHT_ALLOW && !user.equals(process.getCreator()) && !_bpmWorkflowManager.isUserInWorkflowVariables(workflow))
        {
            throw new AccessDeniedException("Access denied to process '" + workflowName + "/" + processName + "' for user '" + user + "'");
        }

        // The document is opened only after every check has passed, so a refused request produces
        // no SAX events at all.
        contentHandler.startDocument();
        _saxProcess(processName, process, workflow);
        contentHandler.endDocument();
    }

    private void _saxProcess(String processName, JCRWorkflowProcess process, JCRWorkflow workflow) throws SAXException
    {
        // Completion is computed once and used twice: as the complete attribute and to decide
        // whether actions are emitted.
        boolean isComplete = _bpmWorkflowManager.isComplete(process);
        AttributesImpl attrs = new AttributesImpl();
        attrs.addCDATAAttribute("id", process.getId());
        attrs.addCDATAAttribute("name", processName);
        attrs.addCDATAAttribute("complete", String.valueOf(isComplete));

        XMLUtils.startElement(contentHandler, "process", attrs);

        // The request attribute workflowId is set to the process's workflow reference before the
        // workflow object is obtained below.
        Request request = ObjectModelHelper.getRequest(objectModel);
        request.setAttribute("workflowId", process.getWorkflow());

        DaltaliaObjectWorkflow aoWorkflow = _workflowProvider.getDaltaliaObjectWorkflow(process, true);

        // Null when the entry has no workflow name or the repository lookup fails; steps, current
        // step and actions are then all omitted, while workflow details and the delete flag are
        // still emitted.
        WorkflowDescriptor workflowDescriptor = _getWorkflowDescriptor(aoWorkflow, process);

        // The two-argument overload writes the workflow, title, creator, description and
        // attachments.
        _saxProcess(process, workflow);

        if (workflowDescriptor != null)
        {
            _saxWorkflowSteps(process, aoWorkflow, workflowDescriptor);

            _saxCurrentWorkflowStep(process, workflowDescriptor);

            if (!isComplete)
            {
                _saxWorkflowActions(process, workflow, aoWorkflow, workflowDescriptor);
            }
        }

        // The delete flag is independent of the descriptor and of completion.
        if (_bpmWorkflowManager.canDelete(process))
        {
            XMLUtils.createElement(contentHandler, "action-delete", "true");
        }

        XMLUtils.endElement(contentHandler, "process");
    }

    /**
     * Both a null workflow name and a DaltaliaRepositoryException are turned into a null return,
     * so callers skip descriptor-dependent output instead of failing the whole document.
     */
    private WorkflowDescriptor _getWorkflowDescriptor(DaltaliaObjectWorkflow aoWorkflow, JCRWorkflowProcess process) throws DaltaliaRepositoryException
    {
        try
        {
            String workflowName = aoWorkflow.getWorkflowName(process.getWorkflowId());
            if (workflowName == null)
            {
                return null;
            }

            return aoWorkflow.getWorkflowDescriptor(workflowName);
        }
        catch (DaltaliaRepositoryException e)
        {
            return null;
        }
    }

    /**
     * The creator is written in one of three ways: the full name with the identity as an id
     * attribute when the user is found, the bare identity string when the identity exists but no
     * user matches, and nothing when the identity is null.
     */
    private void _saxProcess(JCRWorkflowProcess process, JCRWorkflow workflow) throws SAXException
    {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addCDATAAttribute("id", workflow.getId());
        attrs.addCDATAAttribute("name", workflow.getName());
        XMLUtils.createElement(contentHandler, "workflow", attrs, workflow.getTitle());

        XMLUtils.createElement(contentHandler, "title", process.getTitle());
        UserIdentity creatorIdentity = process.getCreator();
        User creator = _userManager.getUser(creatorIdentity);

        if (creator != null)
        {
            attrs = new AttributesImpl();
            attrs.addCDATAAttribute("id", UserIdentity.userIdentityToString(creatorIdentity));
            XMLUtils.createElement(contentHandler, "creator", attrs, creator.getFullName());
        }
        else if (creatorIdentity != null)
        {
            XMLUtils.createElement(contentHandler, "creator", UserIdentity.userIdentityToString(creatorIdentity));
        }

        String description = process.getDescription();
        if (description != null)
        {
            XMLUtils.createElement(contentHandler, "description", description);
        }

        // The attachments element appears only when a root collection is returned; each child
        // contributes just its name.
        ResourceCollection rootAttachments = process.getRootAttachments(false);
        if (rootAttachments != null)
        {
            XMLUtils.startElement(contentHandler, "attachments");

            DaltaliaObjectIterable<ModifiableResource> attachments = rootAttachments.getChildren();
            for (ModifiableResource attachment : attachments)
            {
                AttributesImpl attachmentAttrs = new AttributesImpl();
                attachmentAttrs.addCDATAAttribute("name", attachment.getName());
                XMLUtils.createElement(contentHandler, "attachment", attachmentAttrs);
            }

            XMLUtils.endElement(contentHandler, "attachments");
        }
    }

    /**
     * Each step is written together with its predecessor, because who triggered a step and which
     * action did so are read from the previous step.
     */
    private void _saxWorkflowSteps(JCRWorkflowProcess process, DaltaliaObjectWorkflow aoWorkflow, WorkflowDescriptor workflowDescriptor) throws SAXException
    {
        List<Step> steps = _getProcessSteps(process, aoWorkflow);

        Step previousStep = null;

        XMLUtils.startElement(contentHandler, "steps");
        for (Step step : steps)
        {
            _saxStep(process, step, previousStep, workflowDescriptor);
            previousStep = step;
        }
        XMLUtils.endElement(contentHandler, "steps");
    }

    /**
     * Merges current and history steps, then sorts ascending by start date; for example, history
     * steps started earlier and later than the current step place it last. Collections.sort is
     * stable, so equal start dates keep the current-before-history order.
     */
    private List<Step> _getProcessSteps(JCRWorkflowProcess process, DaltaliaObjectWorkflow aoWorkflow)
    {
        long workflowId = process.getWorkflowId();
        List<Step> allSteps = new ArrayList<>(aoWorkflow.getCurrentSteps(workflowId));
        allSteps.addAll(aoWorkflow.getHistorySteps(workflowId));

        Collections.sort(allSteps, new Comparator<Step>()
        {
            public int compare(Step s1, Step s2)
            {
                return s1.getStartDate().compareTo(s2.getStartDate());
            }
        });

        return allSteps;
    }

    /**
     * For the first step, the user is the process creator and the label is the fixed create key.
     * For step N, the user is the caller recorded on step N-1 and the action is step N-1's action
     * id.
     */
    private void _saxStep(JCRWorkflowProcess process, Step step, Step previousStep, WorkflowDescriptor workflowDescriptor) throws SAXException
    {
        XMLUtils.startElement(contentHandler, "step");
        XMLUtils.createElement(contentHandler, "startDate", DateUtils.dateToString(step.getStartDate()));
        // The previous step stores its caller as a string, which is converted back to an identity
        // for the name lookup.
        UserIdentity caller = previousStep != null ? UserIdentity.stringToUserIdentity(previousStep.getCaller()) : process.getCreator();
        String userFullName = _userHelper.getUserFullName(caller);
        // An empty or null full name falls back to the identity string, so the user element is
        // never empty because of a missing name.
        XMLUtils.createElement(contentHandler, "user", StringUtils.isNotEmpty(userFullName) ? userFullName : UserIdentity.userIdentityToString(caller));

        if (previousStep != null)
        {
            int actionId = previousStep.getActionId();
            AttributesImpl attrs = new AttributesImpl();
            attrs.addCDATAAttribute("id", Integer.toString(actionId));
            XMLUtils.startElement(contentHandler, "action", attrs);
            ActionDescriptor actionDescriptor = workflowDescriptor.getAction(actionId);
            // The label is a message key formed as the action name plus _ACTION_DESCRIPTION; for
            // example, an action named X gives X_ACTION_DESCRIPTION. An id with no descriptor gets
            // the unknown-action key.
            XMLUtils.createElement(contentHandler, "label", actionDescriptor == null ? __MESSAGE_NO_ACTION : actionDescriptor.getName() + "_ACTION_DESCRIPTION");
            XMLUtils.endElement(contentHandler, "action");
        }
        else
        {
            XMLUtils.startElement(contentHandler, "action");
            XMLUtils.createElement(contentHandler, "label", "plugin.bpm:WORKFLOW_ACTION_CREATE_ACTION_DESCRIPTION");
            XMLUtils.endElement(contentHandler, "action");
        }

        XMLUtils.endElement(contentHandler, "step");
    }

    private void _saxCurrentWorkflowStep(JCRWorkflowProcess process, WorkflowDescriptor workflowDescriptor) throws SAXException
    {
        // The current step id is held as a long and narrowed to int for the descriptor lookup.
        StepDescriptor step = workflowDescriptor.getStep((int) process.getCurrentStepId());

        XMLUtils.createElement(contentHandler, "currentStep", step.getName());
    }

    /**
     * The workflow id and the process are passed as inputs to getAvailableActions; any returned id
     * without a matching descriptor action is silently skipped.
     */
    private void _saxWorkflowActions(JCRWorkflowProcess process, JCRWorkflow workflow, DaltaliaObjectWorkflow aoWorkflow, WorkflowDescriptor workflowDescriptor) throws SAXException
    {
        XMLUtils.startElement(contentHandler, "actions");

        Map<String, Object> inputs = new HashMap<>();
        inputs.put("workflowId", workflow.getId());
        inputs.put("process", process);

        int[] availableActions = aoWorkflow.getAvailableActions(process.getWorkflowId(), inputs);

        for (int actionId : availableActions)
        {
            ActionDescriptor action = workflowDescriptor.getAction(actionId);
            if (action != null)
            {
                AttributesImpl attrs = new AttributesImpl();
                attrs.addCDATAAttribute("id", Integer.toString(actionId));
                attrs.addCDATAAttribute("name", action.getName());
                XMLUtils.createElement(contentHandler, "action", attrs);
            }
        }

        XMLUtils.endElement(contentHandler, "actions");
    }
}
