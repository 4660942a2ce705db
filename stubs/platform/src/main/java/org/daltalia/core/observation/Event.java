/*
 * Stand-in of the Daltalia platform: an event that the observers observe.
 */
package org.daltalia.core.observation;

import java.util.Map;

import org.daltalia.core.user.UserIdentity;

/**
 * An event: its id, who caused it, and its arguments.
 */
public class Event
{
    private final String _id;
    private final UserIdentity _issuer;
    private final Map<String, Object> _arguments;

    /**
     * @param id the id, such as content.validated
     * @param issuer who caused it, or null
     * @param arguments the arguments, such as content
     */
    public Event(String id, UserIdentity issuer, Map<String, Object> arguments)
    {
        _id = id;
        _issuer = issuer;
        _arguments = arguments;
    }

    /**
     * @return the id
     */
    public String getId()
    {
        return _id;
    }

    /**
     * @return who caused it, or null
     */
    public UserIdentity getIssuer()
    {
        return _issuer;
    }

    /**
     * @return the arguments
     */
    public Map<String, Object> getArguments()
    {
        return _arguments;
    }
}
