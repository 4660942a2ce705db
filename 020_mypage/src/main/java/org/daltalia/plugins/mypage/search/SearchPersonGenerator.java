/*
 * Runs a person directory search and streams the outcome as XML: a `search` root holding the
 * echoed form parameters, the submitted values and one `person` element per hit. `generate` takes
 * the site and language from the request's `Page`, or from sitemap parameters if there is none. It
 * then resolves the configured search and display ids against the person content type and builds
 * the value map from either a first letter or the request fields. Finally it calls the content
 * type's `search` and emits the sections in a fixed order. The `_contentType` field is set at the
 * start of each `generate` call and read by every helper, so the helpers only work after that
 * assignment. For each result login, `_saxPersonContent` queries the repository for the matching
 * person content and inlines its rendered XML.
 */
package org.daltalia.plugins.mypage.search;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.daltalia.cms.contenttype.MetadataDefinition;
import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.ContentLanguageExpression;
import org.daltalia.cms.repository.ContentQueryHelper;
import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.plugins.mypage.contenttype.LdapPersonContentType;
import org.daltalia.plugins.mypage.contenttype.PersonContentTypeRetriever;
import org.daltalia.plugins.mypage.directory.LdapPersonManager;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.repository.query.expression.StringExpression;
import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.runtime.util.IgnoreRootHandler;
import org.daltalia.web.repository.page.Page;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.components.source.impl.SitemapSource;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.excalibur.source.SourceResolver;
import org.xml.sax.SAXException;

/**
 * Generates the search LDAP XML.
 */
public class SearchPersonGenerator extends ServiceableGenerator
{
    
    /**
     * Number of results requested when the `page-length` sitemap parameter is absent.
     */
    private static final int _DEFAULT_PAGE_LENGTH = 20;
    
    /** The person content type retriever */
    protected PersonContentTypeRetriever _personContentTypeRetriever;
    /** The person content type */
    protected LdapPersonContentType _contentType;
    
    /** The source resolver */
    protected SourceResolver _sourceResolver;
    /** The content resolver */
    protected DaltaliaObjectResolver _resolver;

    @Override
    public void service(ServiceManager smanager) throws ServiceException 
    {
        // The parent's service step runs first. The content resolver, source resolver and
        // retriever looked up here are all used later by `generate` and `_saxPersonContent`.
        super.service(smanager);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _sourceResolver = (SourceResolver) smanager.lookup(SourceResolver.ROLE);
        _personContentTypeRetriever = (PersonContentTypeRetriever) smanager.lookup(PersonContentTypeRetriever.ROLE);
    }
    
