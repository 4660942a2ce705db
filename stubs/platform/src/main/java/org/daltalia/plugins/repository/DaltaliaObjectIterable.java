/*
 * Stand-in of the Daltalia platform: the objects a query or a traversal gives.
 */
package org.daltalia.plugins.repository;

/**
 * Repository objects.
 * @param <A> their type
 */
public interface DaltaliaObjectIterable<A> extends Iterable<A>
{
    /**
     * @return the number of objects
     */
    long getSize();
}
