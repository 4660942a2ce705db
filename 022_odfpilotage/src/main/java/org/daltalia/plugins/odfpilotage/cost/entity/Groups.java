package org.daltalia.plugins.odfpilotage.cost.entity;

/**
 * Data object that stores informations about groups.
 */
public class Groups
{
    /**
     * All three counts stay null until set; null means no value, not zero groups.
     */
    private Long _overriddenGroups;
    private Long _groupsToOpen;
    private Long _computedGroups;
    
    /**
     * Constructor
     */
    public Groups()
    {
        _groupsToOpen = null;
        _computedGroups = null;
    }
    
    /**
     * Getter for the overritten groups
     * @return the overritten groups
     */
    public Long getOverriddenGroups()
    {
        return _overriddenGroups;
    }
    
    /**
     * Setter for the overritten groups
     * @param overriddenGroups the overritten groups
     */
    public void setOverriddenGroups(Long overriddenGroups)
    {
        this._overriddenGroups = overriddenGroups;
    }
    
    /**
     * Getter for the needed groups
     * @return the needed groups
     */
    public Long getGroupsToOpen()
    {
        return _groupsToOpen;
    }
    
    /**
     * Setter for the needed groups
     * @param groupsToOpen the needed groups
     */
    public void setGroupsToOpen(Long groupsToOpen)
    {
        this._groupsToOpen = groupsToOpen;
    }
    
    /**
     * Getter for the computed groups
     * @return the computed groups
     */
    public Long getComputedGroups()
    {
        return _computedGroups;
    }
    
    /**
     * Setter for the computed groups
     * @param computedGroups the computed groups
     */
    public void setComputedGroups(Long computedGroups)
    {
        this._computedGroups = computedGroups;
    }
}
