/*
 * Workflow function that announces the workflow's content as validated once a synchronization has
 * run. The observation manager is looked up in service, which must run before execute. execute
 * reads the content and the acting user from the transient variables and fires a
 * "content.validated" event for them.
 */
package org.daltalia.plugins.odfsync.workflow;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.daltalia.cms.observation.Event;
import org.daltalia.cms.observation.ObservationManager;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * Workflow function notifying that a content was validated after synchronization.
 */
@Deprecated
public class ValidateContentAfterSynchroFunction extends AbstractContentWorkflowComponent implements FunctionProvider
{
    /** Observation manager to trigger 'content.validated' event */
    protected ObservationManager _observerManager;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        super.service(manager);
        _observerManager = (ObservationManager) manager.lookup(ObservationManager.ROLE);
    }

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException
    {
        _logger.info("Performing content validation after synchronization");

        // The content comes from the transient variables of the current workflow step.
        WorkflowAwareContent content = getContent(transientVars);

        // The event carries the user, the content itself and an argument array holding only the
        // content id.
        _observerManager.notify(new Event(getUser(transientVars), "content.validated", content, new Object[]{content.getId()}));

    }
}
