package org.daltalia.plugins.thesaurus;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObject;

/**
 * Represents a Microthesaurus which contains the thesaurus elements.
 */
public class MicroThesaurus extends DefaultTraversableDaltaliaObject<MicroThesaurusFactory>
{
    /** The property holding the display name of this microthesaurus. */
    public static final String PROPERTY_LABEL = "daltalia-internal:label";
    
    /** The name of the candidates root */
    public static final String CANDIDATES_ROOT_CHILD_RELATIVE_PATH = "daltalia:candidates";
    
    /**
     * Default constructor
     * @param node The node in the repository
     * @param pathPrefix The path of the direct parent to this node
     * @param factory The factory which created this object
     */
    public MicroThesaurus(Node node, String pathPrefix, MicroThesaurusFactory factory)
    {
        super(node, pathPrefix, factory);
    }
    
    /**
     * Set the display name of this microthesaurus
     * @param label The label to set, or null to set an empty label
     */
    public void setLabel(String label)
    {
        try
        {
            // A null label is stored as an empty string, so getLabel returns "" for both a cleared
            // and a never-set label.
            getNode().setProperty(PROPERTY_LABEL, label != null ? label : "");
        }
        catch (RepositoryException e)
        {
            // Repository errors are rethrown unchecked, so callers need no checked exception
            // handling.
            throw new DaltaliaRepositoryException("Error while setting title property.", e);
        }
    }
    
    /**
     * Get the display name of this microthesaurus
     * @return the label or an empty string if not set.
     */
    public String getLabel()
    {
        try
        {
            // A missing property returns "" instead of letting getProperty throw.
            if (!getNode().hasProperty(PROPERTY_LABEL))
            {
                return "";
            }
            
            return getNode().getProperty(PROPERTY_LABEL).getValue().getString();
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error while getting title property.", e);
        }
    }

}
