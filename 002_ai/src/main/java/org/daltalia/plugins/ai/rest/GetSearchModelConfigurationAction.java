/*
 * Describes a public search model as a schema-like JSON document: its name, its description, an
 * object schema of its visible criteria and an array schema of its result columns. doAct builds
 * this through _searchModelToJSON, which calls the parameter and output builders. Both builders
 * map type ids to schema types with _viewItem2Json. For criteria that reference a data path, a
 * facet search over the model's content types supplies enum values: each facet key is resolved as
 * a content id and the referenced element is converted with the base class's _elementToJson.
 */
package org.daltalia.plugins.ai.rest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.cms.repository.Content;
import org.daltalia.cms.search.SearchResults;
import org.daltalia.cms.search.content.ContentSearcherFactory;
import org.daltalia.cms.search.model.SearchModelCriterionDefinition;
import org.daltalia.cms.search.model.impl.ReferencingSearchModelCriterionDefinition;
import org.daltalia.cms.search.query.MatchAllQuery;
import org.daltalia.cms.search.ui.model.SearchModelCriterionViewItem;
import org.daltalia.cms.search.ui.model.SearchUIColumn;
import org.daltalia.cms.search.ui.model.SearchUIModel;
import org.daltalia.core.cocoon.JSonReader;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.UnknownDaltaliaObjectException;
import org.daltalia.runtime.model.ElementDefinition;
import org.daltalia.runtime.model.ModelViewItem;
import org.daltalia.runtime.model.ViewElement;
import org.daltalia.runtime.model.ViewItem;
import org.daltalia.runtime.model.ViewItemAccessor;
import org.daltalia.runtime.model.ViewItemContainer;
import org.daltalia.runtime.model.type.DataContext;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.environment.Request;
import org.apache.commons.lang3.Strings;

/**
 * Operation to provide openapi configuration of a search model.
 */
public class GetSearchModelConfigurationAction extends AbstractSearchAction
{
    /** Content searcher factory. */
    protected ContentSearcherFactory _contentSearcherFactory;
    /** Daltalia object resolver. */
    protected DaltaliaObjectResolver _resolver;

