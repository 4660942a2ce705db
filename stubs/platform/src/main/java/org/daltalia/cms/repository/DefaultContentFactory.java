/*
 * Stand-in of the Daltalia platform: the factory of the contents (node type daltalia:content, ids content://uuid).
 */
package org.daltalia.cms.repository;

import javax.jcr.Node;

import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObjectFactory;

/**
 * Builds the contents.
 */
public class DefaultContentFactory extends DefaultTraversableDaltaliaObjectFactory
{
    @Override
    public DefaultContent getDaltaliaObject(Node node, String parentPath)
    {
        return new DefaultContent(node, parentPath, this);
    }
}
