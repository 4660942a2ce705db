/*
 * Stand-in of the Daltalia platform: the user directory, filled from the settings file:
 * user.LOGIN=Full name and user.LOGIN.email=address.
 */
package org.daltalia.core.user;

import org.daltalia.runtime.start.Host;

/**
 * The users.
 */
public class UserManager
{
    /** Avalon role */
    public static final String ROLE = UserManager.class.getName();

    /** The one population of the directory */
    public static final String POPULATION = "users";

    /**
     * @param identity a user
     * @return the user, or null if unknown
     */
    public User getUser(UserIdentity identity)
    {
        return getUser(identity.getLogin());
    }

    /**
     * @param login a login
     * @return the user, or null if unknown
     */
    public User getUser(String login)
    {
        String fullName = Host.getCurrent().getSettings().get("user." + login);
        return fullName == null ? null : new User(new UserIdentity(login, POPULATION), fullName, Host.getCurrent().getSettings().get("user." + login + ".email"));
    }
}
