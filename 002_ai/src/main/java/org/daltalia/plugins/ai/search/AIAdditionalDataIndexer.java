/*
 * Builds Solr documents of embedding vectors for content chunks, so that contents can be found by
 * semantic search. A web content is rendered to Markdown by an internal pipeline request and split
 * into overlapping segments bounded by token count. Embeddings are kept per revision through
 * CacheDAO: a cached version is reused when its chunks still match the text and the generator key,
 * and otherwise a cache node for the revision is filled, computing only the chunks that changed.
 * Each cached chunk then becomes a Solr document carrying its vector, the content id, site,
 * language and ACL fields. The class also supplies the unindex queries and the dense-vector
 * schema, and needs deferredService and contextualize to have run before it indexes.
 */
package org.daltalia.plugins.ai.search;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.DocumentSplitter;
import dev.langchain4j.data.document.splitter.DocumentSplitters;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.TokenCountEstimator;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.LoginException;
import javax.jcr.RepositoryException;

import org.daltalia.cms.content.indexing.solr.SolrIndexer;
import org.daltalia.cms.repository.Content;
import org.daltalia.cms.search.query.AndQuery;
import org.daltalia.cms.search.query.DocumentTypeQuery;
import org.daltalia.cms.search.query.Query;
import org.daltalia.cms.search.solr.schema.FieldDefinition;
import org.daltalia.cms.search.solr.schema.SchemaDefinition;
import org.daltalia.core.authentication.AuthenticateAction;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.user.population.UserPopulationDAO;
import org.daltalia.core.util.URIUtils;
import org.daltalia.plugins.ai.AIHelper;
import org.daltalia.plugins.ai.provider.impl.DefaultTokenCountEstimator;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObject;
import org.daltalia.plugins.repository.provider.RequestAttributeWorkspaceSelector;
import org.daltalia.plugins.repository.version.VersionableDaltaliaObject;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.daltalia.runtime.plugin.component.DeferredServiceable;
import org.daltalia.web.indexing.solr.AdditionalWebDataIndexer;
import org.daltalia.web.repository.content.WebContent;
import org.daltalia.web.search.query.SiteQuery;
import org.daltalia.web.search.query.SitemapQuery;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.components.source.impl.SitemapSource;
import org.apache.cocoon.environment.Request;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.excalibur.source.SourceResolver;
import org.apache.solr.common.SolrInputDocument;

/**
 * Indexer to index the chunk vectors.
 */
public class AIAdditionalDataIndexer extends AbstractLogEnabled implements AdditionalWebDataIndexer, DeferredServiceable, Contextualizable
{
    /** The Solr document type used to store chunk vectors. */
    public static final String SOLR_TYPE = "chunk_embedding";
    /** The Solr field containing chunk vector. */
    public static final String SOLR_EMBEDDING = "chunk_embedding";
    /** The Solr field containing chunk's content ID. */
    public static final String SOLR_CONTENT_ID = "chunk_object_s_dv";
    
    /** The data name for content */
    public static final String DATA_CHUNK_CONTENT = "content";
    /** The data name for embedding */
    public static final String DATA_CHUNK_EMBDEDING = "embedding";
    /** The data name for creation date time */
    public static final String DATA_CHUNK_CREATION_DATETIME = "creation";
    /** The data name for creator */
    public static final String DATA_CHUNK_CREATOR = "creator";
    
    /**
     * Upper bound on a segment's size, in tokens as counted by DefaultTokenCountEstimator.
     */
    private static final int __DOCUMENT_CHUNK_MAX_SIZE = 800;
    /**
     * Tokens shared by neighbouring segments, so text cut at a boundary still appears whole in one
     * of the two chunks.
     */
    private static final int __DOCUMENT_CHUNK_MAX_OVERLAP = 400;
    
    private AIHelper _aiHelper;
    private SourceResolver _sourceResolver;
    /**
     * Kept to reach the current Cocoon request, which is needed to pick the workspace and to
     * render the Markdown.
     */
    private Context _context;
    private CacheDAO _cacheDAO;
    private SolrIndexer _solrIndexer;
    
