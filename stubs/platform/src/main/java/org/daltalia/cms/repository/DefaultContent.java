/*
 * Stand-in of the Daltalia platform: a content stored in a daltalia:content node: its content types in
 * daltalia-internal:contentType, its language in daltalia-internal:language, its metadata in daltalia:NAME.
 */
package org.daltalia.cms.repository;

import javax.jcr.Node;

import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObject;
import org.daltalia.plugins.repository.metadata.CompositeMetadata;
import org.daltalia.plugins.repository.metadata.JCRCompositeMetadata;

/**
 * A content in the repository.
 */
public class DefaultContent extends DefaultTraversableDaltaliaObject<DefaultContentFactory> implements Content
{
    /**
     * @param node the node
     * @param parentPath the path of its parent
     * @param factory the factory
     */
    public DefaultContent(Node node, String parentPath, DefaultContentFactory factory)
    {
        super(node, parentPath, factory);
    }

    public String[] getTypes()
    {
        return _internal().getStringArray("contentType");
    }

    public String getTitle()
    {
        return getMetadataHolder().getString("title", null);
    }

    public String getLanguage()
    {
        return _internal().getString("language", null);
    }

    public CompositeMetadata getMetadataHolder()
    {
        return new JCRCompositeMetadata(_node, JCRCompositeMetadata.PREFIX, _factory.getResolver());
    }

    private JCRCompositeMetadata _internal()
    {
        return new JCRCompositeMetadata(_node, "daltalia-internal:", _factory.getResolver());
    }
}
