/*
 * Streams an XML list of contents for a term-selection dialog as a Cocoon generator. When the
 * posted parameters carry "id", each listed id is resolved and written out in order. Otherwise an
 * XPath query is built from the optional content type, sub-content exclusion, title words and
 * microthesaurus scope, and the results are paged with "start" and "limit". Both paths write a
 * "contents" root holding one "content" element per item and a closing "total" element. service
 * must run before generate, because generate relies on the helpers it looks up.
 */
package org.daltalia.plugins.thesaurus.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.daltalia.cms.content.SAXContentHelper;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.cms.contenttype.ContentTypesHelper;
import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.SubContentExpression;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.query.SortCriteria;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.repository.query.expression.NotExpression;
import org.daltalia.plugins.repository.query.expression.StringExpression;
import org.daltalia.plugins.thesaurus.MicroThesaurus;
import org.daltalia.plugins.thesaurus.ThesaurusDAO;
import org.daltalia.runtime.plugins.core.dispatcher.ServerCommHelper;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * returns the terms for the select term dialog
 */
public class SelectTermSearchGenerator extends ServiceableGenerator
{
    /**
     * Bound to the "i18n" prefix for the whole output document, from startDocument to endDocument.
     */
    private static final String __I18N_NAMESPACE_URI = "http://apache.org/cocoon/i18n/2.1";
    private ContentTypeExtensionPoint _contentTypeEP;
    private ContentTypesHelper _contentTypesHelper;
    private ServerCommHelper _serverCommHelper;
    private SAXContentHelper _saxer;

    private DaltaliaObjectResolver _objectResolver;
    /**
     * The thesaurusDAO.
     */
    protected ThesaurusDAO _thesaurusDAO; 
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        // The superclass call keeps the service manager; the lookups below then fill every helper
        // field generate and its callees use.
        super.service(smanager);

        _contentTypeEP = (ContentTypeExtensionPoint) smanager.lookup(ContentTypeExtensionPoint.ROLE);
        _contentTypesHelper = (ContentTypesHelper) smanager.lookup(ContentTypesHelper.ROLE);
        _serverCommHelper = (ServerCommHelper) smanager.lookup(ServerCommHelper.ROLE);
        _saxer = (SAXContentHelper) smanager.lookup(SAXContentHelper.ROLE);

        _thesaurusDAO = (ThesaurusDAO) smanager.lookup(ThesaurusDAO.ROLE);

