/*
 * Answers a title auto-completion request for one site and language, taking the typed text from
 * the "q" request parameter. It forces the request onto the live workspace, runs a rights-checked
 * page search whose filters require the escaped text inside the full_fr field, and caps the hits
 * at __MAX_NUMBER. Each hit becomes a map of title, id, resolved URL and a breadcrumb of ancestor
 * titles. The list is stored as the request attribute that JSonReader serializes. The previously
 * forced workspace is restored in every case.
 */
package org.daltalia.plugins.autocompletion;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.cms.search.solr.SearcherFactory;
import org.daltalia.cms.transformation.xslt.ResolveURIComponent;
import org.daltalia.core.cocoon.JSonReader;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.provider.RequestAttributeWorkspaceSelector;
import org.daltalia.web.repository.page.Page;
import org.daltalia.web.repository.page.PagesContainer;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * Provides auto-completion on the titles of the live pages of a site
 */
public class AutoCompletionOnTitleAction extends ServiceableAction
{

    // The maximum number of search results
    private final static int __MAX_NUMBER = 12;

    /**
     * Set in service, so act only works once the container has called service.
     */
    private SearcherFactory _searcherFactory;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _searcherFactory = (SearcherFactory) smanager.lookup(SearcherFactory.ROLE);
    }
    
    @SuppressWarnings("rawtypes")
    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Request request = ObjectModelHelper.getRequest(objectModel);

        // Both parameters are checked before the workspace is touched, so a rejected call leaves
        // the request unchanged.
        String siteName = parameters.getParameter("siteName", "");
        if (StringUtils.isEmpty(siteName))
        {
            throw new IllegalArgumentException("A site must be specified for auto completion");
        }

        String lang = parameters.getParameter("lang", "");
        if (StringUtils.isEmpty(lang))
        {
            throw new IllegalArgumentException("A language must be specified for auto completion");
        }
        
        // Kept so the finally block can put back whatever workspace was forced before, possibly
        // none.
        String currentWsp = RequestAttributeWorkspaceSelector.getForcedWorkspace(request);

        try
        {
            // Forcing live makes the search and the page objects it returns come from the live
            // workspace.
            RequestAttributeWorkspaceSelector.setForcedWorkspace(request, "live");

            String prefix = request.getParameter("q");
            // Escape the user input so it cannot alter the filter query
            String escapedPrefix = prefix == null ? null : ClientUtils.escapeQueryChars(prefix);

            // The four filter queries must all match; withLimits(0, __MAX_NUMBER) asks for at most
            // the first 12 hits, and setCheckRights drops pages the user may not read.
            SearcherFactory.Searcher searcher = _searcherFactory.create()
                    .addFilterQueryString("_documentType:page")
                    .addFilterQueryString("site:" + siteName)
                    .addFilterQueryString("sitemap:" + lang)
                    .addFilterQueryString("full_fr:*" + escapedPrefix + "*")
                    .withLimits(0, __MAX_NUMBER)
                    .setCheckRights(true);

            DaltaliaObjectIterable<Page> results = searcher.search();

            List<Map<String, String>> jsonResults = new ArrayList<>();

            for (Page page : results)
            {
                // Collect the titles of the ancestor pages, from the root down
                PagesContainer cursor = (PagesContainer) page.getParent();
                List<String> parents = new ArrayList<>();
                // The walk stops at the first ancestor that is not a Page, so that container's
                // title never enters the breadcrumb.
                while (cursor instanceof Page)
                {
                    parents.add(((Page) cursor).getTitle());
                    cursor = (PagesContainer) cursor.getParent();
                }

                // For a page under A then B, the loop collects B, then A; reversing gives "A > B".
                // A page with no Page ancestor gets an empty path.
                parents = Lists.reverse(parents);
                Map<String, String> pageInfo = new HashMap<>();
                pageInfo.put("title", page.getTitle());
                pageInfo.put("id", page.getId());
                pageInfo.put("url", ResolveURIComponent.resolve("page", page.getId()));
                pageInfo.put("path", String.join(" > ", parents));

                jsonResults.add(pageInfo);
            }

            request.setAttribute(JSonReader.OBJECT_TO_READ, jsonResults);
        }
        catch (Exception e)
        {
            // Every failure in the search or the result building is logged and rethrown as a
            // ProcessingException.
            getLogger().error("Error getting auto-complete list.", e);
            throw new ProcessingException("Error getting auto-complete list.", e);
        }
        finally
        {
            // Runs on success and failure alike, so later pipeline steps see the original
            // workspace.
            RequestAttributeWorkspaceSelector.setForcedWorkspace(request, currentWsp);
        }
        
        // A non-null map tells the sitemap the action succeeded, without adding any sitemap
        // variables.
        return EMPTY_MAP;
    }

}
