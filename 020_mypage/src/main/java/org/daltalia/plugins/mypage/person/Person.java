package org.daltalia.plugins.mypage.person;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Person
 */
public class Person
{

    /**
     * The person full dn
     */
    protected String _dn;

    /**
     * The person username
     */
    protected String _username;

    /**
     * The person full name
     */
    protected String _name;

    /**
     * All the attributes
     */
    protected Map<String, List<String>> _attributes;

    /**
     * Default constructor
     */
    public Person()
    {
        // Empty strings and an empty mutable map keep getters non-null until a setter or the other
        // constructor supplies null.
        this("", "", "", new HashMap<String, List<String>>());
    }

    /**
     * Constructor
     * @param dn dn for cms
     * @param username the username
     * @param name the name
     * @param attributes the attributes
     */
    public Person(String dn, String username, String name, Map<String, List<String>> attributes)
    {
        _dn = dn;
        _username = username;
        _name = name;
        // The map is stored by reference, so later changes by the caller show through.
        _attributes = attributes;
    }

    /**
     * @return the dn
     */
    public String getDn()
    {
        return _dn;
    }
    
    /**
     * @param dn will set the dn
     */
    public void setDn(String dn)
    {
        _dn = dn;
    }
    
    /**
     * @return the username
     */
    public String getUsername()
    {
        return _username;
    }
    
    /**
     * @param username will set the username
     */
    public void setUsername(String username)
    {
        _username = username;
    }
    
    /**
     * @return the name
     */
    public String getName()
    {
        return _name;
    }
    
    /**
     * @param name will set the name
     */
    public void setName(String name)
    {
        _name = name;
    }

    /**
     * Get the attributes of this user
     * @return the map of attributes
     */
    public Map<String, List<String>> getAttributes()
    {
        // Returns the stored map itself; each key maps to a list to hold multi-valued attributes.
        return _attributes;
    }
    
    /**
     * Set attributes map
     * @param attributes the attributes map
     */
    public void setAttributes(Map<String, List<String>> attributes)
    {
        _attributes = attributes;
    }
}
