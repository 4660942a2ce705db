/*
 * Maps an object being checked for rights to the content it comes from. A CacheContentVersionChunk
 * becomes a one-element set holding the content resolved from its content id, and any other object
 * gives an empty set. The resolver is obtained in deferredService, which must run before convert.
 */
package org.daltalia.plugins.ai.rights;

import java.util.HashSet;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.daltalia.cms.repository.Content;
import org.daltalia.core.right.RightContextConvertor;
import org.daltalia.plugins.ai.search.CacheContentVersionChunk;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.daltalia.runtime.plugin.component.DeferredServiceable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * {@link RightContextConvertor} which converts chunks into the content they belongs to
 */
public class Chunk2ContentRightContextConvertor extends AbstractLogEnabled implements RightContextConvertor, DeferredServiceable
{

    private DaltaliaObjectResolver _daltaliaObjectResolver;

    @Override
    public void deferredService(ServiceManager manager) throws ServiceException
    {
        this._daltaliaObjectResolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }

    @Override
    public Set<Object> convert(Object object)
    {
        Set<Object> convertedObjects = new HashSet<>();

        if (object instanceof CacheContentVersionChunk chunk)
        {
            try
            {
                Content content = (Content) this._daltaliaObjectResolver.resolveById(chunk.getContentId());
                convertedObjects.add(content);
            }
            catch (DaltaliaRepositoryException | RepositoryException e)
            {
                // A repository failure is logged as a warning with the chunk id and its exception,
                // and the method returns an empty set instead of propagating the failure.
                getLogger().warn("Could not resolve content for chunk {}", chunk.getId(), e);
            }
        }

        return convertedObjects;
    }

}
