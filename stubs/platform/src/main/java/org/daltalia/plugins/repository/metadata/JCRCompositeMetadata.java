/*
 * Stand-in of the Daltalia platform: metadata stored as the properties (PREFIX:NAME) and child nodes of a node.
 */
package org.daltalia.plugins.repository.metadata;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.TraversableDaltaliaObject;

/**
 * Metadata in a JCR node.
 */
public class JCRCompositeMetadata implements CompositeMetadata
{
    /** The prefix of the metadata's properties and nodes */
    public static final String PREFIX = "daltalia:";

    private final Node _node;
    private final String _prefix;
    private final DaltaliaObjectResolver _resolver;

    /**
     * @param node the node
     * @param prefix the prefix of the properties and nodes, such as {@link #PREFIX}
     * @param resolver the resolver of the object collections
     */
    public JCRCompositeMetadata(Node node, String prefix, DaltaliaObjectResolver resolver)
    {
        _node = node;
        _prefix = prefix;
        _resolver = resolver;
    }

    public boolean hasMetadata(String name)
    {
        try
        {
            return _node.hasProperty(_prefix + name) || _node.hasNode(_prefix + name);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot read the metadata " + name, e);
        }
    }

    public String getString(String name, String defaultValue)
    {
        try
        {
            if (!_node.hasProperty(_prefix + name))
            {
                return defaultValue;
            }
            Property property = _node.getProperty(_prefix + name);
            return property.isMultiple() ? (property.getValues().length > 0 ? property.getValues()[0].getString() : defaultValue) : property.getString();
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot read the metadata " + name, e);
        }
    }

    public String[] getStringArray(String name)
    {
        try
        {
            if (!_node.hasProperty(_prefix + name))
            {
                return new String[0];
            }
            Property property = _node.getProperty(_prefix + name);
            Value[] values = property.isMultiple() ? property.getValues() : new Value[] {property.getValue()};
            String[] strings = new String[values.length];
            for (int i = 0; i < values.length; i++)
            {
                strings[i] = values[i].getString();
            }
            return strings;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot read the metadata " + name, e);
        }
    }

    public TraversableDaltaliaObject getObjectCollection(String name)
    {
        try
        {
            return _resolver.resolve(_node.getNode(_prefix + name));
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("No collection " + name, e);
        }
    }
}
