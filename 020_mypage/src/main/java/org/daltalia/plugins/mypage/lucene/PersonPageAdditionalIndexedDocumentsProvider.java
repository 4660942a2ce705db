/*
 * Adds one Lucene document per person-type content of a site whose language equals the sitemap
 * name, while that sitemap is being indexed. service gets the resolver and type retriever, and
 * configure sets the template name. addDocuments builds an XPath query from three conditions,
 * iterates the results and hands each content to PersonPageIndexHelper.index. It never commits;
 * the writer's owner does.
 */
package org.daltalia.plugins.mypage.lucene;

import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.ContentLanguageExpression;
import org.daltalia.cms.repository.ContentQueryHelper;
import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.plugins.mypage.contenttype.PersonContentTypeRetriever;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.repository.query.expression.StringExpression;
import org.daltalia.web.lucene.AdditionalIndexedDocumentsProvider;
import org.daltalia.web.repository.sitemap.Sitemap;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.lucene.index.IndexWriter;

/**
 * Person pages additional indexer
 */
public class PersonPageAdditionalIndexedDocumentsProvider extends AbstractLogEnabled implements AdditionalIndexedDocumentsProvider, Serviceable, Configurable
{
    /** The daltalia object resolver */
    protected DaltaliaObjectResolver _resolver;
    /** The person content type retriever */
    protected PersonContentTypeRetriever _personContentTypeRetriever;
    
    /** The template name to use */
    protected String _templateName;
    
    public void service(ServiceManager smanager) throws ServiceException
    {
        // The resolver runs the content query built in addDocuments.
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _personContentTypeRetriever = (PersonContentTypeRetriever) smanager.lookup(PersonContentTypeRetriever.ROLE);
    }
    
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // Defaults to "mypage" when the template child has no value; it is used in every indexed
        // page URI.
        _templateName = configuration.getChild("template").getValue("mypage");
    }
    
    public void addDocuments(Sitemap sitemap, IndexWriter indexWriter) throws Exception
    {
        String siteName = sitemap.getSiteName();
        // The sitemap name serves both as the content language filter and as the URI prefix of
        // each page.
        String sitemapName = sitemap.getSitemapName();
        
        String id = _personContentTypeRetriever.getPersonContentTypeId();
        
        Expression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, id);
        Expression siteExpr = new StringExpression("site", Expression.Operator.EQ, siteName);
        Expression langExpr = new ContentLanguageExpression(Expression.Operator.EQ, sitemapName);
        
        Expression expression = new AndExpression(cTypeExpr, siteExpr, langExpr);
        String query = ContentQueryHelper.getContentXPathQuery(expression);
        
        DaltaliaObjectIterable<Content> personContents = _resolver.query(query);
        try
        {
            // The content type is fetched once and shared by every document built in the loop.
            ContentType contentType = _personContentTypeRetriever.getPersonContentType();
            
            for (Content content : personContents)
            {
                // index uses updateDocument keyed on the page id, so indexing the same content
                // again replaces its document instead of adding a second one.
                PersonPageIndexHelper.index(content, contentType, siteName, sitemapName, _templateName, indexWriter);
            }
        }
        finally
        {
            // Closing in finally releases the query result even when indexing a content throws.
            personContents.close();
        }
    }

}
