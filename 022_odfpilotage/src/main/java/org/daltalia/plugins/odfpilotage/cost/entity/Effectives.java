package org.daltalia.plugins.odfpilotage.cost.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

/**
 * Effectives for a Program or a ProgramItem.
 */
public class Effectives
{
    /**
     * An empty Optional means no value was set, which is distinct from a value of 0.
     */
    private Optional<Double> _overriddenEffective;
    private Optional<Double> _enteredEffective;
    private Optional<Double> _estimatedEffective;
    private Map<String, Double> _estimatedEffectiveByPath;
    private Optional<Double> _computedEffective;
    private Map<String, Double> _computedEffectiveByStep;
    private Map<String, Double> _localEffectiveByPath;
    private Integer _nbOccurrences;
    private boolean _isInconsistentWithParent;
    
    /**
     * Constructor
     */
    public Effectives()
    {
        _overriddenEffective = Optional.empty();
        _enteredEffective = Optional.empty();
        _estimatedEffective = Optional.empty();
        _estimatedEffectiveByPath = new HashMap<>();
        _computedEffective = Optional.empty();
        _computedEffectiveByStep = new HashMap<>();
        _localEffectiveByPath = new HashMap<>();
        // Starting at 1 keeps the divisions by nbOccurrences in add and sum defined.
        _nbOccurrences = 1;
        _isInconsistentWithParent = false;
    }
    
    /**
     * Creates an independant copy of current effectives with the weight applied to all the values (entered, estimated, computed).
     * @param weight the weight to apply
     * @return a copy of the effectives with each value multiplied by the weight.
     */
    public Effectives cloneWithWeight(double weight)
    {
        Effectives clone = new Effectives();
        
        // The local effectives, nbOccurrences and inconsistency flag are not copied: the clone has
        // none, 1 and false. Totals are rebuilt through the add methods. Example: path "a" at 40
        // with weight 0.5 gives 20 in the clone.
        clone.setOverriddenEffective(_overriddenEffective.map(eff -> eff * weight));
        clone.setEnteredEffective(_enteredEffective.map(eff -> eff * weight));
        for (Entry<String, Double> entry: _estimatedEffectiveByPath.entrySet())
        {
            clone.addEstimatedEffective(entry.getKey(), entry.getValue() * weight);
        }
        for (Entry<String, Double> entry: _computedEffectiveByStep.entrySet())
        {
            clone.addComputedEffective(entry.getKey(), entry.getValue() * weight);
        }
        return clone;
    }
    
    /**
     * If this program item is used for a common item, this contains the number of time it is used
     *   Otherwise this is 1.
     * @param nbOccurrences the number of occurrences of the item
     */
    public void setNbOccurrences(Integer nbOccurrences)
    {
        // Zero becomes 1 so later divisions never divide by zero. A null argument throws
        // NullPointerException on unboxing.
        this._nbOccurrences = nbOccurrences == 0 ? 1 : nbOccurrences;
    }

    /**
     * If this program item is used for a common item, this contains the number of time it is used
     * @return the number of frequencies of the program item.
     */
    public Integer getNbOccurrences()
    {
        return _nbOccurrences;
    }
    
    /**
     * Set the overridden overriden effective
     * @param overriddenEffective the overridden effective. Can be empty.
     */
    public void setOverriddenEffective(Optional<Double> overriddenEffective)
    {
        this._overriddenEffective = overriddenEffective;
    }
    
    /**
     * Set the entered effective.
     * @param enteredEffective the entered effective. Can be empty.
     */
    public void setEnteredEffective(Optional<Double> enteredEffective)
    {
        this._enteredEffective = enteredEffective;
    }
    
    /**
     * Add an estimated effective, summed up with the one already stored for the same path.
     * @param itemPath the path from parent item (with nb occurences appended)
     * @param estimatedEffective the effective to add
     */
    public void addEstimatedEffective(String itemPath, Double estimatedEffective)
    {
        // Keeps the total and the per-path values in step. Example: adding 10 then 5 to "p" and 3
        // to "q" gives "p" = 15, "q" = 3, total 18. A null effective throws NullPointerException.
        this._estimatedEffective = Optional.of(Double.sum(_estimatedEffective.orElse(0d), estimatedEffective));
        this._estimatedEffectiveByPath.put(itemPath, estimatedEffective + _estimatedEffectiveByPath.getOrDefault(itemPath, 0d));
    }
    
    /**
     * Add a computed effective for a given step, typically a year
     * @param step the step to which the effective was computed, typically a year
     * @param computedEffective the computed effective
     */
    public void addComputedEffective(String step, Double computedEffective)
    {
        // Same bookkeeping as addEstimatedEffective, keyed by step instead of path.
        this._computedEffective = Optional.of(Double.sum(_computedEffective.orElse(0d), computedEffective));
        this._computedEffectiveByStep.put(step, computedEffective + _computedEffectiveByStep.getOrDefault(step, 0d));
    }
    
    /**
     * Add the local effective for a program item path
     *   (The local effective does not sum up the descedant effectives: it is an estimation of the proportion of students followed by this item path only)
     * @param itemPath the path from parent item (with nb occurences appended)
     * @param localEffective the local module effectives
     */
    public void addLocalEffective(String itemPath, Double localEffective)
    {
        // Replaces any value already stored for the path, unlike the estimated and computed
        // effectives, which add up.
        this._localEffectiveByPath.put(itemPath, localEffective);
    }
    
