package org.daltalia.plugins.ai.search;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.ValueFormatException;

import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObject;
import org.daltalia.plugins.repository.jcr.SimpleDaltaliaObject;

/**
 * a cache node for a content's chunk
 */
public class CacheContentVersionChunk extends SimpleDaltaliaObject<CacheContentVersionChunkFactory>
{
    /**
     * Constructor
     * @param node the JCR node
     * @param parent the parent path
     * @param factory the factory
     */
    public CacheContentVersionChunk(Node node, String parent, CacheContentVersionChunkFactory factory)
    {
        super(node, parent, factory);
    }

    /**
     * Accesses the Content this Chunk is representing Chunks
     * @return the Content ID
     * @throws ValueFormatException if the id property has a bad format
     * @throws PathNotFoundException if the id property is missing
     * @throws DaltaliaRepositoryException if an error occurs
     * @throws RepositoryException if an error occurs
     */
    public String getContentId() throws ValueFormatException, PathNotFoundException, DaltaliaRepositoryException, RepositoryException
    {
        // The grandparent node of a chunk must be a DefaultTraversableDaltaliaObject that carries
        // the daltalia-internal:id property. Any other node structure fails with a
        // ClassCastException or a PathNotFoundException.
        return ((DefaultTraversableDaltaliaObject) getParent().getParent()).getNode().getProperty("daltalia-internal:id").getString();
    }
}
