/*
 * Base Cocoon action for REST search on a public search model. act checks that the request runs in
 * a site and that the named model exists and is tagged public. It then settles the language from
 * the lang parameter or the request locale and passes the model, plus a context map holding
 * siteName and language, to the subclass's doAct. Validation failures and exceptions are written
 * as an error map to the JSonReader request attribute, with EMPTY_MAP returned. Helpers turn a
 * model's criteria into a flat list and turn one element of a data holder into a compact JSON
 * value, dispatching on the type id to per-type converters.
 */
package org.daltalia.plugins.ai.rest;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.daltalia.cms.contenttype.ContentAttributeDefinition;
import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.search.model.SearchModel;
import org.daltalia.cms.search.ui.model.SearchModelCriterionViewItem;
import org.daltalia.cms.search.ui.model.SearchUIModel;
import org.daltalia.cms.search.ui.model.SearchUIModelExtensionPoint;
import org.daltalia.core.DevMode;
import org.daltalia.core.cocoon.JSonReader;
import org.daltalia.core.util.DateUtils;
import org.daltalia.core.util.language.LocaleHelper;
import org.daltalia.plugins.core.ui.ObfuscatedException;
import org.daltalia.plugins.repository.data.holder.ModelAwareDataHolder;
import org.daltalia.plugins.repository.metadata.MultilingualString;
import org.daltalia.plugins.repository.metadata.MultilingualStringHelper;
import org.daltalia.plugins.repository.model.RepeaterViewItem;
import org.daltalia.runtime.model.ElementDefinition;
import org.daltalia.runtime.model.ViewElement;
import org.daltalia.runtime.model.ViewElementAccessor;
import org.daltalia.runtime.model.ViewItemAccessor;
import org.daltalia.runtime.model.ViewItemContainer;
import org.daltalia.runtime.model.ViewItemGroup;
import org.daltalia.runtime.model.type.DataContext;
import org.daltalia.runtime.model.type.ModelItemType;
import org.daltalia.web.WebHelper;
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
 * Abstract class to handle search features of the REST API on a public search model
 */
public abstract class AbstractSearchAction extends ServiceableAction
{
    /** The locale helper */
    protected LocaleHelper _localeHelper;

    /** Extension point for search models. */
    protected SearchUIModelExtensionPoint _searchModelEP;

    /**
     * Looks up the locale helper and the search model extension point. act uses both on every
     * request, so this must have run before act is called.
     */
    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        super.service(serviceManager);
        _localeHelper = (LocaleHelper) serviceManager.lookup(LocaleHelper.ROLE);
        _searchModelEP = (SearchUIModelExtensionPoint) serviceManager.lookup(SearchUIModelExtensionPoint.ROLE);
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
        Request request = ObjectModelHelper.getRequest(objectModel);

