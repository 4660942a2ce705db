/*
 * Stand-in of the Daltalia platform: an object of the repository.
 */
package org.daltalia.plugins.repository;

/**
 * An object of the repository, known by an id "scheme://uuid".
 */
public interface DaltaliaObject
{
    /**
     * @return the id
     */
    String getId();

    /**
     * @return the name
     */
    String getName();
}
