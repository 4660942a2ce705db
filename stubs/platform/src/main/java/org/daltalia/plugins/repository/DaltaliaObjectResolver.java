/*
 * Stand-in of the Daltalia platform: resolves ids, paths and XPath queries to repository objects, through the factory of
 * each node type, on the in-memory repository.
 */
package org.daltalia.plugins.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.query.Query;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObjectFactory;
import org.daltalia.runtime.plugin.PluginsLoader;

/**
 * Resolves repository objects.
 */
public class DaltaliaObjectResolver implements Serviceable
{
    /** Avalon role */
    public static final String ROLE = DaltaliaObjectResolver.class.getName();

    /** The path of the platform's root node */
    public static final String ROOT_PATH = "/daltalia:root";

    private ServiceManager _manager;
    private Repository _repository;
    private Map<String, DefaultTraversableDaltaliaObjectFactory> _factoriesByScheme;
    private Map<String, DefaultTraversableDaltaliaObjectFactory> _factoriesByType;
    private Session _session;

    public void service(ServiceManager manager) throws ServiceException
    {
        _manager = manager;
        _repository = (Repository) manager.lookup(Repository.class.getName());
    }

    /**
     * @return the session of the default workspace
     */
    public Session getSession()
    {
        try
        {
            if (_session == null)
            {
                _session = _repository.login(new SimpleCredentials("admin", new char[0]));
            }
            return _session;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot open the repository", e);
        }
    }

    private DefaultTraversableDaltaliaObjectFactory _getFactory(boolean byScheme, String key)
    {
        if (_factoriesByScheme == null)
        {
            _factoriesByScheme = new HashMap<>();
            _factoriesByType = new HashMap<>();
            for (DefaultTraversableDaltaliaObjectFactory factory : ((PluginsLoader) _manager).getComponents(DefaultTraversableDaltaliaObjectFactory.class))
            {
                _factoriesByScheme.put(factory.getScheme(), factory);
                _factoriesByType.put(factory.getNodeType(), factory);
            }
        }
        return byScheme ? _factoriesByScheme.get(key) : _factoriesByType.getOrDefault(key, _factoriesByType.get("daltalia:unstructured"));
    }

    /**
     * @param id an id "scheme://uuid"
     * @param <A> the type of the object
     * @return the object
     */
    @SuppressWarnings("unchecked")
    public <A extends DaltaliaObject> A resolveById(String id)
    {
        int index = id == null ? -1 : id.indexOf("://");
        DefaultTraversableDaltaliaObjectFactory factory = index < 0 ? null : _getFactory(true, id.substring(0, index));
        if (factory == null)
        {
            throw new UnknownDaltaliaObjectException("No factory for the id " + id, null);
        }
        try
        {
            Node node = getSession().getNodeByIdentifier(id.substring(index + 3));
            return (A) factory.getDaltaliaObject(node, _parentPath(node));
        }
        catch (javax.jcr.ItemNotFoundException e)
        {
            throw new UnknownDaltaliaObjectException("No object for the id " + id, e);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot resolve " + id, e);
        }
    }

    /**
     * @param path a path below the platform's root node, such as "/daltalia:plugins"
     * @param <A> the type of the object
     * @return the object
     */
    public <A extends DaltaliaObject> A resolveByPath(String path)
    {
        try
        {
            return resolve(getSession().getNode(ROOT_PATH + path));
        }
        catch (javax.jcr.PathNotFoundException e)
        {
            throw new UnknownDaltaliaObjectException("No object at " + path, e);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot resolve " + path, e);
        }
    }

    private static String _parentPath(Node node) throws RepositoryException
    {
        String path = node.getDepth() == 0 ? "" : node.getParent().getPath();
        return path.equals(ROOT_PATH) ? "" : path.startsWith(ROOT_PATH + "/") ? path.substring(ROOT_PATH.length() + 1) : path;
    }

    /**
     * @param id an id
     * @return true if the id resolves to an object
     */
    public boolean hasDaltaliaObjectForId(String id)
    {
        try
        {
            resolveById(id);
            return true;
        }
        catch (DaltaliaRepositoryException e)
        {
            return false;
        }
    }

    /**
     * @param node a node
     * @param <A> the type of the object
     * @return the object of the node, built by the factory of its type
     */
    @SuppressWarnings("unchecked")
    public <A extends DaltaliaObject> A resolve(Node node)
    {
        try
        {
            return (A) _getFactory(false, node.getPrimaryNodeType().getName()).getDaltaliaObject(node, _parentPath(node));
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot resolve " + node, e);
        }
    }

    /**
     * @param nodes nodes
     * @param <A> the type of the objects
     * @return their objects
     */
    public <A extends DaltaliaObject> DaltaliaObjectIterable<A> resolve(NodeIterator nodes)
    {
        List<A> objects = new ArrayList<>();
        nodes.forEachRemaining(node -> objects.add(resolve((Node) node)));
        return new ListIterable<>(objects);
    }

    /* The objects of a query or a traversal, read at once: the size stays known after close. */
    private static final class ListIterable<A> implements DaltaliaObjectIterable<A>
    {
        private final List<A> _objects;
        private int _position;

        ListIterable(List<A> objects)
        {
            _objects = objects;
        }

        public Iterator<A> iterator()
        {
            return _objects.subList(_position, _objects.size()).iterator();
        }

        public boolean hasNext()
        {
            return _position < _objects.size();
        }

        public A next()
        {
            if (!hasNext())
            {
                throw new java.util.NoSuchElementException();
            }
            return _objects.get(_position++);
        }

        public void skip(long count)
        {
            _position = (int) Math.min(_objects.size(), _position + count);
        }

        public long getSize()
        {
            return _objects.size();
        }

        public void close()
        {
            // Nothing is held open.
        }
    }

    /**
     * @param xpath an XPath query; one that begins with / is run below the platform's root node
     * @param <A> the type of the objects
     * @return the objects of the matching nodes
     */
    public <A extends DaltaliaObject> DaltaliaObjectIterable<A> query(String xpath)
    {
        try
        {
            return resolve(getSession().getWorkspace().getQueryManager().createQuery(xpath.startsWith("/") ? "/jcr:root" + ROOT_PATH + xpath : xpath, Query.XPATH).execute().getNodes());
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot run the query " + xpath, e);
        }
    }
}
