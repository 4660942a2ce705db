package org.daltalia.plugins.odfpilotage.cost.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * An object to store data that must be overridden for the lifecyle version and the academic year.
 * Right now, three types of data can be overridden:
 * - The nbHours value in course parts
 * - The effectivesGlobal value in course parts
 * - The groups value in course parts
 */
public class OverriddenData
{
    private Map<String, Double> _volumeOfHours;
    private Map<String, Long> _groups;
    private Map<String, Long> _effectives;
    
    /**
     * Constructor
     * @param overriddenData the programItem ids and the corresponding overridden data.
     * <ul>
     *  <li>The key of the input map is the programItem id</li>
     *  <li>The value is a Map whose keys are the overridden fields (effectivesGlobal, groups or nbHours) and whose values are the overridden values</li>
     * </ul>
     */
    public OverriddenData(Map<String, Map<String, String>> overriddenData)
    {
        this._volumeOfHours = new HashMap<>();
        this._groups = new HashMap<>();
        this._effectives = new HashMap<>();
        
        // Keys of the outer map are content ids. Field names other than the three handled ones are
        // ignored.
        for (Map.Entry<String, Map<String, String>> json : overriddenData.entrySet())
        {
            String contentId = json.getKey();
            Map<String, String> overriddenValues = json.getValue();
            for (String key : overriddenValues.keySet())
            {
                switch (key)
                {
                    case "effectivesGlobal":
                        // Long.parseLong throws NumberFormatException for text that is not a whole
                        // number, such as "12.5", or for null, which aborts construction.
                        _effectives.put(contentId, Long.parseLong(overriddenValues.get(key)));
                        break;
                    case "groups":
                        // Same parsing rule as the effectives: whole numbers only.
                        _groups.put(contentId, Long.parseLong(overriddenValues.get(key)));
                        break;
                    case "nbHours":
                        // Decimal hours are accepted. Double.parseDouble throws
                        // NumberFormatException on bad text and NullPointerException on null.
                        _volumeOfHours.put(contentId, Double.parseDouble(overriddenValues.get(key)));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Constructor
     * If called without parameter, it will map to the version where the json data is empty (no value was overriden).
     */
    public OverriddenData()
    {
        // With an empty map every getter returns null.
        this(Map.of());
    }
    
    /**
     * Get the overridden volume of hours for an item
     * @param programItemId the item id (course part or course act)
     * @return The overridden volume of hours for the course part or course act, or null if not overridden
     */
    public Double getVolumeOfHours(String programItemId)
    {
        return _volumeOfHours.get(programItemId);
    }
    
    /**
     * Get the overridden effective for an item
     * @param programItemId the item id (course part or course act)
     * @return The overridden effective for the course part or course act, or null if not overridden
     */
    public Long getEffective(String programItemId)
    {
        return _effectives.get(programItemId);
    }

    /**
     * Get the overridden number of groups for an item
     * @param programItemId the item id (course part or course act)
     * @return The overridden number of groups for the course part or course act, or null if not overridden
     */
    public Long getNumberOfGroups(String programItemId)
    {
        return _groups.get(programItemId);
    }
}
