/*
 * Stand-in of the Daltalia platform: the objects a query or a traversal gives.
 */
package org.daltalia.plugins.repository;

/**
 * Repository objects.
 * @param <A> their type
 */
public interface DaltaliaObjectIterable<A> extends Iterable<A>, java.util.Iterator<A>, AutoCloseable
{
    /**
     * @return the number of objects
     */
    long getSize();

    /**
     * @param count how many objects the iteration skips
     */
    void skip(long count);

    @Override
    void close();
}
