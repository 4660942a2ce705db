/*
 * Emits a processesDashboard document listing the processes returned by getUserProcesses, newest
 * creation date first. The site and language are read from request attributes and used to look up
 * the process page template, which is emitted as an attribute. Each process gets its id, name,
 * title, an isCreator flag for the current user, its workflow, its creator when that user is
 * known, and its creation date. When its workflow name resolves, it also gets the current step
 * with a completed flag. A repository error while reading the step is logged, and the process is
 * still written without a current step.
 */
package org.daltalia.plugins.bpm.process;

import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.user.User;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.user.UserManager;
import org.daltalia.core.util.DateUtils;
import org.daltalia.plugins.bpm.BPMWorkflowManager;
import org.daltalia.plugins.bpm.jcr.JCRWorkflow;
import org.daltalia.plugins.bpm.jcr.JCRWorkflowProcess;
import org.daltalia.plugins.core.user.UserHelper;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.workflow.support.WorkflowProvider;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Generator for processes dashboard.
 *
 */
public class ProcessesDashboardGenerator extends ServiceableGenerator implements Contextualizable
{
    private BPMWorkflowManager _bpmWorkflowManager;
    private DaltaliaObjectResolver _resolver;
    private WorkflowProvider _workflowProvider;
    private CurrentUserProvider _currentUserProvider;
    private UserManager _userManager;
    private UserHelper _userHelper;
    private Context _context;

    /**
     * The context is stored so generate can obtain the current request from it.
     */
    public void contextualize(Context context) throws ContextException
    {
        _context = context;
    }

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _bpmWorkflowManager = (BPMWorkflowManager) smanager.lookup(BPMWorkflowManager.ROLE);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _workflowProvider = (WorkflowProvider) smanager.lookup(WorkflowProvider.ROLE);
        _currentUserProvider = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
        _userManager = (UserManager) smanager.lookup(UserManager.ROLE);
        _userHelper = (UserHelper) smanager.lookup(UserHelper.ROLE);
    }

    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        // Both values come from request attributes and are passed as-is to the template lookup,
        // even when an attribute is absent.
        Request request = ContextHelper.getRequest(_context);
        String siteName = (String) request.getAttribute("site");
        String lang = (String) request.getAttribute("sitemapLanguage");

        contentHandler.startDocument();
        AttributesImpl attrs = new AttributesImpl();
        String templateForProcessPage = _bpmWorkflowManager.getTemplateForProcessPage(siteName, lang);
        attrs.addCDATAAttribute("processTemplate", templateForProcessPage);
        XMLUtils.startElement(contentHandler, "processesDashboard", attrs);

        // With no processes, the processes element is omitted entirely, leaving an empty dashboard
        // element.
        Set<JCRWorkflowProcess> processes = _bpmWorkflowManager.getUserProcesses();
        if (processes.size() > 0)
        {
            List<JCRWorkflowProcess> processesList = new ArrayList<>(processes);
            Collections.sort(processesList, new Comparator<JCRWorkflowProcess>()
            {
                @Override
                public int compare(JCRWorkflowProcess p1, JCRWorkflowProcess p2)
                {
                    // Negating the comparison sorts descending, so of two processes the one
                    // created later is listed first.
                    return -p1.getCreationDate().compareTo(p2.getCreationDate());
                }
            });

            _saxProcesses(processesList);
        }

        XMLUtils.endElement(contentHandler, "processesDashboard");

        contentHandler.endDocument();

    }

    private void _saxProcesses(List<JCRWorkflowProcess> processesList) throws SAXException
    {
        XMLUtils.startElement(contentHandler, "processes");

        for (JCRWorkflowProcess process : processesList)
        {
            _saxProcess(process);
        }

        XMLUtils.endElement(contentHandler, "processes");
    }

    private void _saxProcess(JCRWorkflowProcess process) throws SAXException
    {
        // The workflow is resolved separately for each process.
        JCRWorkflow workflow = (JCRWorkflow) _resolver.resolveById(process.getWorkflow());

        UserIdentity creator = process.getCreator();
        User user = _userManager.getUser(creator);

        AttributesImpl attrs = new AttributesImpl();
        attrs.addCDATAAttribute("id", process.getId());
        attrs.addCDATAAttribute("name", process.getName());
        attrs.addCDATAAttribute("title", process.getTitle());
        attrs.addCDATAAttribute("isCreator", creator.equals(_currentUserProvider.getUser()) ? "true" : "false");

        XMLUtils.startElement(contentHandler, "process", attrs);

        attrs = new AttributesImpl();
        attrs.addCDATAAttribute("id", workflow.getId());
        attrs.addCDATAAttribute("name", workflow.getName());
        attrs.addCDATAAttribute("title", workflow.getTitle());
        XMLUtils.createElement(contentHandler, "workflow", attrs);

        // The creator element is written only when the identity maps to a known user.
        if (user != null)
        {
            _userHelper.saxUser(user, contentHandler, "creator");
        }

        XMLUtils.createElement(contentHandler, "creationDate", DateUtils.dateToString(process.getCreationDate()));

        try
        {
            WorkflowProvider.DaltaliaObjectWorkflow aoWorkflow = _workflowProvider.getDaltaliaObjectWorkflow(process, true);
            String workflowName = aoWorkflow.getWorkflowName(process.getWorkflowId());
            if (workflowName != null)
            {
                WorkflowDescriptor workflowDescriptor = aoWorkflow.getWorkflowDescriptor(workflowName);
                // The current step id is narrowed from long to int for the descriptor lookup.
                StepDescriptor step = workflowDescriptor.getStep((int) process.getCurrentStepId());

                attrs = new AttributesImpl();

                int entryState = aoWorkflow.getEntryState(process.getWorkflowId());
                // 4 is the completed state of a workflow entry
                attrs.addCDATAAttribute("completed", entryState == 4 ? "true" : "false");

                XMLUtils.createElement(contentHandler, "currentStep", attrs, step.getName());
            }
        }
        catch (DaltaliaRepositoryException e)
        {
            getLogger().warn("Unable to sax workflow for process '" + process.getTitle() + "[" + process.getId() + "]'", e);
        }

        XMLUtils.endElement(contentHandler, "process");
    }
}
