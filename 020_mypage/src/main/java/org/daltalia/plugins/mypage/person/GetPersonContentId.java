/*
 * Emits an XML document holding one content element that describes a login's person page for a
 * site and language, or an empty content element when none is found. generate reads the login from
 * the request, falling back to the authenticated user, and takes the site and language from
 * sitemap parameters with request fallbacks. getPersonContent turns the login into a directory DN
 * through getCurrentUserDn, queries person-type contents carrying that DN, site and language, and
 * returns the first match.
 */
package org.daltalia.plugins.mypage.person;

import java.io.IOException;

import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.ContentLanguageExpression;
import org.daltalia.cms.repository.ContentQueryHelper;
import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.plugins.mypage.contenttype.LdapPersonContentType;
import org.daltalia.plugins.mypage.contenttype.PersonContentTypeRetriever;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.repository.query.expression.StringExpression;
import org.daltalia.runtime.user.CurrentUserProvider;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Generates the ldap person content id for a user that has a "person" in the directory
 */
public class GetPersonContentId extends ServiceableGenerator
{
    /** The person content type retriever */
    protected PersonContentTypeRetriever _personContentTypeRetriever;

    /**
     * Supplies the login when the request carries none.
     */
    private CurrentUserProvider _userProvider;
    /**
     * Runs the person content query.
     */
    private DaltaliaObjectResolver _resolver;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        
        _userProvider = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        // Gives both the person type id used in the query and the directory search for a login.
        _personContentTypeRetriever = (PersonContentTypeRetriever) smanager.lookup(PersonContentTypeRetriever.ROLE);
    }
    
    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
        
        String login = request.getParameter("login");
        // The sitemap parameter wins; otherwise the request attribute "siteName" is read, not a
        // request parameter. Language falls back to the "language" request parameter instead.
        String siteName = parameters.getParameter("siteName", (String) request.getAttribute("siteName"));
        String lang = parameters.getParameter("language", request.getParameter("language"));
        
        if (login == null)
        {
            // When nobody is authenticated this may still be null; getPersonContent then returns
            // null and the empty element is emitted.
            login = _userProvider.getUser();
        }

        // The document starts before the lookup, so the output always has a content root whether
        // or not a page exists.
        contentHandler.startDocument();
        
        Content content = getPersonContent(login, siteName, lang);

        if (content != null)
        {
            AttributesImpl attr = new AttributesImpl();
            
            attr.addCDATAAttribute("id", content.getId());
            attr.addCDATAAttribute("title", content.getTitle());
            attr.addCDATAAttribute("name", content.getName());
            // Attributes mirror the content's id, title, name and stored login metadata.
            attr.addCDATAAttribute("login", content.getMetadataHolder().getString("login"));
            XMLUtils.createElement(contentHandler, "content", attr);
        }
        else
        {
            // An attribute-less element tells the consumer no person page exists.
            XMLUtils.createElement(contentHandler, "content");
        }
        
        contentHandler.endDocument();
    }
    
    /**
     * Get the person content for the specified parameters
     * @param login The person login
     * @param siteName The site name
     * @param language The language
     * @return The matching content, null if none found
     */
    protected Content getPersonContent(String login, String siteName, String language)
    {
        // A blank login returns null without querying the repository.
        if (StringUtils.isNotBlank(login))
        {
            // Pages are matched by their ldap-dn metadata rather than by login, so the login is
            // first resolved to the person's DN.
            String dn = getCurrentUserDn(login);

            Expression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, _personContentTypeRetriever.getPersonContentTypeId());
            Expression dnExpr = new StringExpression("ldap-dn", Expression.Operator.EQ, dn);
            Expression siteExpr = new StringExpression("site", Expression.Operator.EQ, siteName);
            Expression languageExpr = new ContentLanguageExpression(Expression.Operator.EQ, language);
    
            String query = ContentQueryHelper.getContentXPathQuery(new AndExpression(cTypeExpr, dnExpr, siteExpr, languageExpr));
            
            DaltaliaObjectIterable<Content> contents = _resolver.query(query);
            
            // Only the first result is used; when several contents match, the query's result order
            // decides which one.
            if (contents.hasNext())
            {
                return contents.next();            
            }
        }
        return null;
    }
    
    /**
     * Get the currently authentcated user dn
     * @param login The current user login 
     * @return The user dn
     */
    protected String getCurrentUserDn(String login)
    {
        LdapPersonContentType contentType = _personContentTypeRetriever.getPersonContentType();
        Person person = contentType.searchPerson(login);
        // An unknown login yields an empty DN rather than null, so the query can still be built.
        String dn = person != null ? person.getDn() : "";
        return dn;
    }

}