    public void generate() throws IOException, SAXException, ProcessingException 
    {
        try
        {
            Request request = ObjectModelHelper.getRequest(this.objectModel);
            
            // person content type to use
            this._contentType = this._personContentTypeRetriever.getPersonContentType();
            
            // get the site
            String currentSiteName = null;
            String lang = null;
            // The page is stored as a request attribute keyed by the `Page` class name. With a
            // page, the sitemap name serves as the language. Without one, both site and language
            // come from sitemap parameters and stay null if those parameters are missing.
            Page page = (Page) request.getAttribute(Page.class.getName());
            if (page != null) 
            {
                // retrieve parameters from current page
                currentSiteName = page.getSiteName();
                lang = page.getSitemapName();
            }
            else 
            {
                // retrieve parameters from the sitemap parameters
                currentSiteName = this.parameters.getParameter("siteName", null);
                lang = this.parameters.getParameter("lang", null);
            }
            
            // the header
            String header = this.parameters.getParameter("header", "");
            // get the search attrs
            String searchAttributes = this.parameters.getParameter("search-attributes", "");
            // get the page length
            int pageLength = this.parameters.getParameterAsInteger("page-length", SearchPersonGenerator._DEFAULT_PAGE_LENGTH);
            // contents only
            boolean contentsOnly = this.parameters.getParameterAsBoolean("contents-only", false);
            // alpha search
            boolean alphaSearch = this.parameters.getParameterAsBoolean("alpha-search", false);
            // on same page
            boolean onSamePage = this.parameters.getParameterAsBoolean("on-same-page", true);
            // get the display attrs
            String displayAttributes = this.parameters.getParameter("display-attributes", "");
            
            // is the search executed ?
            boolean searchExecuted = this.parameters.getParameterAsBoolean("execute-search", false);
            // the first letter search
            String firstLetter = this.parameters.getParameter("first-letter", "");
            
            // set a sorted map with the search attributes
            Set<LdapPersonContentType.DirectoryAttribute> searchAtts = this._getSearchAttributes(searchAttributes);
            // set a sorted map with the display attributes
            Set<LdapPersonContentType.DirectoryAttribute> displayAtts = this._getDisplayAttributes(displayAttributes);
            // The same comma list feeds both display sets, so one parameter mixes LDAP attribute
            // ids and metadata names. An id that is both ends up in both sets.
            Set<MetadataDefinition> displayMetas = this._getDisplayMetadatas(displayAttributes);
            
            // Only ids are passed to the search. The `LinkedHashSet` keeps the order in which the
            // content type's attribute map was walked.
            Set<String> displayAttrIds = new LinkedHashSet<String>();
            for (LdapPersonContentType.DirectoryAttribute attribute : displayAtts) 
            {
                displayAttrIds.add(attribute.getId());
            }
            
            // get the form parameters values
            Map<String, String> values = this._getParametersValues(request, searchAtts, firstLetter);
            
            // execute the search
            LdapPersonManager.SearchResults results = this._contentType.search(values, displayAttrIds, pageLength, currentSiteName, lang, contentsOnly);
            
            // sax the data
            this.contentHandler.startDocument();
            
            AttributesImpl atts = new AttributesImpl();
            // With a page, lang "en" and path "people/find" give "en/people/find.html". Without
            // one, site "main" and lang "en" give "en/_plugins/main/en/service/search.html".
            atts.addCDATAAttribute("url", page != null ? lang + "/" + page.getPathInSitemap() + ".html" : lang + "/_plugins/" + currentSiteName + "/" + lang + "/service/search.html");
            atts.addCDATAAttribute("has-more", String.valueOf(results.hasMore()));
            // This is true when `execute-search` is set or any first letter is given. A letter of
            // only spaces therefore counts as executed, yet it gets no `first-letter` attribute
            // and, in `_getParametersValues`, falls back to the request fields.
            atts.addCDATAAttribute("executed", String.valueOf(searchExecuted || (firstLetter.length() > 0)));
            if (StringUtils.isNotBlank(firstLetter)) 
            {
                atts.addCDATAAttribute("first-letter", firstLetter);
            }
            
            // Children follow a fixed order: parameters, then values, then persons. Persons are
            // omitted when nothing was found.
            XMLUtils.startElement(this.contentHandler, "search", atts);
            
            this._saxParameters(header, searchAtts, pageLength, alphaSearch, onSamePage, displayAtts, displayMetas);
            this._saxSearchValues(values);
            this._saxResults(results, currentSiteName, lang);
            
            XMLUtils.endElement(this.contentHandler, "search");
            this.contentHandler.endDocument();
        }
        catch (NamingException e) 
        {
            // Directory and I/O failures are logged and rethrown as `ProcessingException` with the
            // same message. `SAXException` propagates unchanged.
            this.getLogger().error("Error searching the LDAP server", e);
            throw new ProcessingException("Error searching the LDAP server", e);
        } catch (IOException e) {
            this.getLogger().error("Error searching the LDAP server", e);
            throw new ProcessingException("Error searching the LDAP server", e);
        }
    }
    
