/*
 * Stand-in of the Daltalia platform: an id or path that resolves to nothing.
 */
package org.daltalia.plugins.repository;

/**
 * No object for an id or path.
 */
public class UnknownDaltaliaObjectException extends DaltaliaRepositoryException
{
    /**
     * @param message the message
     * @param cause the cause
     */
    public UnknownDaltaliaObjectException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
