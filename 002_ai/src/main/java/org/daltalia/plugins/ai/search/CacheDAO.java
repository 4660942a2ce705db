package org.daltalia.plugins.ai.search;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.LoginException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.collection.DaltaliaObjectCollection;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObject;
import org.daltalia.plugins.repository.jcr.JCRTraversableDaltaliaObject;
import org.daltalia.plugins.repository.provider.RequestAttributeWorkspaceSelector;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.daltalia.runtime.plugin.component.DeferredServiceable;
import org.daltalia.runtime.plugin.component.PluginAware;
import org.daltalia.web.repository.content.WebContent;
import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;
import org.apache.commons.lang3.StringUtils;

/**
 * Data Access Object for the semantic search cache.
 * <p>The cache contains a node per content (daltalia:ai_cache_content), which contains a node per content version
 * (daltalia:ai_cache_content_version, named after the version).
 * <p>Each version contains chunks (daltalia:ai_cache_content_version_chunk, with a content, embedding, creation and creator property).
 * </p>
 */
public class CacheDAO extends AbstractLogEnabled implements DeferredServiceable, PluginAware, Contextualizable, Component, Disposable
{
    /** Role of the component. */
    public static final String ROLE = CacheDAO.class.getName();
    /** Id property in CacheRootContent data */
    public static final String CACHEROOT_CONTENT_DATA_CONTENTID = "id";

    private static final String __CACHEROOT_NODENAME = "ai_cache";
    private static final String __CACHEROOT_NODETYPE = "daltalia:collection";
    
    private static final String __CACHEROOT_CONTENT_NODETYPE = "daltalia:ai_cache_content";
    private static final String __CACHEROOT_CONTENT_VERSION_NODETYPE = "daltalia:ai_cache_content_version";
    private static final String __CACHEROOT_CONTENT_VERSION_CHUNK_NODETYPE = "daltalia:ai_cache_content_version_chunk";
    
    private static final String __CACHEROOT_CONTENT_DATA_SITE = "site";
    private static final String __CACHEROOT_CONTENT_DATA_LANGUAGE = "lang";
    
    private String _pluginName;
    
    private DaltaliaObjectResolver _daltaliaObjectResolver;
    
    private Context _context;
    private Repository _repository;
    private Session _cacheSession;
    
    @Override
    public void setPluginInfo(String pluginName, String featureName, String id)
    {
        _pluginName = pluginName;
    }
    
    @Override
    public void deferredService(ServiceManager manager) throws ServiceException
    {
        _daltaliaObjectResolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _repository = (Repository) manager.lookup("javax.jcr.Repository");        
        
        try
        {
            // One long-lived session on the "default" workspace serves all internal cache reads
            // and writes. dispose() logs it out.
            _cacheSession = _repository.login("default");
        }
        catch (RepositoryException e)
        {
            throw new ServiceException("javax.jcr.Repository", "Unable to get a JCR session for cache DAO", e);
        }
    }
    
    @Override
    public void contextualize(Context context) throws ContextException
    {
        _context = context;
    }
    
    @Override
    public void dispose()
    {
        _cacheSession.logout();
    }

    /**
     * Get the node used to store caches, under the plugin node.
     * Creates it if not already present.
     * 
     * @return the cache main node
     * @throws DaltaliaRepositoryException Error creating the root node
     * @throws LoginException Error with credentials
     * @throws RepositoryException Error on repository
     */
    public DaltaliaObjectCollection getCacheRootNode() throws DaltaliaRepositoryException, LoginException, RepositoryException
    {
        // Each call logs into a new session instead of reusing the shared cache session.
        return _getCacheRootNode(_repository.login());
    }
    
    private DaltaliaObjectCollection _getCacheRootNode() throws RepositoryException
    {
        // refresh(true) keeps this session's unsaved changes and picks up what other sessions have
        // saved. Without it, the long-lived session could miss nodes that were created or removed
        // elsewhere.
        _cacheSession.refresh(true);
        return _getCacheRootNode(_cacheSession);
    }
    
    private DaltaliaObjectCollection _getCacheRootNode(Session session) throws DaltaliaRepositoryException
    {
        // The forced workspace is set to "default" only while resolving. The finally block puts
        // back the previous value, even when it was null or an error was thrown.
        Request request = ContextHelper.getRequest(_context);
        
        // Force default workspace
        String currentWsp = RequestAttributeWorkspaceSelector.getForcedWorkspace(request);
        try
        {
            RequestAttributeWorkspaceSelector.setForcedWorkspace(request, "default");
            
            DefaultTraversableDaltaliaObject pluginsNode = (DefaultTraversableDaltaliaObject) _daltaliaObjectResolver.resolveByPath("/daltalia:plugins", session);
            // The layout is /daltalia:plugins/<plugin name>/ai_cache. Missing levels are created and
            // saved on first use.
            DefaultTraversableDaltaliaObject pluginNode = _getOrCreateNode(pluginsNode, _pluginName, "daltalia:unstructured");
            return (DaltaliaObjectCollection) _getOrCreateNode(pluginNode, __CACHEROOT_NODENAME, __CACHEROOT_NODETYPE);
        }
        catch (DaltaliaRepositoryException e)
        {
            throw new DaltaliaRepositoryException("Unable to get the thesaurus root node", e);
        }
        finally
        {
            RequestAttributeWorkspaceSelector.setForcedWorkspace(request, currentWsp);
        }
    }
    