    /**
     * Add an effective to the current value.
     * The effectives added are the effectives of a child of the current program item data.
     * @param effectivesToAdd The effectives to aggregate
     * @param nameInPath the name of the child
     */
    public void add(Effectives effectivesToAdd, String nameInPath)
    {
        // Estimated effectives are only aggregated when the current effective is neither overridden nor entered
        if (_overriddenEffective.isEmpty() && _enteredEffective.isEmpty())
        {
            // If overridden or entered, the child effective is taken but divided by its nbOccurrences
            Optional<Double> parentLocalEffectives = effectivesToAdd.getOverriddenEffective()
                    .or(effectivesToAdd::getEnteredEffective)
                    .map(eff -> eff / effectivesToAdd.getNbOccurrences());
            // An overridden or entered child value takes precedence over its own estimated paths.
            // Example: entered 30 with 3 occurrences adds 10 under nameInPath.
            if (parentLocalEffectives.isPresent())
            {
                addEstimatedEffective(nameInPath, parentLocalEffectives.get());
            }
            else
            {
                // The paths are modified by appending the child path, and summed up if the path was already in the list
                for (Entry<String, Double> entry: effectivesToAdd.getEstimatedEffectiveByPath().entrySet()) 
                {
                    // Example: child path "x" under child name "c" becomes "x/c". Equal resulting
                    // keys from several children are summed.
                    addEstimatedEffective(entry.getKey() + "/" + nameInPath, entry.getValue());
                }
            }
        }
        // Computed effectives are always aggregated, whatever is overridden or entered here, and
        // are not divided by nbOccurrences.
        for (Entry<String, Double> entry: effectivesToAdd.getComputedEffectiveByStep().entrySet()) 
        {
            addComputedEffective(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Sum two Effectives from two programs.
     * In this context the effectives to add are not from child in a given program.
     * @param effectivesToAdd the other effectives to add to the current effectives
     */
    public void sum(Effectives effectivesToAdd)
    {
        // Keys are kept as they are, but each value is divided by the other side's nbOccurrences.
        // Example: a path at 60 with 3 occurrences adds 20. Overridden and entered values are not
        // carried over.
        for (Entry<String, Double> entry: effectivesToAdd.getEstimatedEffectiveByPath().entrySet()) 
        {
            addEstimatedEffective(entry.getKey(), entry.getValue() / effectivesToAdd.getNbOccurrences());
        }
        for (Entry<String, Double> entry: effectivesToAdd.getComputedEffectiveByStep().entrySet()) 
        {
            addComputedEffective(entry.getKey(), entry.getValue() / effectivesToAdd.getNbOccurrences());
        }
    }
    
    /**
     * Get the entered effective
     * @return the entered effective. Can be empty.
     */
    public Optional<Double> getEnteredEffective()
    {
        return _enteredEffective;
    }
    
    /**
     * Get the overridden effective
     * @return the overridden effective. Can be empty.
     */
    public Optional<Double> getOverriddenEffective()
    {
        return _overriddenEffective;
    }
    
    /**
     * Get the aggregated estimated effective.
     * @return the total of estimated effective or empty if no estimated effective.
     */
    public Optional<Double> getEstimatedEffective()
    {
        return _estimatedEffective;
    }
    
    /**
     * Return the map of estimated effectives added in each item.
     * @return the effectives indexed by their program item path from the aggregated program item
     */
    public Map<String, Double> getEstimatedEffectiveByPath() {
        // Returns the stored map, so changes through it bypass the running total in
        // _estimatedEffective.
        return _estimatedEffectiveByPath;
    }
    
    /**
     * Return whether the total estimated effective of the children is inconsistent with the parent's entered effective
     * @return true if inconsistent, false otherwise
     */
    public boolean isInconsistentWithParent()
    {
        return this._isInconsistentWithParent;
    }
    
    /**
     * Sets whether the total estimated effective of the children is inconsistent with the parent's entered effective
     * @param isInconsistentWithParent true if inconsistent, false otherwise
     */
    public void setInconsistentWithParent(boolean isInconsistentWithParent)
    {
        this._isInconsistentWithParent = isInconsistentWithParent;
    }
    
    /**
     * Get the total computed effective.
     * @return the total of computed effective or empty if no computed effective.
     */
    public Optional<Double> getComputedEffective()
    {
        return _computedEffective;
    }
    
    /**
     * Return the map of computed effectives by step.
     * @return the computed effectives indexed by their step
     */
    public Map<String, Double> getComputedEffectiveByStep() {
        return _computedEffectiveByStep;
    }
    
    /**
     * Get the local effective as computed for a path
     * @param programItemPath the path of the program item in the program
     * @return the local effective as computed for the given path (can be null)
     */
    public Double getLocalEffective(String programItemPath)
    {
        return _localEffectiveByPath.get(programItemPath);
    }
    
    /**
     * Return the map of local effectives added in each item.
     * @return the effectives indexed by their program item path from the aggregated program item
     */
    public Map<String, Double> getLocalEffectiveByPath() {
        return _localEffectiveByPath;
    }
}
