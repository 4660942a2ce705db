package org.daltalia.plugins.cart;

import javax.jcr.Node;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObjectFactory;
import org.daltalia.runtime.group.GroupsManager;

/**
 * Factory of the {@link Cart}s, stored in nodes of type daltalia:cart.
 */
public class CartFactory extends DefaultTraversableDaltaliaObjectFactory
{
    private GroupsManager _groupsManager;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        super.service(manager);
        _groupsManager = (GroupsManager) manager.lookup(GroupsManager.ROLE);
    }

    /**
     * @return the groups manager, to check the rights of a login through its groups
     */
    public GroupsManager getGroupsManager()
    {
        return _groupsManager;
    }

    @Override
    public Cart getDaltaliaObject(Node node, String parentPath)
    {
        return new Cart(node, parentPath, this);
    }
}
