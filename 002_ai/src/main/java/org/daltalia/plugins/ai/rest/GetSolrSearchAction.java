/*
 * Runs a search model and puts the formatted hits, as a list of maps, in a request attribute for a
 * JSON reader; the action itself returns an empty map. doAct reads criterion values from request
 * parameters and, when a "keyword" parameter is given, adds a full-text highlighting query. It
 * then pages through the searcher until it holds a page of items or the hits run out.
 * _formatResults turns each hit into a map with _content2JSON, which recurses through
 * _accessor2Json and _repeater2Json to flatten referenced contents and repeaters into top-level
 * keys, and adds a URL from _getContentURL and highlighting snippets. The rendering context is set
 * to FRONT for the whole run and restored afterwards.
 */
package org.daltalia.plugins.ai.rest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.daltalia.cms.contenttype.ContentTypesHelper;
import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.model.CMSDataContext;
import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.ModifiableContent;
import org.daltalia.cms.search.SearchResults;
import org.daltalia.cms.search.content.ContentSearcherFactory;
import org.daltalia.cms.search.model.SearchModel;
import org.daltalia.cms.search.model.SearchModelHelper;
import org.daltalia.cms.search.query.FullTextQuery;
import org.daltalia.cms.search.query.Query;
import org.daltalia.cms.search.ui.model.SearchModelCriterionViewItem;
import org.daltalia.cms.search.ui.model.SearchUIModel;
import org.daltalia.cms.transformation.URIResolver;
import org.daltalia.cms.transformation.URIResolverExtensionPoint;
import org.daltalia.cms.transformation.xslt.ResolveURIComponent;
import org.daltalia.core.cocoon.JSonReader;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.data.holder.ModelAwareDataHolder;
import org.daltalia.plugins.repository.data.holder.group.Repeater;
import org.daltalia.plugins.repository.data.holder.group.RepeaterEntry;
import org.daltalia.plugins.repository.model.RepeaterDefinition;
import org.daltalia.plugins.repository.model.RepeaterViewItem;
import org.daltalia.runtime.model.ElementDefinition;
import org.daltalia.runtime.model.ViewElement;
import org.daltalia.runtime.model.ViewElementAccessor;
import org.daltalia.runtime.model.ViewItem;
import org.daltalia.runtime.model.ViewItemAccessor;
import org.daltalia.runtime.model.ViewItemContainer;
import org.daltalia.runtime.model.type.DataContext;
import org.daltalia.web.renderingcontext.RenderingContext;
import org.daltalia.web.renderingcontext.RenderingContextHandler;
import org.daltalia.web.repository.content.WebContent;
import org.daltalia.web.repository.page.Page;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.environment.Request;
import org.apache.commons.lang3.StringUtils;

/**
 * Action implementation for fetching solr search results as JSON 
 */
public class GetSolrSearchAction extends AbstractSearchAction
{
    /**
     * Request parameter whose non-blank value becomes the highlighting query; it is not one of the
     * model criteria read by _getValuesFromRequest.
     */
    private static final String __KEYWORD = "keyword";

    /** Daltalia object resolver */
    protected DaltaliaObjectResolver _daltaliaObjectResolver;

    /** The content searcher factory. */
    protected ContentSearcherFactory _contentSearcherFactory;

    /** The content types helper */
    protected ContentTypesHelper _contentTypesHelper;

    /** The rendering context handler */
    protected RenderingContextHandler _renderingContextHandler;

    /** Search model helper */
    protected SearchModelHelper _searchModelHelper;

    /** URI resolver extension point */
    protected URIResolverExtensionPoint _uriResolverEP;

