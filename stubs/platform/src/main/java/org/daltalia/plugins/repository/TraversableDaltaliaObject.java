/*
 * Stand-in of the Daltalia platform: a repository object with children.
 */
package org.daltalia.plugins.repository;

/**
 * A repository object with children.
 */
public interface TraversableDaltaliaObject extends DaltaliaObject
{
    /**
     * @param name a child name
     * @return true if the child exists
     */
    boolean hasChild(String name);

    /**
     * @param name a child name
     * @param <A> the type of the child
     * @return the child
     */
    <A extends DaltaliaObject> A getChild(String name);

    /**
     * @param <A> the type of the children
     * @return the children
     */
    <A extends DaltaliaObject> DaltaliaObjectIterable<A> getChildren();
}
