package org.daltalia.plugins.odfpilotage.cost.entity;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Class storing data for a program item
 */
public class ProgramItemData
{
    /**
     * Every component is null until set; the cache getters pass that null on to callers.
     */
    private Effectives _effectives = null;
    private VolumesOfHours _volumesOfHours = null;
    private EqTD _eqTD;
    private Double _weight;
    private Set<String> _pathes;
    private Groups _groups = null;
    private NormDetails _normDetails;

    private boolean _isCoursePart;
    
    /**
     * Constructor
     */
    public ProgramItemData()
    {
        _eqTD = null;
        _weight = null;
        _normDetails = null;
        _pathes = null;
        _isCoursePart = false;
    }
    
    /**
     * Get the effectives for the program item
     * @return the effectives for the program item
     */
    public Effectives getEffectives()
    {
        return _effectives;
    }
    
    /**
     * Set the effectives for the program item
     * @param effectives the effectives for the program item
     */
    public void setEffectives(Effectives effectives)
    {
        this._effectives = effectives;
    }
    
    /**
     * Get the volumes of hours for the program item
     * @return the volumes of hours for the program item
     */
    public VolumesOfHours getVolumesOfHours()
    {
        return _volumesOfHours;
    }
    
    /**
     * Set the volumes of hours for the program item
     * @param volumesOfHours the volumes of hours for the program item
     */
    public void setVolumesOfHours(VolumesOfHours volumesOfHours)
    {
        this._volumesOfHours = volumesOfHours;
    }
    
    /**
     * Get the groups details for the program item
     * @return the groups details for the program item
     */
    
    public Groups getGroups()
    {
        return _groups;
    }
    
    /**
     * Set the groups details for the program item
     * @param groups the groups details for the program item
     */
    public void setGroups(Groups groups)
    {
        this._groups = groups;
    }
    
    /**
     * Get the eqTD the program item
     * @return the eqTD for the program item
     */
    public EqTD getEqTD()
    {
        return _eqTD;
    }
    
    /**
     * Set the eqTD the program item
     * @param eqTD the eqTD to set
     */
    public void setEqTD(EqTD eqTD)
    {
        this._eqTD = eqTD;
    }
    
    /**
     * Getter for the weight
     * @return the weight of the program item
     */
    public Double getWeight()
    {
        return _weight;
    }
    
    /**
     * Setter for the weight
     * @param weight the weight of the program item
     */
    public void setWeight(Double weight)
    {
        this._weight = weight;
    }
    
    /**
     * Get all the heRatios for all program item paths
     * @return a map of the heRatio, associated with their paths
     */
    public Map<String, Optional<Double>> getHeRatios()
    {
        // One ratio per path that has a local effective; an item with no effectives gives an empty
        // map. The keys come from a key set, so toMap never meets a duplicate key.
        return Optional.ofNullable(_effectives)
            .map(Effectives::getLocalEffectiveByPath)
            .map(Map::keySet)
            .map(Collection::stream)
            .orElseGet(Stream::of)
            .collect(Collectors.toMap(Function.identity(), this::getHeRatio));
    }
    
    /**
     * Get the HE Ratio value for a Program Item path
     * @param programItemPath the path of the Program Item
     * @return the HE Radio for this path
     */
    public Optional<Double> getHeRatio(String programItemPath)
    {
        // A missing, null, zero or negative local effective gives an empty ratio, which avoids
        // division by zero.
        Optional<Double> localEffective = Optional.ofNullable(_effectives)
            .map(eff -> eff.getLocalEffective(programItemPath))
            .filter(eff -> eff > 0d);
        
        if (localEffective.isEmpty())
        {
            return Optional.empty();
        }
            
        // A missing EqTD, or a path without a prorated value, counts as 0, so the ratio is 0
        // rather than empty.
        Double proratedEqTD = Optional.ofNullable(_eqTD)
            .map(eqTD -> eqTD.getProratedEqTD(programItemPath))
            .orElse(0d);
        
        // Example: prorated EqTD 60 over a local effective of 20 gives 3.0.
        return Optional.of(proratedEqTD / localEffective.get());
    }
    
    /**
     * Get the paths for the program item
     * @return the paths for the program item
     */
    public Set<String> getPathes()
    {
        return _pathes;
    }
    
    /**
     * Set the pathes for the program item
     * @param pathes the paths for the program item
     */
    public void setPathes(Set<String> pathes)
    {
        this._pathes = pathes;
    }
    
    /**
     * Get the norm details applicable to this program item
     * @return the norm details applicable to this program item
     */
    public NormDetails getNormDetails()
    {
        return _normDetails;
    }
    
    /**
     * Set the norm details for the program item
     * @param normDetails the norm details for the program item
     */
    public void setNormDetails(NormDetails normDetails)
    {
        this._normDetails = normDetails;
    }

    /**
     * Check if the item is a course part
     * @return The course part boolean
     */
    public boolean isCoursePart()
    {
        return this._isCoursePart;
    }
    
    /**
     * Store if the item is of type Course Part
     * @param isCoursePart The course part boolean
     */
    public void setIsCoursePart(boolean isCoursePart)
    {
        this._isCoursePart = isCoursePart;
    }
}
