/*
 * Builds a Thesaurus around a repository node of the thesaurus node type and hands itself to each
 * one as its factory.
 */
package org.daltalia.plugins.thesaurus;

import javax.jcr.Node;

import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObjectFactory;

/**
 * Factory of {@link Thesaurus}
 */
public class ThesaurusFactory extends DefaultTraversableDaltaliaObjectFactory
{
    /** The nodetype of a thesaurus. */
    public static final String THESAURUS_NODETYPE = "daltalia:thesaurus";

    /**
     * Each call wraps the given node in a new object; pathPrefix is the parent's path.
     */
    @Override
    public Thesaurus getDaltaliaObject(Node node, String pathPrefix) throws DaltaliaRepositoryException
    {
        return new Thesaurus(node, pathPrefix, this);
    }
}
