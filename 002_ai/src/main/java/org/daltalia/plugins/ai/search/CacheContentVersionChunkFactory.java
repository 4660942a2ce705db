/*
 * Creates the CacheContentVersionChunk objects that wrap chunk cache nodes in the repository.
 */
package org.daltalia.plugins.ai.search;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.jcr.SimpleDaltaliaObjectFactory;

/**
 * Factory for CacheContentVersionChunk objects
 */
public class CacheContentVersionChunkFactory extends SimpleDaltaliaObjectFactory
{
    /**
     * Constructor
     */
    public CacheContentVersionChunkFactory()
    {
        // Nothing to do
    }

    /**
     * Each chunk is built around the given node and parent path, with this factory passed on to
     * it.
     */
    @Override
    public CacheContentVersionChunk getDaltaliaObject(Node node, String parentPath) throws DaltaliaRepositoryException, RepositoryException
    {
        return new CacheContentVersionChunk(node, parentPath, this);
    }
}
