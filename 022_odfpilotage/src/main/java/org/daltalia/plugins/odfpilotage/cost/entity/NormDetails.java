package org.daltalia.plugins.odfpilotage.cost.entity;

import java.util.Optional;

/**
 * Data object to store details about normDetails that are useful for the cost computation.
 */
public class NormDetails
{
    private String _label;
    private Long _effectiveMax;
    private Long _effectiveMinSup;
    
    /**
     * Constructor
     * @param effMax the maximal effective of this norm
     * @param effMinSup the minimal effective of this norm
     */
    public NormDetails(Long effMax, Long effMinSup)
    {
        // Used for nature-level limits, which have no norm to name.
        this(effMax, effMinSup, "");
        
    }
    
    /**
     * Constructor
     * @param effMax the maximal effective of this norm
     * @param effMinSup the minimal effective of this norm
     * @param label the label used to display the norm
     */
    public NormDetails(Long effMax, Long effMinSup, String label)
    {
        this._effectiveMax = effMax;
        this._effectiveMinSup = effMinSup;
        this._label = label;
    }
    
    /**
     * The minimal effective of this norm
     * @return the minimal effective of this norm or null if none
     */
    public Long getEffectiveMinSup()
    {
        return _effectiveMinSup;
    }
    
    /**
     * Defaults the min sup value to 1
     * @return the minimal effective of this norm. Default to 1 if none
     */
    public Long getEffectiveMinSupOrDefault()
    {
        // A missing minimum defaults to 1.
        return Optional.ofNullable(_effectiveMinSup).orElse(1l);
    }
    
    /**
     * The maximal effective of this norm or null if limitless
     * @return the maximal effective of this norm or null if limitless
     */
    public Long getEffectiveMax()
    {
        return _effectiveMax;
    }
    
    /**
     * Defaults the max value to Long.MAX_VALUE
     * @return the maximal effective of this norm. Default to Long.MAX_VALUE if none
     */
    public Long getEffectiveMaxOrDefault()
    {
        // A missing maximum means no upper bound. Adding to Long.MAX_VALUE overflows, so callers
        // should compare with it rather than compute with it.
        return Optional.ofNullable(_effectiveMax).orElse(Long.MAX_VALUE);
    }
    
    /**
     * The label used to display the norm
     * @return the label used to display the norm
     */
    public String getNormLabel()
    {
        return _label;
    }
}