    /**
     * Every service used during indexing is looked up here, so indexing before this call fails on
     * null fields.
     */
    @Override
    public void deferredService(ServiceManager manager) throws ServiceException
    {
        _aiHelper = (AIHelper) manager.lookup(AIHelper.ROLE);
        _sourceResolver = (SourceResolver) manager.lookup(SourceResolver.ROLE);
        _cacheDAO = (CacheDAO) manager.lookup(CacheDAO.ROLE);
        _solrIndexer = (SolrIndexer) manager.lookup(SolrIndexer.ROLE);
    }

    /**
     * Set the visible context
     * @param context the context
     */
    public void contextualize(Context context) throws ContextException
    {
        _context = context;
    }

    /**
     * Only the "content" type gets chunk documents.
     */
    @Override
    public Collection<String> getSupportedTypes()
    {
        return Set.of("content");
    }

    /**
     * Returns one Solr document per cached chunk, or an empty list when embeddings are disabled.
     */
    @Override
    public List<SolrInputDocument> indexAdditionalDocuments(DaltaliaObject daltaliaObject, SolrInputDocument rootDocument)
    {
        // Only Content objects can be cut into chunks; any other object is rejected.
        if (!(daltaliaObject instanceof Content))
        {
            throw new IllegalArgumentException("Object should be a Content and not a " + daltaliaObject.getClass().getName());
        }
        
        Content content = (Content) daltaliaObject;
        // Because && binds tighter than ||, this returns empty when embeddings are unsupported at
        // all, or when the object is a web content whose site has semantic indexation turned off;
        // a non-web content carries on whenever embeddings are supported.
        if (!_aiHelper.isEmbeddingSupported() || content instanceof WebContent wContent && !_aiHelper.isSemanticIndexationActivated(wContent.getSiteName()))
        {
            return List.of();
        }
        try
        {
            // The cache has to be brought up to date first, because the Solr documents are read
            // back from the chunk nodes and not from the fresh segments.
            DefaultTraversableDaltaliaObject cacheContentVersionNode = _updateAndGetCache(content);
            return _getDocumentsFromCache(content, cacheContentVersionNode);
        }
        catch (IOException | DaltaliaRepositoryException | RepositoryException e)
        {
            // Checked repository and IO errors are wrapped with the content id; LoginException is
            // a RepositoryException, so it is caught here too.
            throw new RuntimeException("An error occurred while preparing content " + content.getId(), e);
        }
    }

