/*
 * Cocoon action that sends the user to a page of the configured messaging application. The
 * connector is looked up once in service() and then used by each act() call to perform the
 * redirect.
 */
package org.daltalia.plugins.zimbra;

import java.util.Map;

import org.daltalia.plugins.messagingconnector.MessagingConnector;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;

/**
 * This action is executed to redirect the user to a given Zimbra page.
 */
public class ZimbraRedirectAction extends ServiceableAction
{
    /** The Zimbra connector. */
    protected ZimbraConnector _zimbraConnector;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        // The cast requires the component registered under the messaging connector role to be a
        // ZimbraConnector.
        _zimbraConnector = (ZimbraConnector) smanager.lookup(MessagingConnector.ROLE);
    }

    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        // Get the target
        String targetApp = parameters.getParameter("target", "mail");
        
        // Call connector redirect method
        _zimbraConnector.redirect(redirector, targetApp);

        // Null makes Cocoon skip the action's nested sitemap statements once a redirect was
        // issued. The empty map lets them run otherwise.
        return redirector.hasRedirected() ? null : EMPTY_MAP;
    }
}
