/*
 * Sends the browser back from the OIDC callback path to the target stored in the session under
 * "oidc_actualRedirectUri", failing if none is stored. On success it passes the callback's query
 * string on to that target; if the provider sent an error, it logs a warning and redirects to the
 * bare target.
 */
package org.daltalia.workspaces.extrausermgt.authentication.oidc;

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
 * Simple action for the OIDC callback URL
 */
public class OIDCCallbackAction extends AbstractAction implements ThreadSafe
{
    /** The OIDC callback url */
    public static final String CALLBACK_URL = "/_extra-user-management/oidc-callback";
    
    @Override
    @SuppressWarnings({ "rawtypes" })
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
        // Passing true creates a session when none exists, so a first-time request reaches the
        // missing-URI check instead of failing here.
        Session session = request.getSession(true);
        
        String redirectUri = (String) session.getAttribute("oidc_actualRedirectUri");
        if (redirectUri == null)
        {
            throw new IllegalArgumentException("OIDC callback must have a redirect URI");
        }
        
        String error = request.getParameter("error");
        String errorDescription = request.getParameter("error_description");
        
        // Either parameter on its own is treated as a provider error.
        if (error == null && errorDescription == null)
        {
            String queryString = request.getQueryString();
            
            String actualRedirectUri;
            // With query "code=a&state=b", "/login?x=1" becomes "/login?x=1&code=a&state=b", while
            // "/login" becomes "/login?code=a&state=b".
            if (redirectUri.contains("?"))
            {
                actualRedirectUri = redirectUri + "&" + queryString;
            }
            else
            {
                actualRedirectUri = redirectUri + "?" + queryString;
            }
            
            redirector.redirect(true, actualRedirectUri);
        }
        else
        {
            // There was an issue with the authentication
            getLogger().warn(String.format("Received an error from OpenID provider. Redirecting to initial URI. Error: %s %nErrorDescription: %s", error, errorDescription));
            redirector.redirect(true, redirectUri);
        }
        
        return EMPTY_MAP;
    }
}