        _objectResolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
    }

    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Map<String, Object> jsParameters = _serverCommHelper.getJsParameters();

        // Explicit ids take precedence: when "id" is present, paging and every search filter are
        // ignored.
        if (jsParameters.get("id") != null)
        {
            try
            {
                contentHandler.startDocument();
                contentHandler.startPrefixMapping("i18n", __I18N_NAMESPACE_URI);
                XMLUtils.startElement(contentHandler, "contents");
                
                // The value must be a list of id strings; it is cast without a check, and its
                // order and any duplicates carry through to the output.
                List<String> contentIds = (List<String>) jsParameters.get("id");
                for (String contentId : contentIds)
                {
                    Content content = (Content) _objectResolver.resolveById(contentId);
                    saxContent(content);
                }
                
                // Here total is the number of ids requested, so duplicates count once each.
                XMLUtils.createElement(contentHandler, "total", String.valueOf(contentIds.size()));
                XMLUtils.endElement(contentHandler, "contents");
                contentHandler.endPrefixMapping("i18n");
                contentHandler.endDocument();
            }
            catch (Exception e)
            {
                getLogger().error("Cannot search for terms : " + e.getMessage(), e);
                throw new ProcessingException("Cannot search for terms : " + e.getMessage(), e);
            }
        }
        else
        {
            // Both values must unbox from Integer. A missing "limit" becomes Integer.MAX_VALUE,
            // which in practice returns every remaining result.
            int begin = jsParameters.containsKey("start") ? (int) jsParameters.get("start") : 0;
            int offset = jsParameters.containsKey("limit") ? (int) jsParameters.get("limit") : Integer.MAX_VALUE;

            // Must be a Boolean when present; when absent, sub-contents stay in the results.
            boolean excludeSubContents = jsParameters.containsKey("excludeSubContents") ? (boolean) jsParameters.get("excludeSubContents") : false;

            try
            {
                String xPathQuery = getXPathQuery(jsParameters, excludeSubContents);

                contentHandler.startDocument();
                contentHandler.startPrefixMapping("i18n", __I18N_NAMESPACE_URI);

                XMLUtils.startElement(contentHandler, "contents");

                DaltaliaObjectIterable<Content> it = _objectResolver.query(xPathQuery);
                // Skipping before the loop means that with start 20 and limit 10, the loop writes
                // results 21 to 30.
                it.skip(begin);

                for (int index = 0; it.hasNext() && index < offset; index ++)
                {
                    Content content = it.next();
                    saxContent(content);
                }
                // total takes the size of the whole query result rather than the page length, so
                // the dialog can work out how many pages there are.
                it.close();

                XMLUtils.createElement(contentHandler, "total", String.valueOf(it.getSize()));
                XMLUtils.endElement(contentHandler, "contents");
                contentHandler.endPrefixMapping("i18n");
                contentHandler.endDocument();
            }
            catch (Exception e)
            {
                getLogger().error("Cannot search for terms : " + e.getMessage(), e);
                throw new ProcessingException("Cannot search for terms : " + e.getMessage(), e);
            }
        }
    }

    /**
     * Sax the content
     * @param content to sax
     * @throws SAXException if an error occurs while saxing
     */
    protected void saxContent(Content content) throws SAXException
    {
        // Each content becomes one element whose attributes hold its icons, identity, first type,
        // title and language.
        AttributesImpl attrs = new AttributesImpl();
        attrs.addCDATAAttribute("smallIcon", _contentTypesHelper.getSmallIcon(content));
        attrs.addCDATAAttribute("mediumIcon", _contentTypesHelper.getMediumIcon(content));
        attrs.addCDATAAttribute("largeIcon", _contentTypesHelper.getLargeIcon(content));
        attrs.addCDATAAttribute("id", content.getId());
        attrs.addCDATAAttribute("name", content.getName());
        // Only the first declared type is written, even when the content has several.
        attrs.addCDATAAttribute("type", content.getTypes()[0]);
        attrs.addCDATAAttribute("title", content.getTitle());
        attrs.addCDATAAttribute("language", content.getLanguage());
        XMLUtils.startElement(contentHandler, "content", attrs);
        // Creator, contributor and last-modified data come before the metadata element, inside the
        // same content element.
        _saxer.saxCreator(contentHandler, content);
        _saxer.saxContributor(contentHandler, content);
        _saxer.saxLastModified(contentHandler, content);

        XMLUtils.startElement(contentHandler, "metadata");
        XMLUtils.createElement(contentHandler, "title", content.getTitle());
        XMLUtils.endElement(contentHandler, "metadata");

        XMLUtils.endElement(contentHandler, "content");
    }

    /**
     * Build the xpathQuery to search into the repository 
     * @param jsParameters the posted parameters
     * @param excludeSubContents if sub contents must be excluded
     * @return the built xpath query
     */
    protected String getXPathQuery(Map<String, Object> jsParameters, boolean excludeSubContents)
    {
        // Collects the optional filters, which are later joined with a single AND; each filter is
        // added only when its parameter is given.
        List<Expression> expressions = new ArrayList<>();

        String contentType = (String) jsParameters.get("contentType");
        if (StringUtils.isNotEmpty(contentType))
        {
            expressions.add(_contentTypeEP.createHierarchicalCTExpression(contentType));
        }

        if (excludeSubContents)
        {
            expressions.add(new NotExpression(new SubContentExpression()));
        }

        String title = (String) jsParameters.get("title");
        if (StringUtils.isNotEmpty(title))
        {
            // The title is split on whitespace, and each word becomes its own wildcard match; all
            // of them must match. For example, "green apple" gives two WD expressions on "title"
            // joined by AND.
            String[] wildcardValues = title.split("\\s");
            List<Expression> wdExpressions = new ArrayList<>();
            for (String wildcardValue : wildcardValues)
            {
                wdExpressions.add(new StringExpression("title", StringExpression.Operator.WD, wildcardValue, false, true));
            }
            // wildcardValues always has at least one element here, so this AND expression is never
            // null.
            expressions.add(getAndExpression(wdExpressions));
        }

        SortCriteria sortCriteria = new SortCriteria();
        // Results are always ordered by title, whatever filters apply.
        sortCriteria.addCriterion("title", true, true);

        Expression andExpression = getAndExpression(expressions);
        // When there are no filters, or the built predicate is blank, predicats stays null so no
        // empty brackets are appended.
        String predicats = andExpression != null ? StringUtils.trimToNull(andExpression.build()) : null;

        String xpathQuery = "";
        MicroThesaurus microthesaurus = getMicrothesaurus(jsParameters);
        // A microthesaurus scopes the search to descendants of its path. With none, the query
        // starts at "//" and searches every content.
        if (microthesaurus != null)
        {
            xpathQuery += "/" + microthesaurus.getPath();
        }
        // For example, with a microthesaurus path "a/b" and one predicate P, the query is
        // "/a/b//element(*, daltalia:content)[P]" followed by a space and the sort clause.
        xpathQuery += "//element(*, daltalia:content)" + (predicats != null ? "[" + predicats + "]" : "") + " " + sortCriteria.build();
        return xpathQuery;
    }

    /**
     * Get the microthesaurus from its id, or the one containing the given term
     * @param jsParameters the posted parameters
     * @return the microthesaurus, or null if neither a microthesaurus nor a term is given.
     */
    protected MicroThesaurus getMicrothesaurus(Map<String, Object> jsParameters)
    {
        // A microthesaurus id wins over a term id; termId is only read when this id is empty.
        String microthesaurusId = (String) jsParameters.get("microthesaurusId");
        if (StringUtils.isNotEmpty(microthesaurusId))
        {
            return (MicroThesaurus) _objectResolver.resolveById(microthesaurusId);
        }

        String termId = (String) jsParameters.get("termId");
        if (StringUtils.isNotEmpty(termId))
        {
            // The term is resolved first, and the DAO then walks from it to the microthesaurus
            // that contains it.
            Content term = (Content) _objectResolver.resolveById(termId);
            return _thesaurusDAO.getParentMicrothesaurus(term);
        }

        // Returning null here leaves the query unscoped, so it covers the whole repository.
        return null;
    }

    /**
     * Create an AND expression
     * @param expressions the expressions
     * @return the built expression, or null if there is no expression
     */
    protected Expression getAndExpression(Collection<Expression> expressions)
    {
        AndExpression expression = null;
        // An empty collection yields null instead of an empty AndExpression; getXPathQuery checks
        // for null before building predicates.
        if (!expressions.isEmpty())
        {
            Expression[] exprArr = expressions.toArray(new Expression[expressions.size()]);
            expression = new AndExpression(exprArr);
        }
        return expression;
    }
}