    /**
     * Looks up every collaborator after the parent's own services; a role that cannot be found
     * makes lookup throw ServiceException, so the component fails to set up.
     */
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);

        _daltaliaObjectResolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _contentSearcherFactory = (ContentSearcherFactory) smanager.lookup(ContentSearcherFactory.ROLE);
        _contentTypesHelper = (ContentTypesHelper) smanager.lookup(ContentTypesHelper.ROLE);
        _renderingContextHandler = (RenderingContextHandler) smanager.lookup(RenderingContextHandler.ROLE);
        _searchModelHelper = (SearchModelHelper) smanager.lookup(SearchModelHelper.ROLE);
        _uriResolverEP = (URIResolverExtensionPoint) smanager.lookup(URIResolverExtensionPoint.ROLE);
    }

    @Override
    protected Map doAct(Request request, SearchUIModel searchModel, Map<String, Object> contextualParameters) throws Exception
    {
        // The current context is saved before it is replaced so the finally block can restore it
        // even when the search or formatting throws.
        RenderingContext currentContext = _renderingContextHandler.getRenderingContext();
        try
        {
            // Trick to force script to be in FO
            _renderingContextHandler.setRenderingContext(RenderingContext.FRONT);
            // Set before any result is formatted, so it is already in place when _getContentURL
            // resolves URLs further down.
            request.setAttribute("forceAbsoluteUrl", true);
            Map<String, Object> values = _getValuesFromRequest(request, searchModel, contextualParameters);

            ContentSearcherFactory.SearchModelContentSearcher searcher = _contentSearcherFactory.create(searchModel);

            String keyword = request.getParameter(__KEYWORD);
            if (StringUtils.isNotBlank(keyword))
            {
                // The keyword is analysed in the language resolved for the "simple" criteria, from
                // the same values and contextual parameters used for the search.
                String lang = _searchModelHelper.getCriteriaLanguage(searchModel, "simple", values, contextualParameters);

                Query q = new FullTextQuery(keyword, "full", lang, Query.Operator.SEARCH_STEMMED);
                searcher.withHighlightingQuery(q);
            }

            // The page size is both the block size for each search call and the cap on returned
            // items. For example, with a page size of 10 and 25 hits in total, if 3 hits of the
            // first block are dropped for lacking a URL, 7 items remain and fetched is 10. A
            // second call at offset 10 adds up to 10 more, giving 17, which ends the loop; the
            // list is then cut to 10.
            int returnLimit = searchModel.getPageSize(values);
            List<Map<String, Object>> finalResults = new ArrayList<>();
            long total = 0;
            int fetched = 0;

            // A do-while runs at least one search, and that first search is what sets total.
            do
            {
                searcher.withLimits(fetched, returnLimit);

                SearchResults<Content> searchResults = searcher.searchWithFacets(values, contextualParameters);

                total = searchResults.getTotalCount();

                List<Map<String, Object>> formattedBlock = _formatResults(searchResults, searchModel, contextualParameters);
                finalResults.addAll(formattedBlock);

                // The offset advances by the block size, not by the number of items kept, so hits
                // skipped in _formatResults are not fetched again.
                fetched += returnLimit; // increment by returnLimit for next call
            }
            while (finalResults.size() < returnLimit && fetched < total);

            // The last block can overshoot the page size. Copying the subList gives a list that no
            // longer depends on the larger one.
            if (finalResults.size() > returnLimit)
            {
                finalResults = new ArrayList<>(finalResults.subList(0, returnLimit));
            }

            // The results travel to the JSON reader through this request attribute, which is why
            // the method returns an empty map.
            request.setAttribute(JSonReader.OBJECT_TO_READ, finalResults);
        }
        finally
        {
            _renderingContextHandler.setRenderingContext(currentContext);
        }

        return EMPTY_MAP;
    }

    /**
     * Builds the criterion values from the request parameter named after each criterion view item;
     * blank or absent parameters are left out instead of being stored as empty strings.
     */
    private Map<String, Object> _getValuesFromRequest(Request request, SearchModel searchModel, Map<String, Object> contextualParameters)
    {
        Map<String, Object> values = new HashMap<>();
        for (SearchModelCriterionViewItem viewItem : getCriteria(searchModel, contextualParameters))
        {
            String value = request.getParameter(viewItem.getName());
            if (StringUtils.isNotBlank(value))
            {
                values.put(viewItem.getName(), value);
            }
        }

        return values;
    }

    /**
     * Turns one block of hits into maps in result order. A hit without a URL is skipped only when
     * the model has the "require-valid-url" tag; otherwise it is kept with no "url" key.
     * Highlighting is keyed by content id and then by field, and all non-blank snippets of every
     * field are joined into a single "snippets" list, which is left out when empty.
     */
    private List<Map<String, Object>> _formatResults(SearchResults<Content> searchResults, SearchUIModel searchModel, Map<String, Object> contextualParameters)
    {
        ViewItemContainer resultItems = searchModel.getResultItems(contextualParameters);

        List<Map<String, Object>> formattedResults = new ArrayList<>();

        boolean requireValidUrl = searchModel.hasTag("require-valid-url");

        Map<String, Map<String, List<String>>> highlighting = searchResults.getHighlighting();

        // try-with-resources closes the object iterable once the hits have been read.
        try (DaltaliaObjectIterable<Content> contents = searchResults.getObjects())
        {
            for (Iterator<Content> iterator = contents.iterator(); iterator.hasNext();)
            {
                Content content = iterator.next();
                DataContext dataContext = CMSDataContext.newInstance().withObject(content).withEmptyValues(false);

                String url = _getContentURL(content);
                // Equivalent to an isBlank test: an empty URL from _getContentURL counts as
                // missing.
                if (requireValidUrl && !StringUtils.isNotBlank(url))
                {
                    continue;
                }

                Map<String, Object> item = _content2JSON(resultItems, content, contextualParameters, dataContext);
                if (StringUtils.isNotBlank(url))
                {
                    item.put("url", url);
                }

                if (highlighting != null)
                {
                    Map<String, List<String>> contentHighlighting = highlighting.get(content.getId());
                    if (contentHighlighting != null)
                    {
                        List<String> snippets = contentHighlighting.values().stream().flatMap(Collection::stream).filter(StringUtils::isNotBlank).toList();

                        if (!snippets.isEmpty())
                        {
                            item.put("snippets", snippets);
                        }
                    }
                }

                formattedResults.add(item);
            }
        }

        return formattedResults;
    }

    /**
     * Builds one map per content, in view order, by choosing a branch for each view item: a leaf
     * element is stored under its own name; a flattenable element accessor or repeater has its map
     * merged into this one; any other kind of item throws UnsupportedOperationException. Items
     * whose value is absent on the content are left out. Because merged keys share one map, a
     * later item can overwrite an earlier key of the same name.
     */
    private Map<String, Object> _content2JSON(ViewItemAccessor resultItems, Content content, Map<String, Object> contextualParameters, DataContext dataContext)
    {
        Map<String, Object> json = new LinkedHashMap<>();

        for (ViewItem viewItem : resultItems.getViewItems())
        {
            // Matches a ViewElement that is either not an accessor or an accessor with no child
            // items; an element that has children falls through to the accessor and repeater
            // branches.
            if (viewItem instanceof ViewElement viewElement && (!(viewItem instanceof ViewItemAccessor viewAccesor) || viewAccesor.getViewItems().isEmpty()))
            {
                ElementDefinition definition = viewElement.getDefinition();

                if (content.hasValue(definition.getName()))
                {
                    json.put(viewElement.getName(), this._elementToJson(content, definition, dataContext, contextualParameters));
                }
            }
            else if (viewItem instanceof ViewElementAccessor viewElementAccessor && _canBeFlattened(viewElementAccessor, resultItems))
            {
                if (content.hasValue(viewElementAccessor.getDefinition().getName()))
                {
                    json.putAll(this._accessor2Json(content, viewElementAccessor, contextualParameters, dataContext));
                }
            }
            else if (viewItem instanceof RepeaterViewItem repeaterViewItem && _canBeFlattened(repeaterViewItem, resultItems))
            {
                RepeaterDefinition definition = repeaterViewItem.getDefinition();
                if (content.hasValue(definition.getName()))
                {
                    Repeater repeater = content.getRepeater(definition.getName());
                    // The repeater name is added to a cloned data path, so nested values resolve
                    // under the repeater and the caller's context stays unchanged.
                    DataContext localContext = dataContext.cloneContext().addSegmentToDataPath(definition.getName());
                    // Only the first child of the repeater view is rendered, and it is cast to
                    // ViewElement.
                    ViewElement element = (ViewElement) repeaterViewItem.getViewItems().getFirst();
                    json.putAll(_repeater2Json(repeater, element, contextualParameters, localContext));
                }
            }
            else
            {
                throw new UnsupportedOperationException();
            }
        }

        return json;
    }

    /**
     * Follows a content reference and renders the referenced content with the accessor's own view.
     * For a multiple reference, each referenced content that still exists contributes only its
     * value under the first child's name, and list values are spliced in to keep the result flat:
     * two contents giving ["a","b"] and "c" produce {name: ["a","b","c"]}. A single reference
     * returns the referenced content's whole map for the caller to merge. An empty map is returned
     * when nothing is found.
     */
    private Map<String, Object> _accessor2Json(ModelAwareDataHolder dataHolder, ViewElementAccessor accessor, Map<String, Object> contextualParameters, DataContext dataContext)
    {
        ElementDefinition parentDefinition = accessor.getDefinition();
        DataContext localContext = dataContext.cloneContext().addSegmentToDataPath(parentDefinition.getName());
        if (parentDefinition.isMultiple())
        {
            // The value of a multiple accessor is read as an array of ContentValue; references
            // whose content no longer exists are skipped below.
            ContentValue[] values = (ContentValue[]) dataHolder.getValue(parentDefinition.getName());
            String name = accessor.getViewItems().getFirst().getName();
            List<Object> resutList = new ArrayList<>();
            for (ContentValue value : values)
            {
                Optional<ModifiableContent> contentIfExists = value.getContentIfExists();

                if (contentIfExists.isPresent())
                {
                    Object itemValue = _content2JSON(accessor, contentIfExists.get(), contextualParameters, localContext).get(name);
                    if (itemValue instanceof List<?> listValue)
                    {
                        resutList.addAll(listValue);
                    }
                    else
                    {
                        resutList.add(itemValue);
                    }
                }
            }
            // Do not add the item when no content
            // Avoid json "empty arrays"
            if (!resutList.isEmpty())
            {
                return Map.of(name, resutList);
            }
        }
        else
        {
            Optional<ModifiableContent> value = ((ContentValue) dataHolder.getValue(parentDefinition.getName())).getContentIfExists();
            if (value.isPresent())
            {
                return _content2JSON(accessor, value.get(), contextualParameters, localContext);
            }
        }

        return Map.of();
    }

    /**
     * Renders the element from each repeater entry with the same data context, splicing list
     * values into one flat list under the element's name. For example, entries giving "x",
     * ["y","z"] and "w" produce {name: ["x","y","z","w"]}. An empty map is returned when no entry
     * produces anything.
     */
    private Map<String, List<Object>> _repeater2Json(Repeater repeaterValue, ViewElement element, Map<String, Object> contextualParameters, DataContext dataContext)
    {
        List<Object> itemJson = new ArrayList<>();
        for (RepeaterEntry entry : repeaterValue.getEntries())
        {
            // Repeater entries are ModelAwareDataHolder, so just reuse elementToJson
            Object itemValue = _elementToJson(entry, element.getDefinition(), dataContext, contextualParameters);
            if (itemValue instanceof List<?> listValue)
            {
                itemJson.addAll(listValue);
            }
            else
            {
                itemJson.add(itemValue);
            }
        }
        if (!itemJson.isEmpty())
        {
            return Map.of(element.getName(), itemJson);
        }
        return Map.of();
    }

    /**
     * Web contents take the URL of their first referencing page, or an empty string when no page
     * references them. Other contents of the program item type use the "odf" resolver. Everything
     * else gets an empty string, which the callers treat as having no URL. The WebContent test
     * comes first, so a web content never reaches the resolver branch.
     */
    private String _getContentURL(Content content)
    {
        if (content instanceof WebContent webContent)
        {
            // Which page counts as first depends on the iteration order of the collection
            // returned.
            Optional<Page> firstPage = webContent.getReferencingPages().stream().findFirst();
            if (firstPage.isPresent())
            {
                return ResolveURIComponent.resolve("page", firstPage.get().getId(), false, true);
            }
        }
        else if (_contentTypesHelper.isInstanceOf(content, "org.daltalia.plugins.odf.Content.programItem"))
        {
            URIResolver resolver = _uriResolverEP.getResolverForType("odf");
            return resolver.resolve(content.getId(), false, true, false);
        }

        return "";
    }
}
