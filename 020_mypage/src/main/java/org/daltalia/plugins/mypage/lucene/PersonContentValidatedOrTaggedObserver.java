/*
 * Indexes a person's page in Lucene when a content of the person content type is validated or
 * tagged. After service and configure have set the type retriever and template name, supports
 * narrows the base class's event filter to person contents. _updateIndex resolves the content by
 * id again and, only if it still resolves to a WebContent, passes it to
 * PersonPageIndexHelper.index with its site and language, then commits the writer or rolls it
 * back.
 */
package org.daltalia.plugins.mypage.lucene;

import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.observation.Event;
import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.mypage.contenttype.PersonContentTypeRetriever;
import org.daltalia.plugins.repository.UnknownDaltaliaObjectException;
import org.daltalia.web.lucene.LuceneContentValidatedOrTaggedObserver;
import org.daltalia.web.repository.content.WebContent;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.lucene.index.IndexWriter;

/**
 * Listens to person content validated or tagged events to index the corresponding 
 * personnal page
 */
public class PersonContentValidatedOrTaggedObserver extends LuceneContentValidatedOrTaggedObserver implements Configurable
{
    /** The person content type retriever */
    protected PersonContentTypeRetriever _personContentTypeRetriever;

    /** The template name to use */
    protected String _templateName;
    
    /**
     * Parent services are set up first; the person type retriever looked up afterwards is used by
     * both supports and _updateIndex.
     */
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _personContentTypeRetriever = (PersonContentTypeRetriever) smanager.lookup(PersonContentTypeRetriever.ROLE);
    }
    
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // Falls back to "mypage" when the template child has no value; the name becomes part of
        // each page URI, e.g. language fr gives fr/_plugins/mypage/mypage/content/<login>.
        _templateName = configuration.getChild("template").getValue("mypage");
    }
    
    @Override
    public boolean supports(Event event)
    {
        // The base class's event filter runs first, so the content and type lookups below happen
        // only for events it already accepts.
        boolean supports = super.supports(event);
        if (supports)
        {
            // Getting the content or the person type id may throw; such events are reported as
            // unsupported instead of failing.
            try
            {
                Content content = _getContent(event);
                String personCTypeId = _personContentTypeRetriever.getPersonContentTypeId();
                supports = content.getType().equals(personCTypeId);
            }
            catch (Exception e)
            {
                // Unable to get the content
                return false;
            }
        }
        
        return supports;
    }
    
    @Override
    protected void _updateIndex(IndexWriter indexWriter, Event event) throws Exception
    {
        Content content = _getContent(event);
        
        /* We look if the content is still in the repository or not. */
        Content liveContent = null;
        
        try
        {
            // Resolving by id returns the object currently in the repository; a deleted content
            // throws UnknownDaltaliaObjectException, leaving liveContent null and skipping
            // indexing.
            liveContent = (Content) _resolver.resolveById(content.getId());
        }
        catch (UnknownDaltaliaObjectException e)
        {
            // The content is no longer in the repository
        }
        
        // Don't index contents that are not in live workspace : it may be editable content
        if (liveContent != null && liveContent instanceof WebContent)
        {
            String siteName = ((WebContent) liveContent).getSiteName();
            // The content's language is passed as the sitemap name, so it becomes the URI prefix
            // of the indexed page.
            String language = ((WebContent) liveContent).getLanguage();
            
            try
            {
                ContentType contentType = _personContentTypeRetriever.getPersonContentType();
                PersonPageIndexHelper.index(liveContent, contentType, siteName, language, _templateName, indexWriter);
                // Each event is committed on its own; on any failure the rollback discards this
                // writer's uncommitted changes.
                indexWriter.commit();
            }
            catch (Exception e)
            {
                indexWriter.rollback();
            }
        }
    }
}
