package org.daltalia.plugins.odfpilotage.cost.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Data object to store EqTD informations
 */
public class EqTD
{
    private Map<String, Double> _globalEqTD;
    private Map<String, Double> _proratedEqTD;
    private Map<String, Double> _localEqTD;
    private Set<String> _heldList;
    
    /**
     * Constructor
     */
    public EqTD()
    {
        _globalEqTD = new HashMap<>();
        _proratedEqTD = new HashMap<>();
        _localEqTD = new HashMap<>();
        _heldList = new HashSet<>();
    }
    
    /**
     * Getter for the global EqTD of an item (either a Course Part or a Program).
     * This value is the sum of the EqTD of the coursepart option (equal to the EqTD for a basic Course Part, varying for optional Course Parts)
     * 
     * (in the sense that students should not be taught twice in the same year to the same items, except optional ones)
     * @return the value of the EqTD
     */
    public Double getGlobalEqTD()
    {
        // Sum of all options; 0 when no option was added.
        return _globalEqTD.values()
                .stream()
                .reduce((double) 0, Double::sum);
    }
    
    /**
     * Get the global EqTD (per option) for all the options of the same item.
     * @return a map of the global EqTD of all options.
     */
    public Map<String, Double> getAllGlobalEqTD()
    {
        return _globalEqTD;
    }
    
    /**
     * Add an option to the global EqTD
     * @param coursePartId the id of the course part
     * @param eqTD the global EqTD of the option
     */
    public void addGlobalEqTD(String coursePartId, Double eqTD)
    {
        // An option added again under the same course part id replaces its value rather than
        // adding to it.
        _globalEqTD.put(coursePartId, eqTD);
    }
    
    /**
     * Add an EqTD for an item (Program Item) by its program item path
     * @param programItemPath the path of the Program Item
     * @param eqTD the calculated EqTD
     */
    public void addProratedEqTD(String programItemPath, Double eqTD)
    {
        _proratedEqTD.put(programItemPath, eqTD);
    }
    
    /**
     * Get the EqTD for an item (Program Item) by its parent program item path.
     * Return 0 if the programItemPath doesn't exist.
     * @param programItemPath the path of the Program Item
     * @return the calculated EqTD for the given path
     */
    public Double getProratedEqTD(String programItemPath)
    {
        // 0 for an unknown path, never null.
        return _proratedEqTD.getOrDefault(programItemPath, 0d);
    }
    
    /**
     * Get all prorated EqTDs for all the paths
     * @return a map of the paths with their prorated EqTD
     */
    public Map<String, Double> getProratedEqTD()
    {
        return _proratedEqTD;
    }
    
    /**
     * Store a local eqTD for a Program Item path
     * @param programItemPath the path of the Program Item
     * @param eqTD the local eqTD value for this path
     */
    public void addLocalEqTD(String programItemPath, Double eqTD)
    {
        _localEqTD.put(programItemPath, eqTD);
    }
    
    /**
     * Set the local eqtd for a Course Part
     * @param itemPath the item path
     * @param held true if the Course Part is taught this year
     */
    public void addLocalEqTD4CoursePart(String itemPath, boolean held)
    {
        // Must be called after the global EqTD options are set, since the share is read from
        // getGlobalEqTD at this point.
        if (held)
        {
            _heldList.add(itemPath);
            
            // If held, update the local eqtd for each previous path, including the current one
            Double coursePartLocalEqTD = getGlobalEqTD() / _heldList.size();
            for (String heldPath: _heldList)
            {
                _localEqTD.put(heldPath, coursePartLocalEqTD);
            }
        }
        else
        {
            // No local eqtd if the item has no held option.
            // The "held" attribute refers to the item itself and not the option even is the option is a coursepart children.
            _localEqTD.put(itemPath, 0d);
        }
    }
    
    /**
     * Get the local eqTD value for a Program Item path
     * @param programItemPath the path of the Program Item
     * @return the local eqTD value for this path
     */
    public Double getLocalEqTD(String programItemPath)
    {
        // 0 for an unknown path, never null.
        return _localEqTD.getOrDefault(programItemPath, 0d);
    }
    
    /**
     * Get all local eqTDs for all the paths
     * @return a map of the paths with their local eqTD
     */
    public Map<String, Double> getLocalEqTD()
    {
        return _localEqTD;
    }
    
    /**
     * Sum two EqTDs
     * @param eqTD the other eqTD to add
     */
    public void sum(EqTD eqTD)
    {
        // Options are merged by course part id, so one shared by both sides counts once in
        // getGlobalEqTD. Prorated and local values are not merged.
        this._globalEqTD.putAll(eqTD.getAllGlobalEqTD());
    }
}