    /**
     * Get the values of the form
     * @param request the request 
     * @param searchAtts the search attributes
     * @param firstLetter the first letter parameter
     * @return a map of values identified by their attribute id
     */
    protected Map<String, String> _getParametersValues(Request request, Set<LdapPersonContentType.DirectoryAttribute> searchAtts, String firstLetter) 
    {
        // A `HashMap`, so the order of the `value` elements written later is not defined.
        Map<String, String> values = new HashMap<String, String>();
        
        // A non-blank first letter replaces the form: only the alpha search attribute gets an
        // entry. For example, "B" becomes "B*", and every request field is ignored.
        if (StringUtils.isNotBlank(firstLetter)) 
        {
            // alpha search via url, the attribute should be marked as "alpha-search"
            String attrId = this._contentType.getAlphaSearchAttribute().getId();
            String value = (String) (firstLetter + "*");
            values.put(attrId, value);
        }
        else 
        {
         // get all the parameters from the request
            for (LdapPersonContentType.DirectoryAttribute attr : searchAtts) 
            {
                // An absent request parameter yields null, which is still stored under the
                // attribute id.
                String value = request.getParameter(attr.getId());
                // makes it a "contains" search is no enumerator is present (ex. for the search on the name)
                if (!attr.isEnumerated() && StringUtils.isNotBlank(value)) 
                {
                    // Free-text fields become contains searches, so "smith" turns into "*smith*".
                    // Enumerated fields keep the exact selected value.
                    value = "*" + value + "*";
                }
                values.put(attr.getId(), value);
            }
        }
        
        return values;
    }
    
    /**
     * Get a list of the ldap attributes used for the search
     * @param searchAttributes the search attributes
     * @return the attributes definitions
     */
    protected Set<LdapPersonContentType.DirectoryAttribute> _getSearchAttributes(String searchAttributes) 
    {
        Set<LdapPersonContentType.DirectoryAttribute> attributeSet = new LinkedHashSet<LdapPersonContentType.DirectoryAttribute>();
        
        Map<String, LdapPersonContentType.DirectoryAttribute> ldapAttributes = this._contentType.getLdapAttributes();
        // The split does no trimming, so "name, mail" matches "name" but not " mail". The
        // resulting order follows the content type's attribute map, not the order in the
        // parameter.
        List<String> searchAttributeList = Arrays.asList(searchAttributes.split(","));
        
        for (LdapPersonContentType.DirectoryAttribute attribute : ldapAttributes.values()) 
        {
            if (searchAttributeList.contains(attribute.getId())) 
            {
                attributeSet.add(attribute);
            }
        }
        
        return attributeSet;
    }

    /**
     * Get a list of the ldap attributes to display on the result list 
     * @param displayAttributes the display attribute ids
     * @return the attribute definitions
     */
    protected Set<LdapPersonContentType.DirectoryAttribute> _getDisplayAttributes(String displayAttributes) 
    {
        Set<LdapPersonContentType.DirectoryAttribute> attributeSet = new LinkedHashSet<LdapPersonContentType.DirectoryAttribute>();
        
        Map<String, LdapPersonContentType.DirectoryAttribute> ldapAttributes = this._contentType.getLdapAttributes();
        // Same matching as for search attributes: exact ids, untrimmed, ordered by the content
        // type's map.
        List<String> displayAttributeList = Arrays.asList(displayAttributes.split(","));
        
        for (LdapPersonContentType.DirectoryAttribute attribute : ldapAttributes.values()) 
        {
            if (displayAttributeList.contains(attribute.getId())) 
            {
                attributeSet.add(attribute);
            }
        }
        
        return attributeSet;
    }
    
