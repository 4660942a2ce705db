/*
 * Stand-in of the Daltalia platform: a saved query of the queries directory, stored in a daltalia:query node.
 */
package org.daltalia.plugins.queriesdirectory;

import javax.jcr.Node;

import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObject;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObjectFactory;
import org.daltalia.plugins.repository.metadata.CompositeMetadata;
import org.daltalia.plugins.repository.metadata.JCRCompositeMetadata;

/**
 * A saved query: its JSON content, its author and who may read it.
 */
public class Query extends DefaultTraversableDaltaliaObject<DefaultTraversableDaltaliaObjectFactory>
{
    /**
     * @param node the node
     * @param parentPath the path of its parent
     * @param factory the factory
     */
    public Query(Node node, String parentPath, DefaultTraversableDaltaliaObjectFactory factory)
    {
        super(node, parentPath, factory);
    }

    /**
     * @return the JSON content
     */
    public String getContent()
    {
        return getMetadata().getString("content", null);
    }

    CompositeMetadata getMetadata()
    {
        return new JCRCompositeMetadata(_node, JCRCompositeMetadata.PREFIX, _factory.getResolver());
    }

    /**
     * The factory of the queries.
     */
    public static class QueryFactory extends DefaultTraversableDaltaliaObjectFactory
    {
        @Override
        public Query getDaltaliaObject(Node node, String parentPath)
        {
            return new Query(node, parentPath, this);
        }
    }
}
