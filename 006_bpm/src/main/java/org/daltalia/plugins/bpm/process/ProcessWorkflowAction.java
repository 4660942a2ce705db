/*
 * Runs one workflow action on the process named by the processId request parameter. While the
 * action runs, the default workspace is forced; the previously forced workspace is restored in a
 * finally block even when the action throws. The language, the site if absent, the workflowId
 * parameter and request attribute, and a process input are put in place before doAction.
 * Afterwards the inherited _getActionResult builds the returned map.
 */
package org.daltalia.plugins.bpm.process;

import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.plugins.bpm.jcr.JCRWorkflowProcess;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.UnknownDaltaliaObjectException;
import org.daltalia.plugins.repository.provider.RequestAttributeWorkspaceSelector;
import org.daltalia.plugins.workflow.cocoon.WorkflowAction;
import org.daltalia.plugins.workflow.support.WorkflowProvider;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;

/**
 * Action for processes.
 */
public class ProcessWorkflowAction extends WorkflowAction
{
    private DaltaliaObjectResolver _resolver;
    private CurrentUserProvider _userProvider;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _userProvider = (CurrentUserProvider) manager.lookup(CurrentUserProvider.ROLE);
    }

    @Override
    protected Map _act(Redirector redirector, Map objectModel, String source, Parameters parameters, int actionId, Map inputs) throws InvalidInputException, WorkflowException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
        String processId = request.getParameter("processId");
        if (processId == null)
        {
            throw new IllegalArgumentException("Missing id of process for executing an action on a process");
        }

        // The current forced workspace is saved so the finally block can put back whatever was set
        // before, including nothing.
        String currentWorkspace = RequestAttributeWorkspaceSelector.getForcedWorkspace(request);
        try
        {
            RequestAttributeWorkspaceSelector.setForcedWorkspace(request, "default");
            // Expose lang and site name in request for workflow
            request.setAttribute("sitemapLanguage", request.getParameter("lang"));
            // An existing site attribute is kept; only when it is absent is the siteName parameter
            // copied in.
            String site = (String) request.getAttribute("site");
            if (site == null)
            {
                request.setAttribute("site", request.getParameter("siteName"));
            }

            // An unknown id becomes a WorkflowException carrying the original cause, and the
            // finally block still restores the workspace.
            JCRWorkflowProcess process = (JCRWorkflowProcess) _resolver.resolveById(processId);

            if (getLogger().isInfoEnabled())
            {
                getLogger().info("User " + _userProvider.getUser() + " try to perform action " + actionId + " on process " + process.getName());
            }

            // The numeric workflow entry id is written into the sitemap parameters before the
            // action runs and before the result is computed from those same parameters.
            parameters.setParameter("workflowId", Long.toString(process.getWorkflowId()));

            request.setAttribute("workflowId", process.getWorkflow());
            WorkflowProvider.DaltaliaObjectWorkflow workflow = _workflowProvider.getDaltaliaObjectWorkflow(process, true);

            inputs.put("process", process);
            workflow.doAction(process.getWorkflowId(), actionId, inputs);
        }
        catch (UnknownDaltaliaObjectException e)
        {
            throw new WorkflowException("Unable to retrieve process with id " + processId, e);
        }
        finally
        {
            RequestAttributeWorkspaceSelector.setForcedWorkspace(request, currentWorkspace);
        }

        // The result is built after the workspace has been restored.
        return _getActionResult(redirector, objectModel, source, parameters);
    }

}
