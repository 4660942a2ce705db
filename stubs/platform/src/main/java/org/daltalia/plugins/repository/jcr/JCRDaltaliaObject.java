/*
 * Stand-in of the Daltalia platform: a repository object stored in a JCR node.
 */
package org.daltalia.plugins.repository.jcr;

import javax.jcr.Node;

import org.daltalia.plugins.repository.DaltaliaObject;

/**
 * A repository object stored in a JCR node.
 */
public interface JCRDaltaliaObject extends DaltaliaObject
{
    /**
     * @return the node
     */
    Node getNode();
}
