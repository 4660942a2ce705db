package org.daltalia.plugins.odfpilotage.cost.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.daltalia.odf.program.Program;

/**
 * Object storing all the effectives and hours volume informations when traversing a program during a cost calculation
 */
public class CostComputationData extends HashMap<String, ProgramItemData>
{
    /**
     * Holds its own copy of the programs, so the entries of the map and this set are separate
     * concerns: the map is filled during traversal, the set is fixed at construction.
     */
    private Set<Program> _computedPrograms;
    
    /**
     * Constructor
     * @param computedPrograms the programs that were used to compute the cost.
     */
    public CostComputationData(Collection<Program> computedPrograms)
    {
        // Copying into a set drops duplicate programs and keeps later changes to the caller's
        // collection out of this object.
        this._computedPrograms = new HashSet<>(computedPrograms);
    }
    
    /**
     * Get the programs that were computed during this cost computation.
     * @return a set of programs that were computed during this cost computation
     */
    public Set<Program> getComputedPrograms()
    {
        return _computedPrograms;
    }
}
