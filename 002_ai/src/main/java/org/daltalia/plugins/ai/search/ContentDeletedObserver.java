/*
 * Removes semantic search cache nodes when a content or a whole site is deleted, but only while
 * the AI helper reports that embeddings are supported. A deleted content has its cache node
 * fetched through CacheDAO and removed with its subtree. A deleted site is handled by a repository
 * query for the cache content nodes whose internal site property matches the site name; CacheDAO
 * writes that property when it creates the node for a web content.
 */
package org.daltalia.plugins.ai.search;

import java.util.Map;

import org.daltalia.cms.repository.Content;
import org.daltalia.core.observation.Event;
import org.daltalia.core.observation.Observer;
import org.daltalia.plugins.ai.AIHelper;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.collection.DaltaliaObjectCollection;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObject;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang3.StringUtils;

/**
 * On site and content deletion, delete the corresponding cache content node
 *
 */
public class ContentDeletedObserver extends AbstractLogEnabled implements Observer, Serviceable
{
    /**
     * Supplies the per-content cache node, and the cache root through which site-wide removals are
     * saved.
     */
    private CacheDAO _cacheDAO;
    private DaltaliaObjectResolver _daltaliaObjectResolver;
    private AIHelper _aiHelper;

    @Override
    public int getPriority()
    {
        return 0;
    }

    @Override
    public boolean supports(Event event)
    {
        // Both event ids must match exactly, and neither is handled when embedding is not
        // supported, so the cache is then left untouched.
        return (event.getId().equals("content.deleted") || event.getId().equals("site.deleted")) && _aiHelper.isEmbeddingSupported();
    }

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _cacheDAO = (CacheDAO) manager.lookup(CacheDAO.ROLE);
        _daltaliaObjectResolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _aiHelper = (AIHelper) manager.lookup(AIHelper.ROLE);
    }

    @Override
    public void observe(Event event, Map<String, Object> transientVars) throws Exception
    {
        // Any other event reaching here is a site deletion, since supports accepts only these two
        // ids.
        if (event.getId().equals("content.deleted"))
        {
            Content content = (Content) event.getArguments().get("content");
            DefaultTraversableDaltaliaObject cacheNode = _cacheDAO.getCacheContentNode(content, false);
            if (cacheNode != null)
            {
                // Removing the content node drops its version nodes and their chunks with it;
                // nothing is persisted until the save that follows.
                cacheNode.remove();
                cacheNode.saveChanges();
            }
        }
        else // site deleted
        {
            String siteName = (String) event.getArguments().get("site.name");
            // Quotes are doubled to keep the site name inside the XPath string literal
            DaltaliaObjectIterable<DefaultTraversableDaltaliaObject> query = _daltaliaObjectResolver.query("//element(*, daltalia:ai_cache_content)[@daltalia-internal:site='" + StringUtils.replace(siteName, "'", "''") + "']");
            // Cache nodes of contents that were not web contents carry no site property, so this
            // query never finds them.
            query.forEach(ao -> ao.remove());
            
            DaltaliaObjectCollection cacheRootNode = _cacheDAO.getCacheRootNode();
            // Saves only when the removals left pending changes.
            if (cacheRootNode.needsSave())
            {
                cacheRootNode.saveChanges();
            }
        }
    }
}
