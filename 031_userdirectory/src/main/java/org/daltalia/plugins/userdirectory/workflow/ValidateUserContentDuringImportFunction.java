/*
 * Validation function used during user import that sends the
 * "user.directory.import.content.validated" event instead of the parent's notification.
 */
package org.daltalia.plugins.userdirectory.workflow;

import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.daltalia.cms.observation.Event;
import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.web.workflow.ValidateContentFunction;

/**
 * Validate user content. Extends {@link ValidateContentFunction}. But notifies not the same event.
 */
public class ValidateUserContentDuringImportFunction extends ValidateContentFunction
{

    @Override
    protected void _notifyObservers(Map transientVars, Content content) throws DaltaliaRepositoryException, WorkflowException
    {
        // Sent through _observerManager with the acting user, the content, and its id as the only
        // argument, matching the import creation event.
        _observerManager.notify(
                new Event(getUser(transientVars), "user.directory.import.content.validated", content, new Object[] {content.getId()})
            );
    }
}
