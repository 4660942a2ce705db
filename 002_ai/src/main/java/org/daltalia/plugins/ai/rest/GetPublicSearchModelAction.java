/*
 * Builds a map from each search model tagged public to its description and writes it to the
 * request attribute read by JSonReader, always returning an empty map. A non-blank lang parameter
 * is copied to the locale request attribute first.
 */
package org.daltalia.plugins.ai.rest;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.cms.search.ui.model.SearchUIModel;
import org.daltalia.cms.search.ui.model.SearchUIModelExtensionPoint;
import org.daltalia.core.cocoon.JSonReader;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang3.StringUtils;

/**
 * Operation to provide the search models marked as public.
 * The returned json has this format:
 * {@code{
 * {
 *   "my-first-search-model": {
 *     fr: "Description en français"
 *   },
 *   "my-second-search-model": {
 *     fr: "Description en français"
 *   }
 * }
 * }}
 */
public class GetPublicSearchModelAction extends ServiceableAction
{
    /** Extension point for search models. */
    protected SearchUIModelExtensionPoint _searchModelEP;

    /**
     * Only the search model extension point is needed; act iterates over its extensions on each
     * call.
     */
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _searchModelEP = (SearchUIModelExtensionPoint) smanager.lookup(SearchUIModelExtensionPoint.ROLE);
    }

    @Override
    public Map act(
        Redirector redirector,
        SourceResolver resolver,
        Map objectModel,
        String source,
        Parameters parameters
    ) throws Exception
    {
        Map<String, Object> result = new HashMap<>();

        // Every registered model id is visited and untagged models are skipped. The HashMap gives
        // the output keys no particular order, and an empty map is written when no model is
        // public.
        for (String modelName : _searchModelEP.getExtensionsIds())
        {
            SearchUIModel model = _searchModelEP.getExtension(modelName);

            if (model.hasTag("public"))
            {
                result.put(modelName, model.getDescription());
            }
        }

        Request request = ObjectModelHelper.getRequest(objectModel);
        // A missing or blank lang leaves the locale attribute untouched.
        String lang = request.getParameter("lang");
        if (StringUtils.isNotBlank(lang))
        {
            request.setAttribute("locale", lang);
        }

        request.setAttribute(JSonReader.OBJECT_TO_READ, result);

        return EMPTY_MAP;
    }
}