    /**
     * Get a list of the metadata to display on the result list 
     * @param displayAttributes the display metadata ids
     * @return the metadata definitions
     */
    protected Set<MetadataDefinition> _getDisplayMetadatas(String displayAttributes) 
    {
        Set<MetadataDefinition> metaSet = new LinkedHashSet<MetadataDefinition>();
        
        // Walks the content type's metadata names and keeps those listed, looking up each kept
        // name's definition. The order follows the content type, not the parameter.
        Set<String> metaNames = this._contentType.getMetadataNames();
        List<String> displayAttributeList = Arrays.asList(displayAttributes.split(","));
        
        for (String metaName : metaNames) 
        {
            if (displayAttributeList.contains(metaName)) 
            {
                metaSet.add(this._contentType.getMetadataDefinition(metaName));
            }
        }
        
        return metaSet;
    }

    
    /**
     * Sax the parameters
     * @param header the header
     * @param searchAtts the list of search attributes
     * @param pageLength the page length
     * @param alphaSearch <code>true</code> if the alpha search is active
     * @param onSamePage <code>true</code> if the search results are loaded on the search form page
     * @param displayAtts the display attributes
     * @param displayMetas the display metadata
     * @throws SAXException on sax exception
     * @throws ProcessingException on processing exception
     */
    protected void _saxParameters(String header, Collection<LdapPersonContentType.DirectoryAttribute> searchAtts, int pageLength, boolean alphaSearch, boolean onSamePage,
            Collection<LdapPersonContentType.DirectoryAttribute> displayAtts, Collection<MetadataDefinition> displayMetas) throws SAXException, ProcessingException 
    {
        // The `parameters` section echoes the configuration so the view can rebuild the form:
        // scalar settings, the search and display field definitions, then the order attributes.
        XMLUtils.startElement(this.contentHandler, "parameters");
        XMLUtils.createElement(this.contentHandler, "header", header);
        XMLUtils.createElement(this.contentHandler, "page-length", String.valueOf(pageLength));
        XMLUtils.createElement(this.contentHandler, "alpha-search", String.valueOf(alphaSearch));
        XMLUtils.createElement(this.contentHandler, "on-same-page", String.valueOf(onSamePage));
        
        XMLUtils.startElement(this.contentHandler, "search-attributes");
        this._saxSearchAttributes(searchAtts);
        XMLUtils.endElement(this.contentHandler, "search-attributes");
        
        XMLUtils.startElement(this.contentHandler, "display-attributes");
        this._saxDisplayAttributes(displayAtts);
        // Metadata definitions go inside `display-attributes` right after the LDAP attributes, as
        // `metadata` elements rather than `attribute` elements.
        this._saxDisplayMetadatas(displayMetas);
        XMLUtils.endElement(this.contentHandler, "display-attributes");
        
        XMLUtils.startElement(this.contentHandler, "order-attributes");
        
        // The order attributes come from the content type itself, not from any sitemap parameter.
        // As elsewhere, `name` repeats the id.
        for (LdapPersonContentType.DirectoryAttribute attribute : this._contentType.getOrderAttributes()) 
        {
            AttributesImpl atts = new AttributesImpl();
            atts.addCDATAAttribute("id", attribute.getId());
            atts.addCDATAAttribute("name", attribute.getId());
            atts.addCDATAAttribute("ldap-name", attribute.getLdapName());
            XMLUtils.startElement(this.contentHandler, "attribute", atts);
            attribute.getLabel().toSAX(this.contentHandler, "label");
            XMLUtils.endElement(this.contentHandler, "attribute");
        }
        
        XMLUtils.endElement(this.contentHandler, "order-attributes");
        
        XMLUtils.endElement(this.contentHandler, "parameters");
    }
    
