/*
 * Runs as a Cocoon action that reads the JCR session and repository cached in the user session,
 * closes them in that order, and then drops the cached attributes, so a later request must open a
 * new session.
 */
package org.daltalia.workspaces.repository;

import java.util.Collections;
import java.util.Map;

import javax.jcr.Repository;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.cocoon.acting.AbstractAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.jackrabbit.api.JackrabbitRepository;

/**
 * Logs out the JCR session kept in the user session, shuts down the repository
 * if it is a Jackrabbit one, and clears the related session attributes.
 */
public class DeleteSessionAction extends AbstractAction implements ThreadSafe
{

    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception 
    {
        org.apache.cocoon.environment.Request request = ObjectModelHelper.getRequest(objectModel);
        // Passing true creates a user session if none exists; the attributes below are then null
        // and only the removals take effect.
        org.apache.cocoon.environment.Session userSession = request.getSession(true);

        javax.jcr.Session session = (javax.jcr.Session)userSession.getAttribute("session");
        Repository repo = (Repository)userSession.getAttribute("repository");
        
        if (session != null)
        {
            session.logout();
        }
        
        if (repo != null)
        {
            // Other repository types are not shut down, but their attribute is still removed
            // below.
            if (repo instanceof JackrabbitRepository)
            {
                ((JackrabbitRepository)repo).shutdown();
            }
        }
        
        // If logout or shutdown throws, the exception propagates and these attributes stay in
        // place.
        userSession.removeAttribute("session");
        userSession.removeAttribute("repository");
        userSession.removeAttribute("credentials");
        

        // Cocoon treats a non-null map as success, so the sitemap runs the action's nested
        // content.
        return Collections.EMPTY_MAP;
    }
}