    /**
     * Returns a cache node whose chunks hold the embeddings for the content's current text,
     * computing only what cannot be reused.
     */
    private DefaultTraversableDaltaliaObject _updateAndGetCache(Content content) throws IOException, DaltaliaRepositoryException, LoginException, RepositoryException
    {
        String embeddingGeneratorKey = _aiHelper.getEmbeddingGeneratorKey();
        List<TextSegment> segments = _contentToSegments(content);
        String revision = _getContentRevision(content);
        // The nearest cached version may belong to an older revision; it is reused only if the
        // check below finds its chunks identical.
        DefaultTraversableDaltaliaObject nearestCacheContentVersionNode = _cacheDAO.getNearestCacheContentVersionNode(content, revision);
        DefaultTraversableDaltaliaObject cacheContentVersionNode = _checkCacheValidity(embeddingGeneratorKey, segments, nearestCacheContentVersionNode);
        // Null means the nearest cache is missing or stale, so a node for this exact revision is
        // filled chunk by chunk.
        if (cacheContentVersionNode == null)
        {   // compute & record Embeddings
            cacheContentVersionNode = _cacheDAO.getCacheContentVersionNode(content, revision);
            for (int i = 0; i < segments.size(); i++)
            {
                TextSegment textSegment = segments.get(i);
                String newSegment = textSegment.text();
                // With create set to true the chunk node exists afterwards; a new one simply
                // yields null values, so the comparison below fails and the embedding is computed.
                CacheContentVersionChunk existingChunkNode = _cacheDAO.getChunk(cacheContentVersionNode, i, true);
                String existingSegment = (String) existingChunkNode.getValueOrDefault(DATA_CHUNK_CONTENT, null);
                String existingCreator = (String) existingChunkNode.getValueOrDefault(DATA_CHUNK_CREATOR, null);
                CacheContentVersionChunk newChunkNode = _cacheDAO.getChunk(cacheContentVersionNode, i, true);
                // A chunk is reused only when both its text and the key of the generator that made
                // it match exactly; changing the embedding model therefore recomputes every chunk.
                if (Strings.CS.equals(newSegment, existingSegment) && Strings.CS.equals(embeddingGeneratorKey, existingCreator))
                {   // content already computed
                    newChunkNode.setValue(DATA_CHUNK_CONTENT, existingChunkNode.getValue(DATA_CHUNK_CONTENT));
                    newChunkNode.setValue(DATA_CHUNK_EMBDEDING, existingChunkNode.getValue(DATA_CHUNK_EMBDEDING));
                    newChunkNode.setValue(DATA_CHUNK_CREATION_DATETIME, existingChunkNode.getValue(DATA_CHUNK_CREATION_DATETIME));
                    newChunkNode.setValue(DATA_CHUNK_CREATOR, existingChunkNode.getValue(DATA_CHUNK_CREATOR));
                }
                else
                {   // Create it anew
                    List<Float> embedding = _aiHelper.computeEmbedding(newSegment);
                    // A null or empty embedding leaves the chunk without recorded values.
                    if (embedding != null && !embedding.isEmpty())
                    {
                        newChunkNode.setValue(DATA_CHUNK_CONTENT, newSegment);
                        newChunkNode.setValue(DATA_CHUNK_EMBDEDING, embedding.toArray(new Float[0]));
                        newChunkNode.setValue(DATA_CHUNK_CREATION_DATETIME, ZonedDateTime.now());
                        newChunkNode.setValue(DATA_CHUNK_CREATOR, embeddingGeneratorKey);
                    }
                    // else, avoid recording content that does not give a value
                }
            }
            // Saving only when something is pending avoids a write when every chunk was reused as
            // it was.
            if (cacheContentVersionNode.needsSave())
            {
                cacheContentVersionNode.saveChanges();
            }
        }
        return cacheContentVersionNode;
    }

    /**
     * Walks chunk indexes 0, 1, 2, ... until getChunk, with create set to false, returns null;
     * chunks therefore have to be numbered without gaps, and a gap ends the list early.
     */
    private List<SolrInputDocument> _getDocumentsFromCache(Content content, DefaultTraversableDaltaliaObject cacheContentVersionNode)
    {
        List<SolrInputDocument> documents = new ArrayList<>();
        int i = 0;
        CacheContentVersionChunk chunk = _cacheDAO.getChunk(cacheContentVersionNode, i, false);
        while (chunk != null)
        {
            // A chunk with no recorded embedding gives an empty vector list.
            Double[] vector = (Double[]) chunk.getValueOrDefault(DATA_CHUNK_EMBDEDING, new Double[0]);
            
            SolrInputDocument doc = new SolrInputDocument();
            // The chunk node id serves as the Solr id, so reindexing the same chunk replaces its
            // document.
            doc.addField("id", chunk.getId());
            doc.addField("_documentType", SOLR_TYPE);
            
            doc.addField(SOLR_EMBEDDING, Arrays.asList(vector));
            doc.addField(SOLR_CONTENT_ID, content.getId());
            
            if (content instanceof WebContent webContent)
            {
                // The site field is what getUnindexSiteQuery filters on.
                doc.addField("site", webContent.getSiteName());
            }
            
            if (content.getLanguage() != null)
            {
                doc.addField("content-languages", content.getLanguage());
            }
            
            // ACL values are taken from the chunk node and written into its document.
            _solrIndexer.indexAclInitValues(chunk, doc);
            documents.add(doc);
            
            chunk = _cacheDAO.getChunk(cacheContentVersionNode, ++i, false);
        }
        return documents;
    }

