package org.daltalia.plugins.odfsync.cdmfr.components;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.daltalia.cms.data.ContentSynchronizationResult;
import org.daltalia.cms.repository.ModifiableContent;
import org.daltalia.plugins.contentio.synchronize.SynchronizableContentsCollection;
import org.daltalia.plugins.odfsync.utils.ContentWorkflowDescription;
import org.apache.cocoon.ProcessingException;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Component to handle import of a Programme Elements file into Daltalia CMS.
 */
public interface ImportCDMFrComponent
{
    /** Component's role */
    public static final String ROLE = ImportCDMFrComponent.class.getName();
    
    /**
     * Represents the context used to create and/or update the content.
     * 
     * @param scc The {@link SynchronizableContentsCollection}
     * @param document The associated document
     * @param lang The language of the content to import
     * @param catalog The name of the catalog in which the content is imported
     * @param logger The logger
     */
    public static record ImportCDMFrContext(SynchronizableContentsCollection scc, Document document, String lang, String catalog, Logger logger)
    {
    }
    
    /**
     * Get the id field used to identify the content
     * @return the field name
     */
    public String getIdField();
    
    /**
     * Get the list of local fields used to store the external references
     * @param parameters the passed parameters for the import
     * @return the set of fields
     */
    public Set<String> getLocalAndExternalFields(Map<String, Object> parameters);
    
    /**
     * Handle all additional operations (comparison...) 
     * @param inputStream the file input stream
     * @param parameters the passed parameters
     * @param scc the synchronizable contents collection
     * @param logger the script logger
     * @return the parameters
     * @throws ProcessingException if an error occurred
     */
    public Map<String, Object> handleInputStream(InputStream inputStream, Map<String, Object> parameters, SynchronizableContentsCollection scc, Logger logger) throws ProcessingException;
    
    /**
     * Import or synchronize a content
     * @param programmeElement the program element to import
     * @param workflowDescription the workflow description to apply
     * @param filename the name of the import
     * @param contentTitle the title of the content
     * @param context the context to be passed for information
     * @return the modified content
     */
    public ModifiableContent importOrSynchronizeContent(Element programmeElement, ContentWorkflowDescription workflowDescription, String filename, String contentTitle, ImportCDMFrContext context);
    
    /**
     * Get the associated content depending on the import or delete
     * @param sourceId the imported course id
     * @param filename the name of the import
     * @param context the associated context
     * @return the associated content
     */
    public ModifiableContent getContent(String sourceId, String filename, ImportCDMFrContext context);
    
    /**
     * Get the name of the catalog in which the content is imported
     * @param programmeElement the programme element
     * @return the catalog name
     */
    public String getCatalogName(Element programmeElement);
    
    /**
     * Handle additional operations to perform on the content
     * @param content the content to perform the update on
     * @param parameters which contains the element to perform the action
     * @param logger the logger
     * @return the synchronization result
     */
    public ContentSynchronizationResult additionalOperations(ModifiableContent content, Map<String, Object> parameters, Logger logger);
}
