/*
 * Stand-in of the Daltalia platform: a repository failure.
 */
package org.daltalia.plugins.repository;

/**
 * A repository failure.
 */
public class DaltaliaRepositoryException extends RuntimeException
{
    /**
     * @param message the message
     * @param cause the cause
     */
    public DaltaliaRepositoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
