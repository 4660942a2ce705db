/*
 * Stand-in of the Daltalia platform: a repository object whose children can be created.
 */
package org.daltalia.plugins.repository;

/**
 * A repository object whose children can be created, and whose changes can be saved.
 */
public interface ModifiableTraversableDaltaliaObject extends TraversableDaltaliaObject
{
    /**
     * @param name the child name
     * @param type the node type of the child
     * @param <A> the type of the child
     * @return the new child
     */
    <A extends DaltaliaObject> A createChild(String name, String type);

    /**
     * Saves the pending changes.
     */
    void saveChanges();
}
