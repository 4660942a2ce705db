/*
 * Stand-in of the Daltalia platform: reads the access token that a request carries, in its parameter
 * "token".
 */
package org.daltalia.plugins.site.token;

import org.apache.cocoon.environment.Request;

/**
 * The token of a request.
 */
public class DefaultRequestToken
{
    /**
     * @param request the request
     * @return its token, or null
     */
    public String getToken(Request request)
    {
        return request.getParameter("token");
    }
}
