package org.daltalia.plugins.mypage.lucene;

import org.daltalia.cms.observation.Event;
import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.mypage.contenttype.PersonContentTypeRetriever;
import org.daltalia.plugins.repository.UnknownDaltaliaObjectException;
import org.daltalia.web.lucene.LuceneContentUnpublishedPart1Observer;
import org.daltalia.web.repository.content.WebContent;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.lucene.index.IndexWriter;

/**
 * Listens to person content delete/unpublish events to remove the corresponding 
 * personnal page
 */
public class PersonContentDeletedOrUnpublishedObserver extends LuceneContentUnpublishedPart1Observer
{
    /** The person content type retriever */
    protected PersonContentTypeRetriever _personContentTypeRetriever;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _personContentTypeRetriever = (PersonContentTypeRetriever) smanager.lookup(PersonContentTypeRetriever.ROLE);
    }
    
    @Override
    public boolean supports(Event event)
    {
        boolean supports = event.getId().equals("content.deleting") || event.getId().equals("content.unpublished");
        
        if (supports)
        {
            Content content = (Content) event.getTarget();
            String personCTypeId = _personContentTypeRetriever.getPersonContentTypeId();
            supports = content.getType().equals(personCTypeId);
        }
        
        return supports;
    }
    
    @Override
    protected void _updateIndex(IndexWriter indexWriter, Event event) throws Exception
    {
        Content content = (Content) event.getTarget();
        
        /* We look if the content is still in the repository or not. */
        Content liveContent = null;
        
        try
        {
            liveContent = (Content) _resolver.resolveById(content.getId());
        }
        catch (UnknownDaltaliaObjectException e)
        {
            // The content is no longer in the repository
        }
        
        // Only handle web contents that are still in the live workspace
        if (liveContent != null && liveContent instanceof WebContent)
        {
            try
            {
                PersonPageIndexHelper.unindex(liveContent.getId(), indexWriter);
                indexWriter.commit();
            }
            catch (Exception e)
            {
                indexWriter.rollback();
            }
        }
    }
}
