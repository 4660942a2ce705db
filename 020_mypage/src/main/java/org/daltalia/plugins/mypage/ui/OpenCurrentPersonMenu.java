package org.daltalia.plugins.mypage.ui;

import java.util.Map;

import org.daltalia.plugins.mypage.directory.LdapPersonManager;
import org.daltalia.runtime.ui.ClientSideElement;
import org.daltalia.web.clientsideelement.LanguageMenu;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * Menu to access to the 'current person' connected to Daltalia
 */
public class OpenCurrentPersonMenu extends LanguageMenu
{   
    /** The LDAP person manager. */
    protected LdapPersonManager _personManager;

    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        // Keeps the service setup done by LanguageMenu before adding the person manager.
        super.service(serviceManager);
        
        this._personManager = (LdapPersonManager) serviceManager.lookup(LdapPersonManager.ROLE);
    }

    /**
     * Shown only when the current user has a matching person.
     */
    @Override
    public ClientSideElement.Script getScript(Map<String, Object> contextParameters)
    {
        // Only displayed when the current user has a matching person
        if (!_personManager.hasPerson(_currentUserProvider.getUser()))
        {
            // Returning no script leaves the menu out of the user interface for any user without a
            // matching person.
            return null;
        }
        
        return super.getScript(contextParameters);
    }
}
