/*
 * Stand-in of the Daltalia platform: the rights on the saved queries. A query is read by its author (property
 * daltalia:author, a login), by everybody when its daltalia:visibility is PUBLIC, and by the logins of its
 * daltalia:readers.
 */
package org.daltalia.plugins.queriesdirectory;

import java.util.Arrays;

import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.repository.metadata.CompositeMetadata;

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
        CompositeMetadata metadata = query.getMetadata();
        if ("PUBLIC".equals(metadata.getString("visibility", null)))
        {
            return true;
        }
        return user != null && (user.getLogin().equals(metadata.getString("author", null)) || Arrays.asList(metadata.getStringArray("readers")).contains(user.getLogin()));
    }
}
