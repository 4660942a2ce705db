package org.daltalia.plugins.mypage.ui;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.cms.clientsideelement.StaticMenu;
import org.daltalia.runtime.util.I18nizableText;

/**
 * Extension of {@link StaticMenu} In order to add the key "username" in the parameters values.
 */
public class UserAwareStaticMenu extends StaticMenu
{
    @Override
    public Map<String, I18nizableText> getParameters(Map<String, Object> contextualParameters)
    {
        Map<String, I18nizableText> parameters = new HashMap<>();
        
        parameters.putAll(super.getParameters(contextualParameters));
        
        String username = _currentUserProvider.getUser();
        // getUser() may return null when nobody is logged in. It is wrapped as is.
        parameters.put("username", new I18nizableText(username));
        
        return parameters;
    }
}
