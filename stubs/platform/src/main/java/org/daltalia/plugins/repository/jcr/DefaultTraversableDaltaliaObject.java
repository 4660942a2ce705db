/*
 * Stand-in of the Daltalia platform: the plain JCR-backed repository object, base of the plugins' own objects.
 */
package org.daltalia.plugins.repository.jcr;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.ModifiableTraversableDaltaliaObject;

/**
 * A repository object stored in a JCR node, built by its factory.
 * @param <F> the type of its factory
 */
public class DefaultTraversableDaltaliaObject<F extends DefaultTraversableDaltaliaObjectFactory> implements JCRDaltaliaObject, ModifiableTraversableDaltaliaObject
{
    /** The node */
    protected final Node _node;
    /** The factory */
    protected final F _factory;
    private final String _parentPath;

    /**
     * @param node the node
     * @param parentPath the path of its parent below the platform's root node, without a leading /
     * @param factory the factory that built it
     */
    public DefaultTraversableDaltaliaObject(Node node, String parentPath, F factory)
    {
        _node = node;
        _parentPath = parentPath;
        _factory = factory;
    }

    /**
     * @return its path below the platform's root node, without a leading /
     */
    public String getPath()
    {
        return _parentPath.isEmpty() ? getName() : _parentPath + "/" + getName();
    }

    /**
     * @return its parent
     */
    public DaltaliaObject getParent()
    {
        try
        {
            return _factory.getResolver().resolve(_node.getParent());
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot get the parent of " + _node, e);
        }
    }

    public Node getNode()
    {
        return _node;
    }

    public String getId()
    {
        try
        {
            return _factory.getScheme() + "://" + _node.getIdentifier();
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot get the id of " + _node, e);
        }
    }

    public String getName()
    {
        try
        {
            return _node.getName();
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot get the name of " + _node, e);
        }
    }

    public boolean hasChild(String name)
    {
        try
        {
            return _node.hasNode(name);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot read the children of " + _node, e);
        }
    }

    public <A extends DaltaliaObject> A getChild(String name)
    {
        try
        {
            return _factory.getResolver().resolve(_node.getNode(name));
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("No child " + name, e);
        }
    }

    public <A extends DaltaliaObject> DaltaliaObjectIterable<A> getChildren()
    {
        try
        {
            return _factory.getResolver().resolve(_node.getNodes());
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot read the children of " + _node, e);
        }
    }

    public <A extends DaltaliaObject> A createChild(String name, String type)
    {
        try
        {
            return _factory.getResolver().resolve(_node.addNode(name, type));
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot create the child " + name, e);
        }
    }

    public void saveChanges()
    {
        try
        {
            _node.getSession().save();
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot save " + _node, e);
        }
    }

    /**
     * Removes the object; saveChanges then stores the removal.
     */
    public void remove()
    {
        try
        {
            _node.remove();
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot remove " + _node, e);
        }
    }
}
