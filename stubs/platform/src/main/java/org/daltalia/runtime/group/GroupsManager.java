/*
 * Stand-in of the Daltalia platform: the groups, filled from the settings file: group.ID=login1,login2.
 */
package org.daltalia.runtime.group;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.daltalia.runtime.start.Host;

/**
 * The groups.
 */
public class GroupsManager
{
    /** Avalon role */
    public static final String ROLE = GroupsManager.class.getName();

    /**
     * @param login a login
     * @return the ids of the groups the user belongs to
     */
    public Set<String> getUserGroups(String login)
    {
        Set<String> groups = new HashSet<>();
        for (Map.Entry<String, String> entry : Host.getCurrent().getSettings().entrySet())
        {
            if (entry.getKey().startsWith("group.") && Arrays.asList(entry.getValue().split("\\s*,\\s*")).contains(login))
            {
                groups.add(entry.getKey().substring(6));
            }
        }
        return groups;
    }
}