    /**
     * Returns the given node unchanged if its chunks 0 to n-1 match the n segments in text and
     * creator key, and null otherwise; chunks past index n-1 are not looked at, and with no
     * segments any non-null node is returned.
     */
    private DefaultTraversableDaltaliaObject _checkCacheValidity(String embeddingGeneratorKey, List<TextSegment> segments, DefaultTraversableDaltaliaObject cacheContentVersionNode)
    {
        DefaultTraversableDaltaliaObject collectionCacheNode = cacheContentVersionNode;
        if (collectionCacheNode != null)
        {
            int chunkIdx = 0;
            for (int i = 0; i < segments.size(); i++)
            {
                TextSegment textSegment = segments.get(i);
                String newSegment = textSegment.text();
                CacheContentVersionChunk chunkNode = _cacheDAO.getChunk(collectionCacheNode, chunkIdx++, false);
                if (chunkNode == null)
                {   // chunk missing
                    collectionCacheNode = null;
                    break;
                }
                
                String existingSegment = (String) chunkNode.getValueOrDefault(DATA_CHUNK_CONTENT, null);
                String creator = (String) chunkNode.getValueOrDefault(DATA_CHUNK_CREATOR, null);
                if (!Strings.CS.equals(newSegment, existingSegment) || !Strings.CS.equals(embeddingGeneratorKey, creator))
                {   // chunk not up to date
                    collectionCacheNode = null;
                    break;
                }
            }
        }
        return collectionCacheNode;
    }

    /**
     * Picks the revision that the cache is keyed on; objects that are not versionable cannot be
     * embedded.
     */
    private String _getContentRevision(Content content)
    {
        if (content instanceof VersionableDaltaliaObject vContent)
        {
            String revision = vContent.getRevision();
            if (revision != null)
            {   // any revision
                return revision;
            }
            else
            {   // Tricky case: a content is in label mode
                Request request = ContextHelper.getRequest(_context);
                String currentWsp = RequestAttributeWorkspaceSelector.getForcedWorkspace(request);
                // In the live workspace the revision under the "Live" label is the one shown, so
                // that revision is used.
                if (currentWsp.equals("live"))
                {
                    String[] allLabels = vContent.getAllLabels();
                    if (Arrays.binarySearch(allLabels, "Live") >= 0)
                    {   // There is a Live version. Great!
                        vContent.switchToLabel("Live");
                        revision = vContent.getRevision();
                        // Switching back to no label leaves the object as it was before the
                        // lookup.
                        vContent.switchToLabel(null);
                        return revision;
                    }
                    else
                    {   // There is no known Live version. cannot compute the vectorization for this content.
                        throw new IllegalArgumentException("Cannot determine live revision version of " + content.getId());
                    }
                }
                else
                {   // A content is accessed via label but not in the "live" workspace.
                    // Let's consider the most recent edition
                    String[] allRevisions = vContent.getAllRevisions();
                    // An object with no revisions at all would throw
                    // ArrayIndexOutOfBoundsException here.
                    return allRevisions[allRevisions.length - 1];
                }
            }
        }
        else
        {   // If we cannot get the revision, we consider embedding cannot be performed.
            throw new IllegalArgumentException("Object should be a VersionableDaltaliaObject " + content.getId());
        }
    }

    /**
     * Removes the chunk documents that belong to one object, through a query built from its id.
     */
    @Override
    public List<Query> getUnindexObjectQuery(String daltaliaObjectId) throws Exception
    {
        return List.of(new ContentChunkQuery(daltaliaObjectId));
    }

    /**
     * The type argument is ignored: every chunk document shares SOLR_TYPE, so all of them match.
     */
    @Override
    public Query getUnindexAllQuery(String type) throws Exception
    {
        return new DocumentTypeQuery(SOLR_TYPE);
    }

    /**
     * Narrows the all-chunks query to the site field set during indexing.
     */
    @Override
    public Query getUnindexSiteQuery(String type, String sitename) throws Exception
    {
        return new AndQuery(getUnindexAllQuery(type), new SiteQuery(sitename));
    }

    /**
     * Adds a sitemap filter on top of the site query.
     */
    @Override
    public Query getUnindexSitemapQuery(String type, String siteName, String sitemapName) throws Exception
    {
        return new AndQuery(getUnindexSiteQuery(type, siteName), new SitemapQuery(sitemapName));
    }

