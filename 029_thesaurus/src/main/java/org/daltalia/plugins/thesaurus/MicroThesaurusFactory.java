/*
 * Creates a MicroThesaurus for a given repository node and path prefix, passing itself in so each
 * created object keeps its factory. MICROTHESAURUS_NODETYPE holds the node type name.
 */
package org.daltalia.plugins.thesaurus;

import javax.jcr.Node;

import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObjectFactory;

/**
 * Factory of {@link MicroThesaurus}
 */
public class MicroThesaurusFactory extends DefaultTraversableDaltaliaObjectFactory
{
    /** The nodetype of Thesaurus microthesaurus. */
    public static final String MICROTHESAURUS_NODETYPE = "daltalia:microthesaurus";

    @Override
    public MicroThesaurus getDaltaliaObject(Node node, String pathPrefix) throws DaltaliaRepositoryException
    {
        return new MicroThesaurus(node, pathPrefix, this);
    }

}
