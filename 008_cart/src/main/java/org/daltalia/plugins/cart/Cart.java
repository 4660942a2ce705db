package org.daltalia.plugins.cart;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObject;

/**
 * A cart: contents, resources and queries gathered by its author, shared with users and groups.
 * The author reads and writes it. Users and groups granted WRITE_ACCESS write and read it. Users and
 * groups granted READ_ACCESS read it unless it is PRIVATE. Everybody reads a PUBLIC cart.
 */
public class Cart extends DefaultTraversableDaltaliaObject<CartFactory>
{
    /** The types of the elements of a cart */
    public enum CartElementType
    {
        /** a content */
        CONTENT,
        /** a resource */
        RESOURCE,
        /** a stored query */
        CARTQUERY
    }

    /** Who sees a cart besides its author and the users and groups granted write access */
    public enum Visibility
    {
        /** nobody else */
        PRIVATE,
        /** the users and groups granted read access */
        SHARED,
        /** everybody */
        PUBLIC
    }

    /** The rights that a cart grants */
    public enum CartProfile
    {
        /** read */
        READ_ACCESS,
        /** read and write */
        WRITE_ACCESS
    }

    static final String TITLE = "daltalia:title";
    static final String DESCRIPTION = "daltalia:description";
    static final String AUTHOR = "daltalia:author";
    static final String VISIBILITY = "daltalia:visibility";

    /**
     * @param node the node
     * @param parentPath the path of its parent
     * @param factory the factory
     */
    public Cart(Node node, String parentPath, CartFactory factory)
    {
        super(node, parentPath, factory);
    }

    /**
     * @return the title
     */
    public String getTitle()
    {
        return _getString(TITLE);
    }

    /**
     * @param title the title
     */
    public void setTitle(String title)
    {
        _setString(TITLE, title);
    }

    /**
     * @return the description
     */
    public String getDescription()
    {
        return _getString(DESCRIPTION);
    }

    /**
     * @param description the description
     */
    public void setDescription(String description)
    {
        _setString(DESCRIPTION, description);
    }

    /**
     * @return the login of the author
     */
    public String getAuthor()
    {
        return _getString(AUTHOR);
    }

    /**
     * @param author the login of the author
     */
    public void setAuthor(String author)
    {
        _setString(AUTHOR, author);
    }

    /**
     * @return the visibility
     */
    public Visibility getVisibility()
    {
        String visibility = _getString(VISIBILITY);
        return visibility == null ? Visibility.PRIVATE : Visibility.valueOf(visibility);
    }

    /**
     * @param visibility the visibility
     */
    public void setVisibility(Visibility visibility)
    {
        _setString(VISIBILITY, visibility.name());
    }

    /**
     * @param profile a profile
     * @return the logins granted it; a copy that the caller may change
     */
    public Set<String> getGrantedUsers(CartProfile profile)
    {
        return _getStrings(grantProperty(profile, "Users"));
    }

    /**
     * @param profile a profile
     * @param users the logins granted it
     */
    public void setGrantedUsers(CartProfile profile, Set<String> users)
    {
        _setStrings(grantProperty(profile, "Users"), users);
    }

    /**
     * @param profile a profile
     * @return the groups granted it; a copy that the caller may change
     */
    public Set<String> getGrantedGroups(CartProfile profile)
    {
        return _getStrings(grantProperty(profile, "Groups"));
    }

    /**
     * @param profile a profile
     * @param groups the groups granted it
     */
    public void setGrantedGroups(CartProfile profile, Set<String> groups)
    {
        _setStrings(grantProperty(profile, "Groups"), groups);
    }

    static String grantProperty(CartProfile profile, String kind)
    {
        return "daltalia:" + (profile == CartProfile.READ_ACCESS ? "read" : "write") + kind;
    }

    /**
     * @param login a login
     * @return true if the user may read the cart
     */
    public boolean canRead(String login)
    {
        return canWrite(login) || getVisibility() == Visibility.PUBLIC
            || getVisibility() != Visibility.PRIVATE && _isGranted(login, CartProfile.READ_ACCESS);
    }

    /**
     * @param login a login
     * @return true if the user may write the cart
     */
    public boolean canWrite(String login)
    {
        return login != null && login.equals(getAuthor()) || _isGranted(login, CartProfile.WRITE_ACCESS);
    }

    private boolean _isGranted(String login, CartProfile profile)
    {
        return getGrantedUsers(profile).contains(login)
            || !Collections.disjoint(getGrantedGroups(profile), _factory.getGroupsManager().getUserGroups(login));
    }

    /**
     * @param contentId the id of a content
     */
    public void addContent(String contentId)
    {
        _add("daltalia:contents", contentId);
    }

    /**
     * @param resourceId the id of a resource
     */
    public void addResource(String resourceId)
    {
        _add("daltalia:resources", resourceId);
    }

    /**
     * Adds a stored query, an element with an id of its own.
     * @param author the login of its author
     * @param title its title
     * @param description its description
     */
    public void addQuery(String author, String title, String description)
    {
        try
        {
            Node query = _node.addNode("query-" + UUID.randomUUID(), "daltalia:cartQuery");
            query.setProperty(AUTHOR, author);
            query.setProperty(TITLE, title);
            query.setProperty(DESCRIPTION, description);
            query.setProperty("daltalia:date", Calendar.getInstance());
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot add a query to the cart " + getId(), e);
        }
    }

    /**
     * @param id the id of the element: a content or resource id, or the id of a stored query
     * @param type its type
     */
    public void removeElement(String id, CartElementType type)
    {
        try
        {
            switch (type)
            {
                case CONTENT -> _remove("daltalia:contents", id);
                case RESOURCE -> _remove("daltalia:resources", id);
                default ->
                {
                    Node query = _node.getSession().getNodeByIdentifier(id);
                    if (query.getParent().isSame(_node))
                    {
                        query.remove();
                    }
                }
            }
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot remove the element " + id + " of the cart " + getId(), e);
        }
    }

    private void _add(String property, String value)
    {
        Set<String> values = _getStrings(property);
        values.add(value);
        _setStrings(property, values);
    }

    private void _remove(String property, String value)
    {
        Set<String> values = _getStrings(property);
        values.remove(value);
        _setStrings(property, values);
    }

    private String _getString(String property)
    {
        try
        {
            return _node.hasProperty(property) ? _node.getProperty(property).getString() : null;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot read " + property, e);
        }
    }

    private void _setString(String property, String value)
    {
        try
        {
            _node.setProperty(property, value);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot write " + property, e);
        }
    }

    private Set<String> _getStrings(String property)
    {
        try
        {
            Set<String> values = new LinkedHashSet<>();
            if (_node.hasProperty(property))
            {
                for (Value value : _node.getProperty(property).getValues())
                {
                    values.add(value.getString());
                }
            }
            return values;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot read " + property, e);
        }
    }

    private void _setStrings(String property, Set<String> values)
    {
        try
        {
            _node.setProperty(property, values.toArray(new String[0]));
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot write " + property, e);
        }
    }

    @Override
    public String toString()
    {
        return getId() + Arrays.asList(getTitle());
    }
}
