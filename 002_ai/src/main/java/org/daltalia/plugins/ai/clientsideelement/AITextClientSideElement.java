/*
 * Gates a set of statically imported client scripts on whether AI features are enabled. The helper
 * is looked up in deferredService, and getScripts asks it on every call, so deferredService must
 * run first.
 */
package org.daltalia.plugins.ai.clientsideelement;

import java.util.List;
import java.util.Map;

import org.daltalia.core.ui.ClientSideElement;
import org.daltalia.core.ui.StaticFileImportsClientSideElement;
import org.daltalia.plugins.ai.AIHelper;
import org.daltalia.runtime.plugin.component.DeferredServiceable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * Client side element that loads the script only if AI features are enabled
 */
public class AITextClientSideElement extends StaticFileImportsClientSideElement implements DeferredServiceable
{

    /**
     * Stays null until deferredService runs, and getScripts dereferences it without a check.
     */
    private AIHelper _aiHelper;

    @Override
    public void deferredService(ServiceManager smanager) throws ServiceException
    {
        _aiHelper = (AIHelper) smanager.lookup(AIHelper.ROLE);
    }


    @Override
    public List<ClientSideElement.Script> getScripts(boolean ignoreRights, Map<String, Object> contextParameters)
    {
        if (_aiHelper.isEnabled())
        {
            return super.getScripts(ignoreRights, contextParameters);
        }

        // When AI is disabled, an immutable empty list means no scripts reach the client.
        return List.of();
    }
}