    /**
     * Get the node which is used to hold caches for the given content.
     * If it doesn't exist, it is created.
     * @param content the content
     * @param creates not used, the node is always created if missing
     * @return The node to store chunks, in the ai_cache/&lt;contentid&gt; node
     * @throws DaltaliaRepositoryException other error
     * @throws RepositoryException Error on repository
     */
    public DefaultTraversableDaltaliaObject getCacheContentNode(Content content, boolean creates) throws DaltaliaRepositoryException, RepositoryException
    {
        String uuid = StringUtils.substringAfter(content.getId(), "://");
        DaltaliaObjectCollection cacheRootNode = _getCacheRootNode();
        // This must be read before _getOrCreateNode, because the child always exists afterwards.
        // It is what limits the property writes below to a newly created node.
        boolean willCreate = !cacheRootNode.hasChild(uuid); // name is like content://1234-5678-9abc -> 1234-5678-9abc
        
        // Whatever the value of creates, the node is created when missing, so this method never
        // returns null.
        DefaultTraversableDaltaliaObject ao = (DefaultTraversableDaltaliaObject) _getOrCreateNode(cacheRootNode, uuid, __CACHEROOT_CONTENT_NODETYPE);
        
        if (willCreate)
        {
            // Add data that will enable to find the node when deleting a site / content
            try
            {
                // The site is written only for web contents and the language only when it is
                // non-null. Only nodes that carry a site are found by the site deletion query.
                if (content instanceof WebContent webContent)
                {
                    ao.getNode().setProperty("daltalia-internal:" + __CACHEROOT_CONTENT_DATA_SITE, webContent.getSiteName());
                }
                if (content.getLanguage() != null)
                {
                    ao.getNode().setProperty("daltalia-internal:" + __CACHEROOT_CONTENT_DATA_LANGUAGE, content.getLanguage());
                }
                // The full id is kept because the node name drops the scheme part.
                ao.getNode().setProperty("daltalia-internal:" + CACHEROOT_CONTENT_DATA_CONTENTID, content.getId());
            }
            catch (RepositoryException e)
            {
                throw new DaltaliaRepositoryException(e);
            }
            // The node itself was already saved on creation. This save persists only the
            // properties above.
            ao.saveChanges();
        }
        
        return ao;
    }
    
    /**
     * Get the cache node of the given content version, or of the nearest preceding cached version
     * if the given version is not cached yet.
     * @param content the source content on which the embeddings are made
     * @param version the version of the content
     * @throws LoginException should not happen
     * @throws DaltaliaRepositoryException other error
     * @throws RepositoryException Error on repository
     * @return the node or <code>null</code> if the version is not cached and no preceding version is cached
     */
    public DefaultTraversableDaltaliaObject getNearestCacheContentVersionNode(Content content, String version) throws DaltaliaRepositoryException, LoginException, RepositoryException
    {
        DefaultTraversableDaltaliaObject cacheContentNode = getCacheContentNode(content, true);
        if (!cacheContentNode.hasChild(version))
        {
            // The requested version is missing. It is inserted into the sorted list of cached
            // names only to find its position. For example, with "1" and "3" cached, asking for
            // "2" returns the "1" node, and asking for "0" returns null.
            DaltaliaObjectIterable<DefaultTraversableDaltaliaObject> children = cacheContentNode.getChildren();
            List<String> revisions = children.stream().map(DaltaliaObject::getName).toList();

            List<String> revisionsPlusNewVersion = new ArrayList<>(revisions);
            revisionsPlusNewVersion.add(version);
            revisionsPlusNewVersion.sort(new org.daltalia.core.util.StringUtils.AlphanumComparator());

            int i = revisionsPlusNewVersion.indexOf(version);
            if (i > 0)
            {
                String precedingRevision = revisionsPlusNewVersion.get(i - 1);
                // This name comes from the existing children, so the node is found and not
                // created. No node is created for the requested version here.
                return (DefaultTraversableDaltaliaObject) _getOrCreateNode(cacheContentNode, precedingRevision, __CACHEROOT_CONTENT_VERSION_NODETYPE);
            }
            else
            {
                return null;
            }
        }
        else
        {
            // The version node already exists, so this call copies nothing.
            return getCacheContentVersionNode(content, version);
        }
    }
    
