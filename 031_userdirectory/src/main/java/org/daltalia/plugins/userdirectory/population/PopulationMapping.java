package org.daltalia.plugins.userdirectory.population;

import java.util.List;
import java.util.Map;

/**
 * Class containing mapping definition attribute between daltalia user directory and a source
 */
public class PopulationMapping
{
    /** Mapping parameter to attribute. */
    public static final String MAPPING_ATTRIBUTE = "attribute";
    
    /**
     * This is the metadata name that identifies a user. It must also be a key of _mapping, since
     * the key attribute is looked up through it.
     */
    private String _id;
    
    /**
     * The outer key is the metadata name. Each inner map must hold MAPPING_ATTRIBUTE with a String
     * value, because callers cast it.
     */
    private Map<String, Map<String, Object>> _mapping;
    
    private List<String> _synchronizeField;

    /**
     * Get the metadata name identifying user within this source.
     * @return the _id
     */
    public String getId()
    {
        return _id;
    }

    /**
     * Set the metadata name identifying user within this source.
     * @param id the _id to set
     */
    public void setId(String id)
    {
        _id = id;
    }

    /**
     * Get the mapping between metadata name and attribute from this source. The inner map should contains, each mapping, at least these parameters :
     * <ul>
     *   <li>{@link #MAPPING_ATTRIBUTE} which is key attribute from this source. 
     * </ul>
     * @return the _mapping
     */
    public Map<String, Map<String, Object>> getMapping()
    {
        // The stored map itself is returned, so changes made by callers affect this mapping.
        return _mapping;
    }

    /**
     * Set the mapping between metadata name and attribute from this source. The inner map should contains, each mapping, at least these parameters :
     * <ul>
     *   <li>{@link #MAPPING_ATTRIBUTE} which is key attribute from this source. 
     * </ul>
     * @param mapping the mapping to set
     */
    public void setMapping(Map<String, Map<String, Object>> mapping)
    {
        // The given map is stored by reference, so later changes to it are seen here.
        _mapping = mapping;
    }

    /**
     * Get metadata to keep in sync with the source.
     * @return metadata to keep in sync with the source.
     */
    public List<String> getSynchronizeField()
    {
        return _synchronizeField;
    }

    /**
     * Set metadata to keep in sync with the source.
     * @param synchronizeField metadata to keep in sync with the source.
     */
    public void setSynchronizeField(List<String> synchronizeField)
    {
        this._synchronizeField = synchronizeField;
    }
}
