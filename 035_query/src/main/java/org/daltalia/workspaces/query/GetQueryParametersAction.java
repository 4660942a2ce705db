/*
 * Cocoon action that prepares the values a sitemap needs to export a stored query as XML. It reads
 * a query id from the request and checks that the current user may read that query. It then parses
 * the query's JSON content to get the plugin name, the export URL, the percent-escaped export
 * parameters and an optional XSLT location. service must run before act, because act uses the four
 * components that service looks up.
 */
package org.daltalia.workspaces.query;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.util.JSONUtils;
import org.daltalia.plugins.queriesdirectory.Query;
import org.daltalia.plugins.queriesdirectory.QueryDAO;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.authentication.AccessDeniedException;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.excalibur.source.Source;

/**
 * Action that retrives and returns the information about a query in order to export content in XML format
 */
public class GetQueryParametersAction extends ServiceableAction
{
    private static final String _XSLT_BASE_LOCATION = "context://WEB-INF/stylesheets/export";
    
    private DaltaliaObjectResolver _resolver;
    private JSONUtils _jsonUtils;
    private CurrentUserProvider _currentUserProvide;
    private QueryDAO _queryDAO;
    
    public void service(ServiceManager smanager) throws ServiceException 
    {
        super.service(smanager);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _jsonUtils = (JSONUtils) smanager.lookup(JSONUtils.ROLE);
        _currentUserProvide = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
        _queryDAO = (QueryDAO) smanager.lookup(QueryDAO.ROLE);
    }
    
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) 
            	throws Exception 
    {
        Map<String, String> result = new HashMap<>();
        Request request = ObjectModelHelper.getRequest(objectModel);
        request.setAttribute("Runtime:InternalAllowedRequest", true);
        String queryId = request.getParameter("queryId");
        
        // An empty default makes getXsltLocation return null, and defaultString on the next use
        // turns that null into "".
        String xslt = parameters.getParameter("xslt", "");
        
        UserIdentity user = _currentUserProvide.getUser();
        Query query = (Query) _resolver.resolveById(queryId);
        // The read check comes before the content is parsed, so a denied user gets
        // AccessDeniedException and no result map.
        if (!_queryDAO.canRead(user, query))
        {
            throw new AccessDeniedException("The user " + user + " is not allowed to access the query with id " + queryId);
        }
        
        String xsltFile = StringUtils.defaultString(getXsltLocation(resolver, xslt));
        
        Map<String, Object> content = _jsonUtils.convertJsonToMap(query.getContent());
        Map<String, Object> params = (Map<String, Object>) content.get("exportParams");
        // Without a default, Avalon Parameters throws when versionLabel is not set at all, while a
        // blank value leaves params untouched.
        String versionLabel = parameters.getParameter("versionLabel");
        if (StringUtils.isNotBlank(versionLabel))
        {
            params.put("versionLabel", versionLabel);
        }
        String pluginName =  (String) content.get("exportXMLUrlPlugin");
        String exportUrl = (String) content.get("exportXMLUrl");
        
        // These fallbacks apply when the stored content lacks the exportXMLUrlPlugin or
        // exportXMLUrl keys.
        result.put("pluginName", pluginName != null ? pluginName : "cms");
        result.put("exportUrl", exportUrl != null ? exportUrl : "search/export.xml");
        // params, possibly with versionLabel added, is serialized back to JSON and then escaped
        // with InternalEncoder, so characters such as '&', '=' and ' ' appear as percent codes in
        // the returned value.
        result.put("parameters", InternalEncoder.encode(_jsonUtils.convertObjectToJson(params)));
        result.put("xsltFile", xsltFile);
        
        return result;
    }
    
    /**
     * Retrieves the URI to the location of the selected XSLT file
     * @param resolver The source resolver
     * @param xslt The selected XSLT file
     * @return the URI to the location of the selected XSLT file, <code>null</code> if it does not exist
     * @throws IOException if the source cannot be resolved
     */
    protected String getXsltLocation(SourceResolver resolver, String xslt) throws IOException
    {
        // It is declared outside the try so that the finally block can release whatever was
        // resolved, whichever path returns.
        Source xsltSource = null;
        
        try
        {
            // A null or blank name means no stylesheet was chosen, and nothing is resolved.
            if (!StringUtils.isNotBlank(xslt))
            {
                return null;
            }
            
            String location = _XSLT_BASE_LOCATION + "/" + xslt;
            xsltSource = resolver.resolveURI(location);
            // A location that resolves but points to a missing file gives null, the same as no
            // selection.
            if (!xsltSource.exists())
            {
                return null;
            }
            return location;
        }
        finally
        {
            if (xsltSource != null)
            {
                resolver.release(xsltSource);
            }
        }
    }
    
    /**
     * Only the six characters in NEED_ENCODING are escaped; every other character, including
     * non-ASCII, is copied unchanged.
     */
    private static final class InternalEncoder
    {
        /**
         * '%' is in the set so that a literal percent in the input becomes "%25" and cannot be
         * read back as the start of an escape.
         */
        private static final char[] NEED_ENCODING = {
                    '%', '&', '=', '?', ' ', '+'
                };
        
        public static String encode(String str) 
        {
    	boolean changed = false;
    	char escape = 37;	/* Escape character is '%' */
    	int len = str.length();
    	StringBuilder sb = new StringBuilder(len);
    	for (int i = 0; i < len; i++) {
    	    char ch = str.charAt(i);
    	    if (ArrayUtils.contains(NEED_ENCODING, ch)) {
    	        /* Encoding required */
    	        sb.append(escape);
    	        // toHexString gives lowercase hex with no padding, for example space (32) becomes
    	        // "%20" and '?' (63) becomes "%3f". Every listed character is at least 0x20, so
    	        // each one yields exactly two digits.
    	        sb.append(Integer.toHexString(ch));
    	        changed = true;
    	    } else {
    	        /* No encoding required */
    	        sb.append(ch);
    	    }
    	}
    	// The input string itself is returned when no character needed escaping, so the builder's
    	// copy is used only after a change.
    	return (changed ? sb.toString() : str);
        }
    }
}
