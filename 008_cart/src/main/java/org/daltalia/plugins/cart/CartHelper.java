package org.daltalia.plugins.cart;

import java.util.Set;

import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.ModifiableTraversableDaltaliaObject;

/**
 * Where the carts are stored, and the queries of the carts a user may read or write. The queries match
 * the rules of {@link Cart#canRead(String)} and {@link Cart#canWrite(String)}.
 */
public final class CartHelper
{
    private static final String __PLUGIN_NODE_NAME = "cart";
    private static final String __CARTS_NODE_NAME = "daltalia:carts";

    private CartHelper()
    {
        // static
    }

    /**
     * @param resolver the resolver
     * @return the node of the carts, created if missing
     */
    public static ModifiableTraversableDaltaliaObject getCartsNode(DaltaliaObjectResolver resolver)
    {
        ModifiableTraversableDaltaliaObject pluginsNode = resolver.resolveByPath("/daltalia:plugins");
        ModifiableTraversableDaltaliaObject pluginNode = _getOrCreate(pluginsNode, __PLUGIN_NODE_NAME);
        return _getOrCreate(pluginNode, __CARTS_NODE_NAME);
    }

    private static ModifiableTraversableDaltaliaObject _getOrCreate(ModifiableTraversableDaltaliaObject parent, String name)
    {
        if (parent.hasChild(name))
        {
            return parent.getChild(name);
        }
        ModifiableTraversableDaltaliaObject child = parent.createChild(name, "daltalia:unstructured");
        parent.saveChanges();
        return child;
    }

    /**
     * @param login a login
     * @param groups the user's groups
     * @return the XPath query of the carts the user may read
     */
    public static String getXPathQueryForReadAccess(String login, Set<String> groups)
    {
        return "//element(*, daltalia:cart)[" + _writeCondition(login, groups)
            + " or @" + Cart.VISIBILITY + " = 'PUBLIC'"
            + " or (@" + Cart.VISIBILITY + " != 'PRIVATE' and (" + _grantCondition(login, groups, Cart.CartProfile.READ_ACCESS) + "))]";
    }

    /**
     * @param login a login
     * @param groups the user's groups
     * @return the XPath query of the carts the user may write
     */
    public static String getXPathQueryForWriteAccess(String login, Set<String> groups)
    {
        return "//element(*, daltalia:cart)[" + _writeCondition(login, groups) + "]";
    }

    private static String _writeCondition(String login, Set<String> groups)
    {
        return "@" + Cart.AUTHOR + " = " + _literal(login) + " or " + _grantCondition(login, groups, Cart.CartProfile.WRITE_ACCESS);
    }

    private static String _grantCondition(String login, Set<String> groups, Cart.CartProfile profile)
    {
        StringBuilder condition = new StringBuilder("@" + Cart.grantProperty(profile, "Users") + " = " + _literal(login));
        for (String group : groups)
        {
            condition.append(" or @" + Cart.grantProperty(profile, "Groups") + " = " + _literal(group));
        }
        return condition.toString();
    }

    private static String _literal(String value)
    {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
