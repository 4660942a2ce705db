/*
 * Stand-in of the Daltalia platform: the parameters that the client side sent with the running request (the
 * JSON parent context of the start's commands).
 */
package org.daltalia.runtime.plugins.core.dispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.cocoon.environment.ObjectModelHelper;
import org.daltalia.runtime.start.Host;

/**
 * The client side's parameters.
 */
public class ServerCommHelper
{
    /** Avalon role */
    public static final String ROLE = ServerCommHelper.class.getName();

    /**
     * @return the parameters: numbers are Integer or Long, booleans Boolean, arrays List, objects Map
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getJsParameters()
    {
        Map<String, Object> parameters = (Map<String, Object>) Host.getCurrent().getObjectModel().get(ObjectModelHelper.PARENT_CONTEXT);
        return parameters != null ? parameters : new HashMap<>();
    }
}
