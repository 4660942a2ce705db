/*
 * Finds the repository content that holds a given user's personal page and returns its id and
 * title to the sitemap. service fetches the object resolver and the person content type retriever
 * from the service manager, and act relies on both, so service must run first. act joins four
 * equality tests into one AND expression: content type, the "login" field, the "site" field and
 * the content language. It turns that expression into an XPath query and returns the first match
 * as a two-entry map, or throws when nothing matches.
 */
package org.daltalia.plugins.mypage.person;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.ContentLanguageExpression;
import org.daltalia.cms.repository.ContentQueryHelper;
import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.plugins.mypage.contenttype.PersonContentTypeRetriever;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.repository.query.expression.Expression.Operator;
import org.daltalia.plugins.repository.query.expression.StringExpression;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

/**
 * This action output the {@link Content} ID and title of the personal page of a specified user.</br>
 * It needs a parameter <code>login</code> to identify the user. It is also possible to specify a custom site name and language,
 * but the modification is not stored into a request parameter nor a request attribute, neither an object model variable.
 */
public class GetContentNameFromLogin extends ServiceableAction
{
    /** The Daltalia object resolver */
    private DaltaliaObjectResolver _resolver;

    /** The Person content type retriever */
    protected PersonContentTypeRetriever _personContentTypeRetriever;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _personContentTypeRetriever = (PersonContentTypeRetriever) smanager.lookup(PersonContentTypeRetriever.ROLE);
    }

    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source,
        Parameters parameters) throws Exception
    {
        Request request = ObjectModelHelper.getRequest(objectModel);

        String contentTypeId = _personContentTypeRetriever.getPersonContentTypeId();
        // With no default given, Avalon's getParameter throws a ParameterException when "login" is
        // missing, before any query runs.
        String login = parameters.getParameter("login");
        // The site and language fall back to the request attributes "site" and "sitemapLanguage"
        // when no sitemap parameter is given; if the attribute is also absent, the value is null.
        String siteName = parameters.getParameter("siteName", (String) request.getAttribute("site"));
        String language = parameters.getParameter("language", (String) request.getAttribute("sitemapLanguage"));

        Expression cTypeExpr = new ContentTypeExpression(Operator.EQ, contentTypeId);
        StringExpression loginExpr = new StringExpression("login", Operator.EQ, login);
        Expression siteExpr = new StringExpression("site", Operator.EQ, siteName);
        Expression langExpr = new ContentLanguageExpression(Operator.EQ, language);

        Expression expr = new AndExpression(cTypeExpr, loginExpr, siteExpr, langExpr);
        String query = ContentQueryHelper.getContentXPathQuery(expr);
        DaltaliaObjectIterable<Content> contents = _resolver.query(query);
        
        // Only the first match is read, so if several contents share the same login, site and
        // language, the result depends on the order the query returns them in.
        if (contents.hasNext())
        {
            Content content = contents.iterator().next();
            // The keys "contentId" and "contentTitle" become sitemap variables for the statements
            // nested under this action.
            Map<String, String> result = new HashMap<>();
            result.put("contentId", content.getId());
            result.put("contentTitle", content.getTitle());
            return result;
        }
        // An empty result raises an error instead of returning null, so the request fails rather
        // than quietly skipping the action's nested block.
        throw new ProcessingException("There is no personal content for the user login '" + login + "'");
    }
}