    /**
     * Adds the content searcher factory and the object resolver to the base lookups; both serve
     * only the facet enum values.
     */
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _contentSearcherFactory = (ContentSearcherFactory) smanager.lookup(ContentSearcherFactory.ROLE);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
    }

    /**
     * Operation to provide openapi configuration of a search model.
     * The returned json has this format:
     * {@code{
     * {
     *   "name": "search-model-name",
     *   "description": "The search model description",
     *   // A key/value map of the search criteria
     *   "parameters": {
     *     "type": "object",
     *     "additionalProperties": false,
     *     "properties": {
     *       // A list of the criteria
     *       "keywords": {
     *         // string, integer, number, boolean
     *         "type": "string",
     *         // date-time or date, only for dates
     *         "format": "date-time",
     *         "description": "A long description"
     *       }
     *     }
     *   },
     *   // An array of items
     *   "output": {
     *    "type": "array",
     *    "items": {
     *      "type": "object",
     *      "properties": {
     *        // A list of the available columns's property, similar to the parameters.properties
     *      }
     *    }
     *   }
     * }
     * }}
     */
    @Override
    public Map doAct(Request request, SearchUIModel searchModel, Map<String, Object> contextualParameters) throws Exception
    {
        request.setAttribute(JSonReader.OBJECT_TO_READ, _searchModelToJSON(searchModel, contextualParameters));
        return EMPTY_MAP;
    }

    private Map<String, Object> _searchModelToJSON(SearchUIModel searchModel, Map<String, Object> contextualParameters)
    {
        // Insertion order is kept, so the document lists name, description, parameters and output
        // in that order.
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("name", searchModel.getId());
        json.put("description", searchModel.getDescription());
        json.put("parameters", _getParametersAsJson(searchModel, contextualParameters));
        json.put("output", _getOutputAsJson(searchModel, contextualParameters));
        return json;
    }

    private Map<String, Object> _getParametersAsJson(SearchUIModel searchModel, Map<String, Object> contextualParameters)
    {
        Map<String, Object> properties = new LinkedHashMap<>();
        Map<String, Map<String, String>> facetsToCompute = new HashMap<>();

        // getCriteria throws for grouped models outside any try here, so that error reaches act's
        // handler and fails the whole request.
        List<SearchModelCriterionViewItem> criteria = getCriteria(searchModel, contextualParameters);

        for (SearchModelCriterionViewItem viewItem : criteria)
        {
            SearchModelCriterionDefinition criterion = (SearchModelCriterionDefinition) viewItem.getDefinition();

            // Hidden criteria are left out of the schema and never get enum values.
            if (!viewItem.isHidden())
            {
                properties.put(criterion.getName(), _viewItem2Json(viewItem));

                // Handle values of parameters
                if (criterion instanceof ReferencingSearchModelCriterionDefinition referencingCriterion)
                {
                    // The reference path is split at its last slash. The prefix is the facet to
                    // compute and the last segment is the element read from each facet value, so
                    // tag/title gives facet tag and element title. A path without a slash gets no
                    // enum. Criteria sharing a prefix share one facet entry.
                    int lastIndexOf = Strings.CS.lastIndexOf(referencingCriterion.getReferencePath(), "/");
                    if (lastIndexOf != -1)
                    {
                        Map<String, String> criterionToDataMapping = facetsToCompute.computeIfAbsent(referencingCriterion.getReferencePath().substring(0, lastIndexOf), __ -> new HashMap<>());
                        criterionToDataMapping.put(criterion.getName(), referencingCriterion.getReferencePath().substring(lastIndexOf + 1));
                    }
                }
            }
        }

        // The facet search only runs when at least one visible referencing criterion produced a
        // facet.
        if (!facetsToCompute.isEmpty())
        {
            _includeFacetsInResults(searchModel, properties, facetsToCompute, contextualParameters);
        }

        return Map.of(
            "type", "object",
            "additionalProperties", false,
            "properties", properties
        );
    }

    private void _includeFacetsInResults(SearchUIModel searchModel, Map<String, Object> json, Map<String, Map<String, String>> facetsToCompute, Map<String, Object> contextualParameters)
    {
        try
        {
            // All contents of the model's types are searched with a match-all query and an empty
            // context. Only the facet results are read afterwards, not the hits.
            SearchResults<Content> searchResults = _contentSearcherFactory.create(searchModel.getContentTypes(Map.of()))
                                                                          .withFacets(facetsToCompute.keySet())
                                                                          .withLimits(0, 1)
                                                                          .searchWithFacets(new MatchAllQuery());

            Map<String, Map<String, Integer>> facetResults = searchResults.getFacetResults();

            for (Map.Entry<String, Map<String, Integer>> facetResult : facetResults.entrySet())
            {
                Map<String, String> criterionToDataMapping = facetsToCompute.get(facetResult.getKey());

                // Every criterion mapped to this facet receives an enum built from the same facet
                // keys, each read through its own element name.
                for (String criterionName : criterionToDataMapping.keySet())
                {
                    Map<String, Object> criteriaJson = (Map<String, Object>) json.get(criterionName);
                    List<Object> values = new ArrayList<>();

                    // Facet counts are ignored; only the keys matter, and keys that do not resolve
                    // to an object are skipped.
                    for (String contentId : facetResult.getValue().keySet())
                    {
                        // Normally, values are content ids
                        try
                        {
                            Content content = _resolver.resolveById(contentId);

                            // A fresh data context is used for each content, so the value is
                            // converted as a top-level element, for example a multilingual title
                            // becoming its string in the request language.
                            values.add(
                                _elementToJson(content, (ElementDefinition) content.getDefinition(criterionToDataMapping.get(criterionName)), DataContext.newInstance(), contextualParameters)
                            );
                        }
                        catch (UnknownDaltaliaObjectException uaoe)
                        {
                            // Doesn't seem to be a content ID, ignore it
                        }
                    }

                    // The property map came from _viewItem2Json as a mutable LinkedHashMap, which
                    // is why the enum can be added to it in place.
                    criteriaJson.put("enum", values);
                }
            }
        }
        catch (Exception e)
        {
            // Do not fail, enum values are optional
            getLogger().error("An error occured while trying to determine enum values");
        }
    }

    private Map<String, Object> _viewItem2Json(ModelViewItem viewItem)
    {
        Map<String, Object> result = new LinkedHashMap<>();

        // Type ids map to schema types: long gives integer, double gives number, date and datetime
        // give string with a date or date-time format. References, files and texts are plain
        // strings. Any other id throws and fails the whole request through act.
        switch (viewItem.getDefinition().getType().getId())
        {
            case "boolean":
                result.put("type", "boolean");
                break;
            case "long":
                result.put("type", "integer");
                break;
            case "double":
                result.put("type", "number");
                break;
            case "date":
                result.put("type", "string");
                result.put("format", "date");
                break;
            case "datetime":
                result.put("type", "string");
                result.put("format", "date-time");
                break;
            case "string":
            case "content":
            case "multilingual-string":
            case "file":
            case "rich-text":
                result.put("type", "string");
                break;
            default:
                throw new UnsupportedOperationException("Unsupported type for criterion '" + viewItem.getName() + "'");
        }

        // The description key is added only when the view item has one.
        if (viewItem.getDescription() != null)
        {
            result.put("description", viewItem.getDescription());
        }

        return result;
    }

    private Map<String, Object> _getOutputAsJson(SearchUIModel searchModel, Map<String, Object> contextualParameters)
    {
        Map<String, Object> properties = new LinkedHashMap<>();
        ViewItemContainer resultItems = searchModel.getResultItems(contextualParameters);

        for (ViewItem viewItem : resultItems.getViewItems())
        {
            // A plain element, meaning one that is not an accessor with children, becomes a
            // property under its own name. An accessor that passes _canBeFlattened is replaced by
            // its single child. Any other result item makes the whole model unsupported.
            if (viewItem instanceof ViewElement element
                && !(viewItem instanceof ViewItemAccessor accessor && !accessor.getViewItems().isEmpty()))
            {
                properties.put(element.getName(), _viewItem2Json(element));
            }
            else if (viewItem instanceof ViewItemAccessor accessor && _canBeFlattened(accessor, resultItems))
            {
                // The single child of a flattened accessor is treated as a search column, and its
                // name and type define the property.
                SearchUIColumn item = (SearchUIColumn) accessor.getViewItems().getFirst();
                properties.put(item.getName(), _viewItem2Json(item));
            }
            else
            {
                throw new UnsupportedOperationException("The requested search model is not supported");
            }
        }

        // url and snippets are always added after the columns, so a column with either name is
        // overwritten.
        properties.put("url", Map.of("type", "string"));
        properties.put("snippets", Map.of("type", "object"));

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", "array");
        Map<String, Object> items = new LinkedHashMap<>();
        items.put("type", "object");
        items.put("properties", properties);
        result.put("items", items);

        return result;
    }
}
