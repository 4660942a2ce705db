/*
 * Adds each user content's population to its Lucene document, on top of the indexing done by the
 * synchronized content indexer. service sets up the parent's dependencies first and then looks up
 * the user metadata indexer. indexContent runs the parent's indexing first and then appends one
 * population field to the same document.
 */
package org.daltalia.plugins.userdirectory.contenttype;

import java.util.Map;

import org.daltalia.cms.contenttype.SynchronizedContentIndexer;
import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.DefaultContent;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Specialization of the base indexer for users.
 */
public class UserContentIndexer extends SynchronizedContentIndexer
{
    /** Avalon role. */
    public static final String ROLE = UserContentIndexer.class.getName();
    
    /** The lucene field name for the population of the user. */
    public static final String POPULATION = "population";

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        // The parent's lookups run first; the user metadata indexer is assigned after them, so
        // this lookup is the value kept in the inherited field.
        super.service(manager);
        
        this._metadataIndexer = (UserMetadataIndexer) manager.lookup(UserMetadataIndexer.ROLE);
    }
    
    @Override
    public void indexContent(Content content, Document document, Map<String, Object> parameters) throws Exception
    {
        // Base fields are written first, and the population field is added to the same document
        // afterwards.
        super.indexContent(content, document, parameters);
        
        // Index "population" for user
        if (content instanceof DefaultContent && ((DefaultContent) content).getNode().hasProperty("daltalia-internal:userPopulation"))
        {
            // Only DefaultContent whose node has the userPopulation property reaches this line;
            // any other content gets no population field.
            String populationId = ((DefaultContent) content).getNode().getProperty("daltalia-internal:userPopulation").getString();
            // The id is stored and not analyzed, so a search must match the whole id exactly, with
            // its case and spaces kept.
            document.add(new Field(POPULATION, populationId, Field.Store.YES, Field.Index.NOT_ANALYZED));
        }
    }

}
