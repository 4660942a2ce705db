/*
 * Extends a generic content search so that it only finds person contents and adds directory facts
 * to each hit. `service` first runs the parent's lookups and then obtains the person content type
 * retriever and the LDAP person manager. The parent presumably calls the protected hooks while it
 * runs a search. `saxAdditionalContentData` writes the parent's data, then a `login` element, then
 * an `inLdap` flag for each content that has a login.
 */
package org.daltalia.plugins.mypage.search;

import javax.jcr.RepositoryException;

import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.plugins.mypage.contenttype.PersonContentTypeRetriever;
import org.daltalia.plugins.mypage.directory.LdapPersonManager;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.runtime.user.User;
import org.daltalia.web.search.SearchGenerator;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Generates content search XML.
 */
public class SearchContentGenerator extends SearchGenerator
{
    /** The person content type retriever */
    protected PersonContentTypeRetriever _personContentTypeRetriever;
    /** The LDAP manager */
    protected LdapPersonManager _ldapPersonManager;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _personContentTypeRetriever = (PersonContentTypeRetriever) smanager.lookup(PersonContentTypeRetriever.ROLE);
        _ldapPersonManager = (LdapPersonManager) smanager.lookup(LdapPersonManager.ROLE);
    }
    
    
    protected Expression createContentTypeExpressions(Request request)
    {
        // The content type id is read again on each call, so the filter follows whatever type the
        // retriever currently reports.
        String contentTypeId = _personContentTypeRetriever.getPersonContentTypeId();
        return new ContentTypeExpression(Expression.Operator.EQ, contentTypeId);
    }
    
    protected Expression getLanguageExpression(Request request)
    {
        return null;
    }
    
    @Override
    protected void saxAdditionalContentData(Content content) throws SAXException, RepositoryException
    {
        super.saxAdditionalContentData(content);
        // A missing `login` metadata gives null, and both null and empty skip the extra elements
        // entirely.
        String login = content.getMetadataHolder().getString("login", null);
        if (StringUtils.isNotEmpty(login))
        {
            XMLUtils.createElement(contentHandler, "login", login);
            User user = _ldapPersonManager.getUser(login);
    
            // Writes "true" when the LDAP manager returns a user for this login and "false" when
            // it returns null.
            XMLUtils.createElement(contentHandler, "inLdap", Boolean.toString(user != null));
        }
    }
    
}
