/*
 * Sends the browser on from the identity provider's callback to a URI stored earlier in the
 * session, carrying the callback's query string along. The session attribute must be set before
 * this action runs, or the request fails.
 */
package org.daltalia.workspaces.extrausermgt.authentication.aad;

import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.cocoon.acting.AbstractAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Session;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Get code from callback
 */
public class AADCallbackAction extends AbstractAction implements ThreadSafe
{
    
    @SuppressWarnings("rawtypes")
    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
        Session session = request.getSession(true); 

        // A new session from the line above has no attributes yet, so it reaches this exception.
        String redirectUri = (String) session.getAttribute("aad_actualRedirectUri");
        if (redirectUri == null)
        {
            throw new IllegalArgumentException("AzureAD callback must have a redirect URI");
        }
        
        String queryString = request.getQueryString();
        String actualRedirectUri;
        // Pick the separator: "/home?x=1" with "code=a" gives "/home?x=1&code=a", while "/home"
        // gives "/home?code=a".
        if (redirectUri.contains("?"))
        {
            actualRedirectUri = redirectUri + "&" + queryString;
        }
        else
        {
            actualRedirectUri = redirectUri + "?" + queryString;
        }
        redirector.redirect(true, actualRedirectUri);
        
        // A non-null map tells the sitemap that the action succeeded.
        return EMPTY_MAP;
    }

}
