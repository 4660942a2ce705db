/*
 * Stand-in of the Daltalia platform: the factory of the repository objects of one node type.
 */
package org.daltalia.plugins.repository.jcr;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;

/**
 * Builds the repository objects of the node type configured (&lt;nodetype&gt;), whose ids use the scheme
 * configured (&lt;scheme&gt;). Subclasses build the plugins' own objects.
 */
public class DefaultTraversableDaltaliaObjectFactory implements Serviceable, Configurable
{
    private DaltaliaObjectResolver _resolver;
    private String _scheme;
    private String _nodeType;

    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }

    public void configure(Configuration configuration) throws ConfigurationException
    {
        _scheme = configuration.getChild("scheme").getValue();
        _nodeType = configuration.getChild("nodetype").getValue();
    }

    /**
     * @return the scheme of the ids
     */
    public String getScheme()
    {
        return _scheme;
    }

    /**
     * @return the node type
     */
    public String getNodeType()
    {
        return _nodeType;
    }

    /**
     * @return the resolver
     */
    public DaltaliaObjectResolver getResolver()
    {
        return _resolver;
    }

    /**
     * @param node a node of the type
     * @param parentPath the path of its parent below the platform's root node
     * @return the object stored in it
     * @throws DaltaliaRepositoryException if it cannot be built
     * @throws RepositoryException if the node cannot be read
     */
    public DaltaliaObject getDaltaliaObject(Node node, String parentPath) throws DaltaliaRepositoryException, RepositoryException
    {
        return new DefaultTraversableDaltaliaObject<>(node, parentPath, this);
    }
}