        try
        {
            String siteName = WebHelper.getSiteName(request);
            String modelName = parameters.getParameter("modelName");

            // A request without a site gets an error map rather than an exception, so the client
            // still receives JSON in the usual shape.
            if (StringUtils.isBlank(siteName))
            {
                Map<String, Object> errorMap = Map.of("error", true, "message", "Search can't be used outside of a site context");
                request.setAttribute(JSonReader.OBJECT_TO_READ, errorMap);
                return EMPTY_MAP;
            }

            // Unknown ids and models without the public tag are refused the same way. Because ||
            // short-circuits, getExtension is only reached for an id the extension point has.
            if (!_searchModelEP.hasExtension(modelName) || !_searchModelEP.getExtension(modelName).hasTag("public"))
            {
                Map<String, Object> errorMap = Map.of("error", true, "message", "The tool '" + modelName + "' is not valid.");
                request.setAttribute(JSonReader.OBJECT_TO_READ, errorMap);
                return EMPTY_MAP;
            }

            // This map travels through doAct to the helpers below. _multilingual2Json and
            // _contentAttribute2Json read its language key.
            Map<String, Object> contextualParameters = new HashMap<>();
            contextualParameters.put("siteName", siteName);

            String lang = request.getParameter("lang");
            // An explicit lang such as fr wins and is also stored as the locale request attribute.
            // Otherwise the language of the locale found from the object model is used and the
            // attribute is left unset.
            if (StringUtils.isBlank(lang))
            {
                lang = _localeHelper.findLocale(objectModel).getLanguage();
            }
            else
            {
                request.setAttribute("locale", lang);
            }
            contextualParameters.put("language", lang);

            SearchUIModel searchModel = _searchModelEP.getExtension(modelName);
            return doAct(request, searchModel, contextualParameters);
        }
        catch (Exception e)
        {
            // Any exception from the checks above or from doAct ends here. The client gets a map
            // whose error entry is the string form of the returned exception, instead of a failed
            // request.
            var obfuscatedException = _obfuscateAndLog(e);
            request.setAttribute(JSonReader.OBJECT_TO_READ, Map.of("error", obfuscatedException.toString()));
            return EMPTY_MAP;
        }
    }

    /**
     * Perform the act on the searchModel
     * @param request The serialized request
     * @param searchModel The non null {@link SearchUIModel}
     * @param contextualParameters Some contextual parameters
     * @return The map returned by {@link ServiceableAction#act}
     * @throws Exception if something bad occurs
     */
    protected abstract Map doAct(Request request, SearchUIModel searchModel, Map<String, Object> contextualParameters) throws Exception;

    /**
     * Get if a {@link ViewItemAccessor} can be squashed in the json or not
     * @param accessor The item to test
     * @param parent The parent item
     * @return if it can be squashed
     */
    protected boolean _canBeFlattened(ViewItemAccessor accessor, ViewItemAccessor parent)
    {
        // Squashing needs four things. The accessor must wrap exactly one view element. That
        // element's name must not belong to another item already declared on the parent. The
        // accessor must be a repeater or an element whose definition is a content attribute. Only
        // then can the single child stand in for the accessor.
        return accessor.getViewItems().size() == 1
            && accessor.getViewItems().getFirst() instanceof ViewElement child
            && (!parent.hasModelViewItem(child.getName()) || parent.getViewItem(child.getName()).equals(accessor))
            && (accessor instanceof RepeaterViewItem
            || (accessor instanceof ViewElementAccessor element && element.getDefinition() instanceof ContentAttributeDefinition));
    }

    /**
     * Get all criterion declared for a search model
     * @param searchModel The search model
     * @param contextualParameters The parameters
     * @return the list of criterion
     */
    protected List<SearchModelCriterionViewItem> getCriteria(SearchModel searchModel, Map<String, Object> contextualParameters)
    {
        ViewItemContainer criteria = searchModel.getCriteria(contextualParameters);

        // When the criteria are a single group, that group's children become the criteria list;
        // deeper or mixed nesting is rejected below.
        if (criteria.getViewItems().size() == 1 && criteria.getViewItems().get(0) instanceof ViewItemGroup noGroupContainer)
        {
            // Unwrap the single root group
            criteria = noGroupContainer;
        }

        try
        {
            // toList runs eagerly, so a group or other non-criterion item fails the cast inside
            // this try. That ClassCastException becomes an UnsupportedOperationException naming
            // the model id.
            return criteria.getViewItems()
                .stream()
                .map(SearchModelCriterionViewItem.class::cast)
                .toList();
        }
        catch (ClassCastException e)
        {
            throw new UnsupportedOperationException("Search model with group are not supported (" + searchModel.getId() + ")");
        }
    }

    /**
     * Get a jsonized property of the holder specified by definition
     * @param dataHolder The property holder
     * @param definition The definition to extract
     * @param dataContext The data context
     * @param contextualParameters The contextual parameters
     * @return a JSONized value
     */
    protected Object _elementToJson(ModelAwareDataHolder dataHolder, ElementDefinition definition, DataContext dataContext, Map<String, Object> contextualParameters)
    {
        // The caller's context is cloned and extended with this element's name, so converters see
        // the element's own data path without changing the caller's context.
        final DataContext localContext = dataContext.cloneContext().addSegmentToDataPath(definition.getName());

        Object value = dataHolder.getValue(definition.getName());

        Object itemJson;
        ModelItemType type = definition.getType();
        // Five type ids get a compact conversion: a file becomes its view URL, rich text its value
        // string, a content reference its title. Every other type falls back to the type's own
        // client JSON for the element's path.
        switch (type.getId())
        {
            case "multilingual-string":
                itemJson = _value2Json(definition, value, this::_multilingual2Json, localContext, contextualParameters);
                break;
            case "datetime":
                itemJson = _value2Json(definition, value, this::_dateTime2Json, dataContext, contextualParameters);
                break;
            case "file":
                itemJson = _value2Json(definition, value, this::_file2Json, localContext, contextualParameters);
                break;
            case "content":
                itemJson = _value2Json(definition, value, this::_contentAttribute2Json, localContext, contextualParameters);
                break;
            case "rich-text":
                itemJson = _value2Json(definition, value, this::_richtext2Json, localContext, contextualParameters);
                break;
            default:
                itemJson = type.valueToJSONForClient(value, localContext);
        }

        return itemJson;
    }

    private Object _value2Json(
        ElementDefinition definition,
        Object value,
        ValueConverter singleValueConverter,
        DataContext dataContext,
        Map<String, Object> contextualParameters
    )
    {
        // Null stays null. For a multiple element the value is treated as an array, each entry is
        // converted and null results are dropped. An empty array, or one whose entries all convert
        // to null, yields null rather than an empty list. For example, three content references
        // where one no longer resolves give a list of two titles.
        if (value == null)
        {
            return null;
        }

        if (definition.isMultiple())
        {
            List<Object> result = new ArrayList<Object>();
            for (Object v : (Object[]) value)
            {
                Object jsonValue = singleValueConverter.convert(v, definition, dataContext, contextualParameters);
                if (jsonValue != null)
                {
                    result.add(jsonValue);
                }
            }
            return result.isEmpty() ? null : result;
        }

        return singleValueConverter.convert(value, definition, dataContext, contextualParameters);
    }

    @SuppressWarnings("unused")
    private Object _multilingual2Json(
        Object value, ElementDefinition definition,
        DataContext dataContext, Map<String, Object> contextualParameters
    )
    {
        MultilingualString multilingualString = (MultilingualString) value;
        // The target locale comes from the language key, which act always sets, so Locale.of
        // receives the request language when called from act's flow.
        Locale closestNonEmptyLocale = MultilingualStringHelper.getClosestNonEmptyLocale(multilingualString, Locale.of((String) contextualParameters.get("language")));
        return multilingualString.getValue(closestNonEmptyLocale);
    }

    @SuppressWarnings("unused")
    private Object _dateTime2Json(
        Object value, ElementDefinition definition,
        DataContext dataContext, Map<String, Object> contextualParameters
    )
    {
        ZonedDateTime dateTime = (ZonedDateTime) value;
        // The date-time is written as a string using the server's default time zone.
        return DateUtils.zonedDateTimeToString(dateTime, ZoneId.systemDefault());
    }

    @SuppressWarnings("unused")
    private Object _file2Json(
        Object value, ElementDefinition definition,
        DataContext dataContext, Map<String, Object> contextualParameters
    )
    {
        // Only the viewUrl entry of the type's client JSON is kept; a null JSON gives null, which
        // _value2Json drops from multiple values.
        Map<String, Object> json = (Map<String, Object>) definition.getType().valueToJSONForClient(value, dataContext);
        if (json != null)
        {
            return json.get("viewUrl");
        }
        return null;
    }

    @SuppressWarnings("unused")
    private Object _contentAttribute2Json(
        Object value, ElementDefinition definition,
        DataContext dataContext, Map<String, Object> contextualParameters
    )
    {
        // Without a language key the title is read with a null locale.
        Locale locale = contextualParameters.containsKey("language") ? Locale.of((String) contextualParameters.get("language")) : null;
        // A reference to a content that no longer exists gives null, so it disappears from
        // multiple values.
        return ((ContentValue) value).getContentIfExists().map(c -> c.getTitle(locale)).orElse(null);
    }

    @SuppressWarnings("unused")
    private Object _richtext2Json(
        Object value, ElementDefinition definition,
        DataContext dataContext, Map<String, Object> contextualParameters
    )
    {
        // Only the value entry of the rich text's client JSON is kept; a null JSON gives null.
        Map<String, Object> json = (Map<String, Object>) definition.getType().valueToJSONForClient(value, dataContext);
        if (json != null)
        {
            return json.get("value");
        }
        return null;
    }


    private Exception _obfuscateAndLog(Exception e)
    {
        // Outside production mode the exception is wrapped and switched to its revealed state only
        // while it is logged, then switched back before being returned. In production mode the
        // original exception is logged and returned unchanged.
        if (!DevMode.DEVMODE.PRODUCTION.equals(DevMode.getDeveloperMode()))
        {
            // Log the revealed exception, but return it obfuscated
            ObfuscatedException obfuscated = ObfuscatedException.obfuscate(e);
            obfuscated.reveal();
            getLogger().error("An error occured while searching for content", obfuscated);
            obfuscated.obfuscate();

            return obfuscated;
        }
        getLogger().error("An error occured while searching for content", e);

        return e;
    }

    /**
     * Common signature of the per-type converters, so _value2Json can apply any of them to single
     * and multiple values alike. They are passed as method references, which is why each keeps
     * parameters it does not use.
     */
    private interface ValueConverter
    {
        /**
         * Convert a value
         * @param value The non null value (if the property allows null values)
         * @param definition The definition
         * @param dataContext The data context
         * @param contextualParameters The contextual parameters
         * @return a JSON object or null if the value should be ignored
         */
        Object convert(Object value, ElementDefinition definition, DataContext dataContext, Map<String, Object> contextualParameters);
    }
}
