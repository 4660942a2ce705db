/*
 * Stand-in of the Daltalia platform: the user of the running request, set by the start's "user" command.
 */
package org.daltalia.core.user;

import org.daltalia.runtime.start.Host;

/**
 * Gives the current user.
 */
public class CurrentUserProvider
{
    /** Avalon role */
    public static final String ROLE = CurrentUserProvider.class.getName();

    /**
     * @return the current user, or null
     */
    public UserIdentity getUser()
    {
        String login = Host.getCurrent().getLogin();
        return login == null ? null : new UserIdentity(login, UserManager.POPULATION);
    }
}
