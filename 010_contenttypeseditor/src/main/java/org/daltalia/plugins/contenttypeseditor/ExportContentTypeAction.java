package org.daltalia.plugins.contenttypeseditor;

import java.util.Map;

import org.daltalia.core.cocoon.ActionResultGenerator;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang.StringUtils;

/**
 * Action that compute transformed content type informations. 
 * Uses @see ContentTypeInformationsHelper to get the informations.
 * Returns them as a result map in this action.
 * Use this action in cocoon request pipeline.
 */
public class ExportContentTypeAction extends ServiceableAction
{
    /** The request parameter name for the requested content type, consisting the id of the content type. */
    public static final String PARAMETER_CONTENTTYPE_ID = "contenttype-id";
    
    /** The request parameter name for the requested content type view.*/
    public static final String PARAMETER_VIEW_NAME = "viewName";
    
    /** The content type informations helper. */
    protected ContentTypeInformationsHelper _contentTypeInformationsHelper;
    
    @Override
    public void service(ServiceManager serviceMmanager) throws ServiceException
    {
        super.service(serviceMmanager);
        _contentTypeInformationsHelper = (ContentTypeInformationsHelper) serviceMmanager.lookup(ContentTypeInformationsHelper.ROLE);
    }
    
    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters)
        throws Exception
    {
        // Requires a non-blank contenttype-id. A blank value fails the request before any lookup.
        Request request = ObjectModelHelper.getRequest(objectModel);
        String contentTypeId = request.getParameter(PARAMETER_CONTENTTYPE_ID);
        
        if (StringUtils.isBlank(contentTypeId))
        {
            throw new IllegalArgumentException("Missing or empty '" + PARAMETER_CONTENTTYPE_ID + "' parameter to export content type");
        }
       
        String viewName = request.getParameter(PARAMETER_VIEW_NAME);
        // An absent or empty viewName exports the whole content type. Otherwise only the named
        // view is exported.
        Map<String, Object> contentTypeInfos = StringUtils.isEmpty(viewName) 
                ? _contentTypeInformationsHelper.getContentTypeInfos(contentTypeId, false, true)
                : _contentTypeInformationsHelper.getViewInfos(contentTypeId, viewName);
        
        // Set the result map in a request attribute, for further use by an action result generator.
        request.setAttribute(ActionResultGenerator.MAP_REQUEST_ATTR, contentTypeInfos);
        
        // A non-null map tells the Cocoon sitemap that the action succeeded. The data itself
        // travels in the request attribute set above.
        return EMPTY_MAP;
    }
}
