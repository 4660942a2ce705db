package org.daltalia.plugins.ai;

import org.daltalia.plugins.site.token.DefaultRequestToken;
import org.apache.cocoon.environment.Request;
import org.apache.commons.lang3.Strings;

/**
 * The registered token for the search API
 */
public class SearchAPIToken extends DefaultRequestToken
{
	/**
	 * Without a trailing slash, any path starting with these characters matches, including
	 * "_ai/searchfoo".
	 */
	private static final String __PATH_PREFIX = "_ai/search";
	
    @Override
    public String getToken(Request request)
    {
        String pathInSite = (String) request.getAttribute("path");
        // Case-sensitive match. A missing "path" attribute makes this false rather than throwing,
        // so the request gets no token.
        if (Strings.CS.startsWith(pathInSite, __PATH_PREFIX))
        {
            return super.getToken(request);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Get the token context for the request
     * @param request the request
     * @return the token context, or null if the request is not for the search API
     */
    public String getTokenContext(Request request)
    {
        String pathInSite = (String) request.getAttribute("path");
        if (Strings.CS.startsWith(pathInSite, __PATH_PREFIX))
        {
            return "api/search";
        }
        else
        {
            return null;
        }
    }
}