    /**
     * With embeddings unsupported, no vector field type is declared.
     */
    @Override
    public Collection<SchemaDefinition> getSchemaDefinitions()
    {
        if (!_aiHelper.isEmbeddingSupported())
        {
            return List.of();
        }
        
        // The vector dimension must equal what the embedding model returns, since Solr rejects
        // dense vectors of any other length.
        org.apache.solr.client.solrj.request.schema.FieldTypeDefinition knnVectorFieldTypeDefinition = new org.apache.solr.client.solrj.request.schema.FieldTypeDefinition();
        knnVectorFieldTypeDefinition.setAttributes(Map.of(
                "name", "knn_vector", 
                "class", "solr.DenseVectorField", 
                "vectorDimension", _aiHelper.getEmbeddingDimension(), 
                "similarityFunction", "cosine"
        ));
        return List.of(
                new org.daltalia.cms.search.solr.schema.FieldTypeDefinition(knnVectorFieldTypeDefinition),
                new FieldDefinition(SOLR_EMBEDDING, "knn_vector", false, false, true, false),
                new FieldDefinition(SOLR_CONTENT_ID, "string", false, true, true, true));
    }

    /**
     * Blank Markdown, such as the "" returned for a non-web content, gives no segments and so no
     * chunks.
     */
    private List<TextSegment> _contentToSegments(Content content) throws IOException
    {
        String contentTextMarkdown = _contentToMD(content, "");

        TokenCountEstimator estimator = new DefaultTokenCountEstimator();
        // The recursive splitter breaks the text at ever finer boundaries until every piece fits
        // within 800 tokens, with up to 400 tokens repeated between neighbouring pieces.
        DocumentSplitter splitter = DocumentSplitters.recursive(__DOCUMENT_CHUNK_MAX_SIZE, __DOCUMENT_CHUNK_MAX_OVERLAP, estimator);
        return StringUtils.isNotBlank(contentTextMarkdown) ? splitter.split(Document.from(contentTextMarkdown)) : List.of();
    }

    /**
     * Only web contents have a rendering; any other content yields "".
     */
    private String _contentToMD(Content content, String version) throws IOException
    {
        if (content instanceof WebContent wContent)
        {
            Request request = ContextHelper.getRequest(_context);
            UserIdentity currentUser = AuthenticateAction.getUserIdentityFromSession(request);
            // The caller's user and internal-request flag are saved so the outer finally can put
            // them back.
            Object currentInternalAllowed = request.getAttribute("Runtime:InternalAllowedRequest");
            try
            {
                // Rendering runs as the system user with internal requests allowed, so that the
                // text is produced whatever the current visitor may see.
                request.getSession(true).setAttribute("Runtime:UserIdentity", UserPopulationDAO.SYSTEM_USER_IDENTITY);
                request.setAttribute("Runtime:InternalAllowedRequest", true);
                
                // The "ai" view is asked for, and the main view is used when the content type has
                // none.
                String uri = URIUtils.buildURI("cocoon://_wrapped-content-data.md", getContentViewUrlParameters(wContent, "ai", version));
                SitemapSource src = null;
                try
                {
                    src = (SitemapSource) _sourceResolver.resolveURI(uri);
                    Reader reader = new InputStreamReader(src.getInputStream(), "UTF-8");
                    return IOUtils.toString(reader);
                }
                finally
                {
                    // The resolved source is released whether or not reading it succeeded.
                    _sourceResolver.release(src);
                }
            }
            finally
            {
                // Restoring the session user and flag in finally keeps the caller's identity even
                // when rendering throws.
                request.getSession(true).setAttribute("Runtime:UserIdentity", currentUser);
                request.setAttribute("Runtime:InternalAllowedRequest", currentInternalAllowed);
            }
        }
        return "";
    }

    
    /**
     * Example: content X with view "ai" and version "" gives contentId=X, viewName=ai,
     * fallbackViewName=main, contentVersion="", showMissing=false and showDisableValues=true.
     */
    private Map<String, String> getContentViewUrlParameters(WebContent content, String viewName, String version)
    {
        Map<String, String> params = new HashMap<>();
        
        params.put("contentId", content.getId());
        params.put("viewName", viewName);
        params.put("fallbackViewName", "main");
        params.put("contentVersion", version);
        params.put("showMissing", "false");
        params.put("showDisableValues", "true");
        
        return params;
    }
}
