/*
 * Import variant of the user content creation function that sends the
 * "user.directory.import.content.created" event instead of the parent's notification.
 */
package org.daltalia.plugins.userdirectory.workflow;

import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.daltalia.cms.observation.Event;
import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;

/**
 * Create the user content workflow function. Extends {@link CreateUserContentFunction} but notifies specific event.
 */
public class CreateUserContentDuringImportFunction extends CreateUserContentFunction
{

    @Override
    protected void _notifyObservers(Map transientVars, Content content) throws DaltaliaRepositoryException, WorkflowException
    {
        // The event carries the acting user from transientVars, the content, and the content id as
        // its only argument.
        _observationManager.notify(
                new Event(getUser(transientVars), "user.directory.import.content.created", content, new Object[] {content.getId()})
            );
    }
}
