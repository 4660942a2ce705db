/*
 * Stand-in of the Daltalia platform: the rights on the saved queries. A query is read by its author (property
 * daltalia:author, a login), by everybody when its daltalia:visibility is PUBLIC, and by the logins of its
 * daltalia:readers.
 */
package org.daltalia.plugins.queriesdirectory;

import java.util.Arrays;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;

/**
 * The queries directory.
 */
public class QueryDAO
{
    /** Avalon role */
    public static final String ROLE = QueryDAO.class.getName();

    /**
     * @param user a user, or null
     * @param query a query
     * @return true if the user may read the query
     */
    public boolean canRead(UserIdentity user, Query query)
    {
        if ("PUBLIC".equals(query.getString("daltalia:visibility")))
        {
            return true;
        }
        if (user == null)
        {
            return false;
        }
        try
        {
            return user.getLogin().equals(query.getString("daltalia:author"))
                || query.getNode().hasProperty("daltalia:readers")
                   && Arrays.stream(query.getNode().getProperty("daltalia:readers").getValues()).map(QueryDAO::_string).anyMatch(user.getLogin()::equals);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot read the rights of " + query.getId(), e);
        }
    }

    private static String _string(Value value)
    {
        try
        {
            return value.getString();
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot read a value", e);
        }
    }
}
