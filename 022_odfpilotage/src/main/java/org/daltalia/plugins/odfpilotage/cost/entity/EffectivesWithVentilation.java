package org.daltalia.plugins.odfpilotage.cost.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Class to store Effective calculation AND ventilation by steps
 */
public class EffectivesWithVentilation
{
    /**
     * Define enum type used for the effectives
     *
     */
    public enum TYPE {LOCAL, GLOBAL}
    
    /**
     * Every add updates both a total and the matching per-step value, so each total equals the sum
     * of its per-step values.
     */
    private Double _globalEffective;
    private Double _localEffective;
    private Map<String, Effectives> _effectiveByStep;
    
    /**
     * Constructor
     */
    public EffectivesWithVentilation()
    {
        _localEffective = 0.0;
        _globalEffective = 0.0;
        _effectiveByStep = new HashMap<>();
    }
    
    /**
     * Feed the clone with the effectives by step of this object multiplied by a given weight
     * @param weight the weight
     * @param clone the clone to feed
     * @param type this variable type
     */
    public void cloneWithWeight(double weight, EffectivesWithVentilation clone, TYPE type)
    {
        // Adds onto whatever the clone already holds, and only the chosen type. For example,
        // weight 0.5 with step values 10 and 4 adds 5 and 2 to the clone's steps and 7 to its
        // total.
        if (type == TYPE.GLOBAL)
        {
            for (Entry<String, Effectives> entry : _effectiveByStep.entrySet())
            {
                clone.add(entry.getValue().getComputedGlobalEffective() * weight, entry.getKey(), TYPE.GLOBAL);
            }
        }
        else
        {
            for (Entry<String, Effectives> entry : _effectiveByStep.entrySet())
            {
                clone.add(entry.getValue().getCalculatedLocalEffective() * weight, entry.getKey(), TYPE.LOCAL);
            }
        }

    }
    
    /**
     * Add a computed effective in object
     * @param effective the effective
     * @param step the step
     * @param type this effective type
     */
    public void add(Double effective, String step, EffectivesWithVentilation.TYPE type)
    {
        if (type == TYPE.GLOBAL)
        {
            // A null effective fails on unboxing here, before any step is touched.
            _globalEffective += effective;
            // getOrDefault returns a new Effectives that is not yet in the map, so the put below
            // is needed to keep it.
            Effectives currentEffective = _effectiveByStep.getOrDefault(step, new Effectives());
            currentEffective.setComputedGlobalEffective(effective + currentEffective.getComputedGlobalEffective());
            _effectiveByStep.put(step, currentEffective);
        }
        else 
        {
            _localEffective += effective;
            Effectives currentEffective = _effectiveByStep.getOrDefault(step, new Effectives());
            currentEffective.setComputedLocalEffective(effective + currentEffective.getCalculatedLocalEffective());
            _effectiveByStep.put(step, currentEffective);
        }
    }
    
    /**
     * Add an already computed EffectiveWithVentilation to the current one
     * @param effectiveWithVentilation the effective to add
     * @param type the effective type to add (i.e. GLOBAL --> adds globals values...)
     */
    public void add(EffectivesWithVentilation effectiveWithVentilation, EffectivesWithVentilation.TYPE type)
    {
        // Only the values of the given type are taken from the argument; its other type is
        // ignored.
        if (type == TYPE.GLOBAL)
        {
            _globalEffective += effectiveWithVentilation.getGlobalEffective();
            // The getter returns a new map, so iterating it does not touch the argument's internal
            // state.
            for (Entry<String, Double> effectiveForStep : effectiveWithVentilation.getEffectiveByStepGlobal().entrySet())
            {
                Effectives currentEffective = _effectiveByStep.getOrDefault(effectiveForStep.getKey(), new Effectives());
                currentEffective.setComputedGlobalEffective(effectiveForStep.getValue() + currentEffective.getComputedGlobalEffective());
                _effectiveByStep.put(effectiveForStep.getKey(), currentEffective);
            }
        }
        else 
        {
            _localEffective += effectiveWithVentilation.getLocalEffective();
            for (Entry<String, Double> effectiveForStep : effectiveWithVentilation.getEffectiveByStepLocal().entrySet())
            {
                Effectives currentEffective = _effectiveByStep.getOrDefault(effectiveForStep.getKey(), new Effectives());
                currentEffective.setComputedLocalEffective(effectiveForStep.getValue() + currentEffective.getCalculatedLocalEffective());
                _effectiveByStep.put(effectiveForStep.getKey(), currentEffective);
            }
        }
    }
    
    /**
     * Getter for the stored globalEffective
     * @return the stored globalEffective
     */
    public Double getGlobalEffective()
    {
        return _globalEffective;
    }
    
    /**
     * Getter for the stored localEffective
     * @return the localEffective
     */
    public double getLocalEffective()
    {
        return _localEffective;
    }
    
    /**
     * Getter for the store effectives by steps (global)
     * @return the globalEffective by step
     */
    public Map<String, Double> getEffectiveByStepGlobal()
    {
        // A new map is built on every call. Changing it does not affect this object, and it lists
        // every recorded step, including steps only the local type has touched.
        Map<String, Double> effectiveByStepGlobal = new HashMap<>();
        for (Entry<String, Effectives> effectives : _effectiveByStep.entrySet())
        {
            effectiveByStepGlobal.put(effectives.getKey(), effectives.getValue().getComputedGlobalEffective());
        }
        
        return effectiveByStepGlobal;
    }
    
    /**
     * Getter for the store effectives by steps (local)
     * @return the localEffective by step
     */
    public Map<String, Double> getEffectiveByStepLocal()
    {
        Map<String, Double> effectiveByStepLocal = new HashMap<>();
        for (Entry<String, Effectives> effectives : _effectiveByStep.entrySet())
        {
            effectiveByStepLocal.put(effectives.getKey(), effectives.getValue().getCalculatedLocalEffective());
        }
        
        return effectiveByStepLocal;
    }

}
