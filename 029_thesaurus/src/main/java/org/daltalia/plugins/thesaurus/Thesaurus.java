package org.daltalia.plugins.thesaurus;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObject;

/**
 * Represents a thesaurus, which contains microthesauri.
 */
public class Thesaurus extends DefaultTraversableDaltaliaObject<ThesaurusFactory>
{
    /**
     * Default constructor
     * @param node The node in the repository
     * @param pathPrefix The path of the direct parent to this node
     * @param factory The factory which created this object
     */
    public Thesaurus(Node node, String pathPrefix, ThesaurusFactory factory)
    {
        super(node, pathPrefix, factory);
    }

    /**
     * Get the display name of this thesaurus
     * @return the label or an empty string if not set.
     */
    public String getLabel()
    {
        try
        {
            return getNode().hasProperty(MicroThesaurus.PROPERTY_LABEL) ? getNode().getProperty(MicroThesaurus.PROPERTY_LABEL).getString() : "";
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error while getting title property.", e);
        }
    }
}