    /**
     * Get the content version node for the given content and version.
     * <p>
     * If the node doesn't exist, it is created and the chunks of the preceding version are copied into it.
     * </p>
     * @param content the source content on which the embeddings are made
     * @param version the version of the content
     * @throws LoginException should not happen
     * @throws DaltaliaRepositoryException other error
     * @throws RepositoryException Error on repository
     * @return the version node
     */
    public DefaultTraversableDaltaliaObject getCacheContentVersionNode(Content content, String version) throws DaltaliaRepositoryException, LoginException, RepositoryException
    {
        DefaultTraversableDaltaliaObject cacheContentNode = getCacheContentNode(content, false);
        if (cacheContentNode == null)
        {
            return null;
        }

        // This is checked before the node is created. Once created, the version node is its own
        // child entry, so it appears in the list below.
        boolean copyPreceding = !cacheContentNode.hasChild(version);
        DefaultTraversableDaltaliaObject ao = (DefaultTraversableDaltaliaObject) _getOrCreateNode(cacheContentNode, version, __CACHEROOT_CONTENT_VERSION_NODETYPE);

        if (copyPreceding)
        {
            DaltaliaObjectIterable<DefaultTraversableDaltaliaObject> children = cacheContentNode.getChildren();
            List<String> revisions = children.stream().map(DaltaliaObject::getName).sorted(new org.daltalia.core.util.StringUtils.AlphanumComparator()).toList();
            // The new version is in the sorted list. i == 0 means no earlier version is cached, so
            // the new node stays empty.
            int i = revisions.indexOf(version);

            if (i > 0)
            {
                String precedingRevision = revisions.get(i - 1);
                DefaultTraversableDaltaliaObject ao2 = (DefaultTraversableDaltaliaObject) _getOrCreateNode(cacheContentNode, precedingRevision, __CACHEROOT_CONTENT_VERSION_NODETYPE);
                
                DaltaliaObjectIterable<CacheContentVersionChunk> chunksToCopy = ao2.getChildren();
                // Chunks keep their names and their content, embedding, creation and creator
                // values. Each chunk is saved on its own. A chunk that fails is logged and
                // skipped, so the new version can end up holding only part of the preceding
                // chunks.
                chunksToCopy.forEach(child -> {
                    try
                    {
                        CacheContentVersionChunk newChunk = _getOrCreateNode(ao, child.getName(), __CACHEROOT_CONTENT_VERSION_CHUNK_NODETYPE);
                        newChunk.setValue("content", child.getValueOrDefault("content", null));
                        newChunk.setValue("embedding", child.getValueOrDefault("embedding", null));
                        newChunk.setValue("creation", child.getValueOrDefault("creation", null));
                        newChunk.setValue("creator", child.getValueOrDefault("creator", null));
                        newChunk.saveChanges();
                    }
                    catch (DaltaliaRepositoryException e)
                    {
                        getLogger().error("Unable to copy chunk {} from revision {} to revision {}", child.getName(), precedingRevision, version, e);
                    }
                });
            }
        }
        
        return ao;
    }
    
    /**
     * Get the chunk node for the given cache content and number.
     * If it doesn't exist, it is created when createIfNotExist is <code>true</code>.
     * @param cacheContentVersionNode the node
     * @param number the embedding number
     * @param createIfNotExist if <code>true</code> the chunk will be created if it doesn't exist, else <code>null</code> is returned
     * @return the node
     * @throws DaltaliaRepositoryException other error
     */
    public CacheContentVersionChunk getChunk(DefaultTraversableDaltaliaObject cacheContentVersionNode, int number, boolean createIfNotExist) throws DaltaliaRepositoryException
    {
        // Chunk nodes are named after the decimal number. For example, chunk 3 is the child "3".
        if (!createIfNotExist && !cacheContentVersionNode.hasChild(Integer.toString(number)))
        {
            return null;
        }
        else
        {
            return _getOrCreateNode(cacheContentVersionNode, Integer.toString(number), __CACHEROOT_CONTENT_VERSION_CHUNK_NODETYPE);
        }
    }
    
    /**
     * This is synchronized on the DAO so that two threads in this instance cannot both find the
     * child missing and create it twice. A new node is saved at once so other sessions can see it.
     * The cast to T is unchecked, and the caller must name the right type.
     */
    protected synchronized <T extends DaltaliaObject> T _getOrCreateNode(JCRTraversableDaltaliaObject parentNode, String nodeName, String nodeType) throws DaltaliaRepositoryException
    {
        T definitionsNode;
        
        if (parentNode.hasChild(nodeName))
        {
            definitionsNode = (T) parentNode.getChild(nodeName);
        }
        else
        {
            definitionsNode = parentNode.createChild(nodeName, nodeType);
            parentNode.saveChanges();
        }
        return definitionsNode;
    }
}
