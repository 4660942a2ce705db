/*
 * Stand-in of the Daltalia platform: the user may not do what is asked.
 */
package org.daltalia.runtime.authentication;

/**
 * Access refused.
 */
public class AccessDeniedException extends Exception
{
    /**
     * @param message the message
     */
    public AccessDeniedException(String message)
    {
        super(message);
    }
}