    /**
     * Sax the attributes used for the search
     * @param searchAtts the attributes definitions
     * @throws SAXException on error
     * @throws ProcessingException on error
     */
    protected void _saxSearchAttributes(Collection<LdapPersonContentType.DirectoryAttribute> searchAtts) throws SAXException, ProcessingException 
    {
        // Read once so that each search attribute can be compared by id against the configured
        // alpha search attribute.
        LdapPersonContentType.DirectoryAttribute alphaAttribute = this._contentType.getAlphaSearchAttribute();
        
        for (LdapPersonContentType.DirectoryAttribute attribute : searchAtts) 
        {
            AttributesImpl atts = new AttributesImpl();
            atts.addCDATAAttribute("id", attribute.getId());
            atts.addCDATAAttribute("name", attribute.getId());
            atts.addCDATAAttribute("ldap-name", attribute.getLdapName());
            
            if (attribute.getId().equals(alphaAttribute.getId())) 
            {
                atts.addCDATAAttribute("alpha-search", "true");
            }
            
            XMLUtils.startElement(this.contentHandler, "attribute", atts);
            attribute.getLabel().toSAX(this.contentHandler, "label");
            
            if (attribute.getEnumerator() != null) 
            {
                // Any failure while reading enumerator entries is only logged. Entries already
                // written stay, and the `attribute` element is still closed below, so the document
                // remains balanced.
                try 
                {
                    Map<Object, I18nizableText> entries = attribute.getEnumerator().getEntries();
                    
                    for (Object key : entries.keySet()) 
                    {
                        I18nizableText text = entries.get(key);
                        AttributesImpl attrs = new AttributesImpl();
                        // The entry key's `toString` becomes the option id, and its translated
                        // text is nested as a `value` element inside the `value` element.
                        attrs.addCDATAAttribute("id", key.toString());
                        XMLUtils.startElement(this.contentHandler, "value", attrs);
                        text.toSAX(this.contentHandler, "value");
                        XMLUtils.endElement(this.contentHandler, "value");
                    }
                }
                catch (Exception e)
                {
                    this.getLogger().error("Error getting the enumerator values for attribute " + attribute.getId());
                }
            }
            
            XMLUtils.endElement(this.contentHandler, "attribute");
        }
    }

    /**
     * Sax the attributes used to display the results
     * @param displayAtts the attributes definitions
     * @throws SAXException on error
     */
    protected void _saxDisplayAttributes(Collection<LdapPersonContentType.DirectoryAttribute> displayAtts) throws SAXException 
    {
        for (LdapPersonContentType.DirectoryAttribute attribute : displayAtts) 
        {
            AttributesImpl atts = new AttributesImpl();
            atts.addCDATAAttribute("id", attribute.getId());
            atts.addCDATAAttribute("name", attribute.getId());
            atts.addCDATAAttribute("ldap-name", attribute.getLdapName());
            XMLUtils.startElement(this.contentHandler, "attribute", atts);
            attribute.getLabel().toSAX(this.contentHandler, "label");
            XMLUtils.endElement(this.contentHandler, "attribute");
        }
    }
    
    /**
     * Sax the metadatas used to display the results
     * @param displayMetas the metadatas definitions
     * @throws SAXException on error
     */
    protected void _saxDisplayMetadatas(Collection<MetadataDefinition> displayMetas) throws SAXException 
    {
        for (MetadataDefinition meta : displayMetas) 
        {
            AttributesImpl atts = new AttributesImpl();
            atts.addCDATAAttribute("id", meta.getId());
            atts.addCDATAAttribute("name", meta.getName());
            XMLUtils.startElement(this.contentHandler, "metadata", atts);
            meta.getLabel().toSAX(contentHandler, "label");
            XMLUtils.endElement(this.contentHandler, "metadata");
        }
    }
    
    /**
     * Sax the set values of the form
     * @param values the set values
     * @throws SAXException on error
     * @throws ProcessingException on error
     */
    protected void _saxSearchValues(Map<String, String> values) throws SAXException, ProcessingException 
    {
        XMLUtils.startElement(this.contentHandler, "values");
        for (Map.Entry<String, String> value : values.entrySet()) 
        {
            AttributesImpl atts = new AttributesImpl();
            atts.addCDATAAttribute("attribute", value.getKey());
            // Leading and trailing asterisks are stripped so the form shows what the user typed.
            // For example, "*smith*" becomes "smith" and "B*" becomes "B".
            atts.addCDATAAttribute("value", StringUtils.strip(value.getValue(), "*"));
            XMLUtils.createElement(this.contentHandler, "value", atts);
        }
        XMLUtils.endElement(this.contentHandler, "values");
    }
    
