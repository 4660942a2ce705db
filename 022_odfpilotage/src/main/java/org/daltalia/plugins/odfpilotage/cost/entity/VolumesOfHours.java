package org.daltalia.plugins.odfpilotage.cost.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that holds volume of hours for an item.
 */
public class VolumesOfHours
{
    /**
     * Null until addOverriddenVolume is called.
     */
    private Double _originalVolumeOfHours;
    private Map<String, Double> _volumeOfHoursByNature;
    
    /**
     * Constructor
     */
    public VolumesOfHours()
    {
        _volumeOfHoursByNature = new HashMap<>();
    }
    
    /**
     * Get all volumes by teaching nature
     * @return a Map with a nature id as a key and a volume of hours as a value
     */
    public Map<String, Double> getVolumes()
    {
        return _volumeOfHoursByNature;
    }
    
    /**
     * Get volume of hours by id of teaching nature
     * @param natureId the id of teaching nature
     * @return the volume of hours for the given teaching nature
     */
    public Double getVolume(String natureId)
    {
        return _volumeOfHoursByNature.get(natureId);
    }
    
    /**
     * Add the volume of hours for a nature
     * @param natureId the id of the teaching nature
     * @param value the volume of hours for this nature
     */
    public void addVolume(String natureId, Double value)
    {
        // Replaces any volume already stored for the nature.
        _volumeOfHoursByNature.put(natureId, value);
    }
    
    /**
     * Add the overridden volume of hours for a nature
     * @param natureId the id of the teaching nature
     * @param value the volume of hours for this nature
     */
    public void addOverriddenVolume(String natureId, Double value)
    {
        // Only the value replaced by the most recent override is kept, whatever its nature. It is
        // null if that nature had no volume, and a second override records the first override's
        // value.
        this._originalVolumeOfHours = _volumeOfHoursByNature.get(natureId);
        _volumeOfHoursByNature.put(natureId, value);
    }
    
    /**
     * Get the non-overriden volume of hours
     * @return the volume of hours stored before the last override
     */
    public Double getOriginalVolumeOfHours()
    {
        return _originalVolumeOfHours;
    }
    
    /**
     * Add volume of hours for each different volume of hours by nature
     * @param volumesOfHours the volume of hours (by Nature) to add
     * @param weight the weight for this course
     */
    public void sum(VolumesOfHours volumesOfHours, Double weight)
    {
        Map<String, Double> volumeOfHoursByNature = volumesOfHours.getVolumes();
        
        for (String natureId: volumeOfHoursByNature.keySet())
        {
            // Example: 10 stored, adding 4 with weight 0.5 gives 12. A null weight or a null
            // volume throws NullPointerException.
            this._volumeOfHoursByNature.put(
                natureId,
                this._volumeOfHoursByNature.getOrDefault(natureId, 0d) + volumeOfHoursByNature.get(natureId) * weight
            );
        }
    }
    
    /**
     * Get total of volume of hours
     * @return the total of volume of hours
     */
    public Double getTotal() {
        // 0 when no volume was added.
        return _volumeOfHoursByNature.values()
                .stream()
                .reduce((double) 0, Double::sum);
    }
}