    /**
     * Sax the results
     * @param results the results
     * @param siteName the site name
     * @param language the language
     * @throws SAXException on error
     * @throws ProcessingException on error
     */
    protected void _saxResults(LdapPersonManager.SearchResults results, String siteName, String language) throws SAXException, ProcessingException 
    {
        // No `persons` element is written at all when the search found nothing.
        if (!results.isEmpty()) 
        {
            XMLUtils.startElement(this.contentHandler, "persons");
            
            // Each result maps a login to its attributes, and each attribute name maps to a list
            // of values, so a multi-valued attribute yields several `value` elements.
            for (Map.Entry<String, Map<String, List<String>>> result : results.entrySet())
            {
                String login = result.getKey();
                
                AttributesImpl atts = new AttributesImpl();
                atts.addCDATAAttribute("login", login);
                XMLUtils.startElement(this.contentHandler, "person", atts);
                
                // Sax the content
                _saxPersonContent(login, siteName, language);
                
                // The person content, if any, is emitted before the directory attributes inside
                // the same `person` element.
                XMLUtils.startElement(this.contentHandler, "attributes");
                
                for (Map.Entry<String, List<String>> attribute : result.getValue().entrySet())
                {
                    // Reusing the attributes object is possible because SAX attributes only need
                    // to stay valid during the `startElement` call that received them.
                    atts.clear();
                    atts.addCDATAAttribute("name", attribute.getKey());
                    XMLUtils.startElement(this.contentHandler, "attribute", atts);
                    for (String value : attribute.getValue())
                    {
                        XMLUtils.createElement(this.contentHandler, "value", value);
                    }
                    XMLUtils.endElement(this.contentHandler, "attribute");
                }
                
                XMLUtils.endElement(this.contentHandler, "attributes");
                
                XMLUtils.endElement(this.contentHandler, "person");
            }
            
            XMLUtils.endElement(this.contentHandler, "persons");
        }
    }
    
    /**
     * Sax person content
     * @param login login
     * @param siteName The site name
     * @param language The language
     * @throws SAXException on error
     * @throws ProcessingException on error
     */
    protected void _saxPersonContent(String login, String siteName, String language) throws SAXException, ProcessingException
    {
        // Both start as null so that the `finally` block only closes the iterable if the query
        // actually returned one.
        DaltaliaObjectIterable<Content> contents = null;
        SitemapSource contentSource = null;
        try
        {
            ContentTypeExpression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, _personContentTypeRetriever.getPersonContentTypeId());
            StringExpression expr = new StringExpression("login", Expression.Operator.EQ, login);
            Expression siteExpr = new StringExpression("site", Expression.Operator.EQ, siteName);
            ContentLanguageExpression langExpr = new ContentLanguageExpression(Expression.Operator.EQ, language);
            // Combines four equality tests: the person content type, this login, the given site
            // and the given language. All four are combined into one XPath repository query.
            String query = ContentQueryHelper.getContentXPathQuery(new AndExpression(cTypeExpr, expr, siteExpr, langExpr));
            contents = _resolver.query(query);
            
            // Only the first match is rendered. If there is no match, the person gets directory
            // attributes only.
            if (contents.hasNext())
            {
                Content content = contents.next();
                // The content is rendered through an internal `cocoon:` pipeline with the "main"
                // metadata set. The result is streamed into the current handler through an
                // `IgnoreRootHandler` wrapper.
                String uri = "cocoon://_content.xml?contentId=" + content.getId() + "&metadataSetName=main";
                contentSource = (SitemapSource) _sourceResolver.resolveURI(uri);
                contentSource.toSAX(new IgnoreRootHandler(contentHandler));
            }
        }
        catch (IOException e)
        {
            // I/O failures while resolving or rendering are logged with the login and language,
            // then rethrown as `ProcessingException`.
            String message = "Unable to resolve the mypage content of login " + login + " and language " + language;
            getLogger().error(message, e);
            throw new ProcessingException(message, e);
        }
        finally
        {
            // Runs on success and on failure. It closes the query iterable and hands the resolved
            // source, possibly still null, back to the source resolver.
            if (contents != null)
            {
                contents.close();
            }
            _sourceResolver.release(contentSource);
        }
    }
}
