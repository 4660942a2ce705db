/*
 * Computes teaching costs (student effectives, volumes of hours and eqTD) for a set of programs,
 * or for the programs of an org unit, by walking each program's tree of containers, course lists,
 * courses and course parts, with all results kept in one CostComputationDataCache keyed by item id
 * and by path. The first pass, _searchAndComputeCourseParts, visits each item once and fills
 * paths, estimated effectives, weights, aggregated hours and each course part's global eqTD. The
 * second pass, _computeLocalValues, reads those values per path to set local effectives, held
 * flags and prorated eqTD. An optional consistency check and an optional completion of unreached
 * course-part paths follow, and _localEqTD then sums local eqTD bottom-up. service must run first,
 * because every computation uses the four looked-up helpers.
 */
package org.daltalia.plugins.odfpilotage.cost;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.repository.Content;
import org.daltalia.odf.ODFHelper;
import org.daltalia.odf.ProgramItem;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.courselist.CourseList.ChoiceType;
import org.daltalia.odf.coursepart.CoursePart;
import org.daltalia.odf.enumeration.OdfReferenceTableHelper;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.plugins.odfpilotage.cost.entity.CostComputationData;
import org.daltalia.plugins.odfpilotage.cost.entity.CostComputationDataCache;
import org.daltalia.plugins.odfpilotage.cost.entity.Effectives;
import org.daltalia.plugins.odfpilotage.cost.entity.EqTD;
import org.daltalia.plugins.odfpilotage.cost.entity.Groups;
import org.daltalia.plugins.odfpilotage.cost.entity.NormDetails;
import org.daltalia.plugins.odfpilotage.cost.entity.OverriddenData;
import org.daltalia.plugins.odfpilotage.cost.entity.ProgramItemData;
import org.daltalia.plugins.odfpilotage.cost.entity.VolumesOfHours;
import org.daltalia.plugins.odfpilotage.cost.eqtd.EqTDComputationMode;
import org.daltalia.plugins.odfpilotage.cost.eqtd.EqTDComputationModeExtensionPoint;
import org.daltalia.plugins.odfpilotage.helper.PilotageHelper;
import org.daltalia.plugins.odfpilotage.helper.PilotageHelper.StepHolderStatus;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Service that computes the costs for a catalog (all programs, OrgUnit)
 */
public class CostComputationComponent extends AbstractLogEnabled implements Component, Serviceable
{
    /** The role */
    public static final String ROLE = CostComputationComponent.class.getName();
    
    /**
     * Attribute read in _computeEffectives as the entered estimated effective; its value is cast
     * to Long, then widened to Double.
     */
    private static final String __EFFECTIF_ESTIMATED = "numberOfStudentsEstimated";
    
    /**
     * Helpers set only by service(); the compute methods dereference them without a check, so
     * service must run before any computation.
     */
    private OdfReferenceTableHelper _refTableHelper;
    private PilotageHelper _pilotageHelper;
    private ODFHelper _odfHelper;
    private EqTDComputationModeExtensionPoint _eqTDComputationModeEP;
    
    public void service(ServiceManager manager) throws ServiceException
    {
        _refTableHelper = (OdfReferenceTableHelper) manager.lookup(OdfReferenceTableHelper.ROLE);
        _pilotageHelper = (PilotageHelper) manager.lookup(PilotageHelper.ROLE);
        _odfHelper = (ODFHelper) manager.lookup(ODFHelper.ROLE);
        _eqTDComputationModeEP = (EqTDComputationModeExtensionPoint) manager.lookup(EqTDComputationModeExtensionPoint.ROLE);
    }

    /**
     * Computes the costs of programs pointing to the given OrgUnit and returns the result in a CostData object
     * @param orgUnit the OrgUnit
     * @param catalog the name of the catalog
     * @param lang the writing language
     * @param needsAdditionalComputation true to get full results, false to get simple results
     * @return the costs
     */
    public CostComputationData computeCostsOnOrgUnit(OrgUnit orgUnit, String catalog, String lang, boolean needsAdditionalComputation)
    {
        // Defaults to an empty OverriddenData and no consistency check, so only entered effectives
        // and plain repository values are used.
        return computeCostsOnOrgUnit(orgUnit, catalog, lang, needsAdditionalComputation, new OverriddenData(), false);
    }
    
    /**
     * Computes the costs of programs pointing to the given OrgUnit and returns the result in a CostData object
     * @param orgUnit the OrgUnit
     * @param catalog the name of the catalog
     * @param lang the writing language
     * @param needsAdditionalComputation true to get full results, false to get simple results
     * @param overriddenData override data
     * @param checkEffectiveConsistency check global effective consistency on each course or course list
     * @return the costs
     */
    public CostComputationData computeCostsOnOrgUnit(OrgUnit orgUnit, String catalog, String lang, boolean needsAdditionalComputation, OverriddenData overriddenData, boolean checkEffectiveConsistency)
    {
        // The cache built from these programs holds their whole subtrees; the loop below adds one
        // more entry keyed by the org unit id.
        List<Program> programs = _odfHelper.getProgramsFromOrgUnit(orgUnit, catalog, lang);
        CostComputationDataCache cache = _computeCostsOnPrograms(programs, needsAdditionalComputation, overriddenData, checkEffectiveConsistency);
        
        // Compute localities of all programs to enrich the effective map
        Effectives effectives = new Effectives();
        VolumesOfHours volumesOfHours = new VolumesOfHours();
        EqTD eqTD = new EqTD();
        Double localEqTD = 0d;
        Double proratedEqTD = 0d;
        Double localEffective = 0d;
        for (Program program : programs)
        {
            String programId = program.getId();
            // A program's root path is just its name (see _computePathes), so its local effective
            // is read at that key; a program with no effectives or no value at that path adds 0.
            localEffective += (Double) Optional.of(programId)
                    .map(cache::getEffectives)
                    .map(eff -> eff.getLocalEffective(program.getName()))
                    .orElse(0d);

            // Hours are summed with weight 1 and eqTD objects are merged, so the org unit carries
            // the plain total of its programs.
            volumesOfHours.sum(cache.getVolumesOfHours(programId), 1);
            EqTD programEqTD = cache.getEqTD(programId);
            eqTD.sum(programEqTD);
            // Adds up every path value of the program's local eqTD; for example, programs with
            // local eqTD 12.5 and 7.5 give the org unit 20.
            localEqTD += programEqTD.getLocalEqTD().values().stream().reduce(0d, Double::sum);
            proratedEqTD += programEqTD.getProratedEqTD().values().stream().reduce(0d, Double::sum);
        }
        
        String orgUnitName = orgUnit.getName();
        // The org unit's own values are stored with its name as the path key, in the same way a
        // program uses its name.
        effectives.addLocalEffective(orgUnitName, localEffective);
        eqTD.addLocalEqTD(orgUnitName, localEqTD);
        eqTD.addProratedEqTD(orgUnitName, proratedEqTD);

        String orgUnitId = orgUnit.getId();
        cache.putEffectives(orgUnitId, effectives);
        cache.putVolumesOfHours(orgUnitId, volumesOfHours);
        cache.putEqTD(orgUnitId, eqTD);
        
        // The returned data holds every program item of the computation plus the extra org unit
        // entry.
        return cache.getCostComputationData();
    }
    
    /**
     * Computes the costs of programs and returns the result in a CostData object
     * @param programs the list of programs
     * @param needsAdditionalComputation true to get full results, false to get simple results
     * @return the costs
     */
    public CostComputationData computeCostsOnPrograms(List<Program> programs, boolean needsAdditionalComputation)
    {
        // Unlike computeCostsOnProgram, this default does not check effective consistency.
        return computeCostsOnPrograms(programs, needsAdditionalComputation, new OverriddenData(), false);
    }
    
    /**
     * Computes the costs of programs and returns the result in a CostData object
     * @param programs the list of programs
     * @param needsAdditionalComputation true to get full results, false to get simple results
     * @param overriddenData override data
     * @param checkEffectiveConsistency check global effective consistency on each course or course list
     * @return the costs
     */
    public CostComputationData computeCostsOnPrograms(List<Program> programs, boolean needsAdditionalComputation, OverriddenData overriddenData, boolean checkEffectiveConsistency)
    {
        return this._computeCostsOnPrograms(programs, needsAdditionalComputation, overriddenData, checkEffectiveConsistency).getCostComputationData();
    }
    
    /**
     * Computes the costs in several cost layers
     * @param programs the list of programs
     * @param needsAdditionalComputation true to get full results, false to get simple results
     * @param overriddenData override data
     * @param checkEffectiveConsistency check global effective consistency on each course or course list
     * @return the cost computation cache
     */
    protected CostComputationDataCache _computeCostsOnPrograms(List<Program> programs, boolean needsAdditionalComputation, OverriddenData overriddenData, boolean checkEffectiveConsistency)
    {
        // Init new cache
        CostComputationDataCache cache = new CostComputationDataCache(programs, _refTableHelper.getItems("odf-enumeration.Norme"), _refTableHelper.getItems("odf-enumeration.EnseignementNature"), _odfHelper.getYearId().orElse(null), overriddenData);

        // Steps 1 and 2 run per program, and step 2 needs step 1's paths and effectives. Items
        // shared by several programs are explored only once in step 1 because addExploredItem
        // records them, while step 2 skips any path already computed.
        for (Program program : programs)
        {
            // 1. search, pathes, effectives and global eqtd on course parts
            _searchAndComputeCourseParts(program, cache);
            
            // 2. local effectives and local eqtd for all program items
            _computeLocalValues(program, program.getName(), null, null, cache);
            
            // 3. Check consistency if requested
            if (checkEffectiveConsistency)
            {
                // Only sets inconsistency flags on cached effectives and logs warnings; none of
                // the computed numbers change.
                _checkEffectiveConsistency(program, cache);
            }
        }
        
        // 4. prorated eqtd on course parts
        if (needsAdditionalComputation)
        {
            CostComputationData costData = cache.getCostComputationData();
            
            // Compute local effectives of course part pathes not computed yet
            for (String programItemId : costData.keySet())
            {
                ProgramItemData itemData = costData.get(programItemId);
                // Step 1 builds a course part's paths from every parent returned by
                // getParentProgramItems, so some paths can lie outside the trees walked in step 2
                // and still have no local effective; only those paths are completed here.
                if (itemData.isCoursePart())
                {
                    Effectives effectives = itemData.getEffectives();
                    for (String path : itemData.getPathes())
                    {
                        // Search the first missing path
                        if (effectives.getLocalEffective(path) == null)
                        {
                            String parentId = null;
                            String currentPath = "";
                            // Rebuilds each prefix of the missing path by joining content names
                            // with "/", then computes the local effective of every content at that
                            // prefix when it is still missing.
                            for (Content contentInPath : _pilotageHelper.getContentsFromPath(path).toList())
                            {
                                currentPath += contentInPath.getName();
                                String contentInPathId = contentInPath.getId();
                                // The weight is supplied lazily, so it is only evaluated when a
                                // parent's local effective is actually found.
                                Supplier<Double> weightSupplier = () -> contentInPath instanceof Program programItem ? _getWeight(programItem, cache) : 1d;
                                _computeLocalEffective(contentInPathId, currentPath, parentId, weightSupplier, cache);
                                currentPath += "/";
                            }
                            
                            // Compute prorated eq TD
                            _computeProratedEqTD(programItemId, path, cache);
                        }
                    }
                }
            }
        }

        // 5. EqTD
        for (Program program : programs)
        {
            // Runs last because it reads the local eqTD that step 2 stored per course-part path,
            // summing them bottom-up from every program root.
            _localEqTD(program, program.getName(), cache);
        }
        
        return cache;
    }

    /**
     * Recursive second pass over one path: sets the item's local effective at currentPath. For a
     * leaf course it also sets its course parts' local effective, held-based local eqTD and
     * prorated eqTD; otherwise it recurses into children. currentStep is the nearest year-nature
     * container above, or null above any year.
     */
    private void _computeLocalValues(ProgramItem programItem, String currentPath, String parentProgramItemId, Container currentStep, CostComputationDataCache cache)
    {
        String programItemId = programItem.getId();
        // Compute local effective only once (short-circuit if already done)
        if (_computeLocalEffective(programItemId, currentPath, parentProgramItemId, () -> _getWeight(programItem, cache), cache))
        {
            Double proratedEqTD = 0d;

            // Only courses without course lists own course parts here; a course with course lists
            // is walked like any other node, matching step 1.
            if (programItem instanceof Course course && !course.hasCourseLists())
            {
                // Volume of hours and eqTD are computed in _searchAndComputeCourseParts
                // Compute local effectives for each course part
                for (CoursePart coursePart : course.getCourseParts())
                {
                    String coursePartId = coursePart.getId();
                    String coursePartPath = currentPath + "/" + coursePart.getName();
                    // Course parts use weight 1, so when a course part has neither an overridden
                    // nor an entered effective, its local effective equals the course's local
                    // effective at this path.
                    _computeLocalEffective(coursePartId, coursePartPath, programItemId, () -> 1d, cache);
                    _computeLocalEqTD(coursePart, course, coursePartPath, currentStep, cache);
                    proratedEqTD += _computeProratedEqTD(coursePartId, coursePartPath, cache);
                }
            }
            else
            {
                // Entering a year container makes it the current step for the whole subtree;
                // _isHeld later compares course-part step holders against it.
                Container newCurrentStep = _odfHelper.isContainerOfNature(programItem, cache.getYearNature()) ? (Container) programItem : currentStep;

                Effectives effectives = cache.getEffectives(programItemId);
                
                // Summing children applies only above any year and only when the item has no
                // estimated effective by path. For example, a program with nothing entered whose
                // years have 30 and 45 gets a local effective of 75.
                boolean cumulateLocalEffectiveBySum = currentStep == null && effectives.getEstimatedEffectiveByPath().isEmpty();
                Double cumulatedLocalEffective = 0d;

                // Recurse for each child
                List<ProgramItem> children = _odfHelper.getChildProgramItems(programItem);
                
                for (ProgramItem child : children)
                {
                    String childPath = currentPath + "/" + child.getName();
                    
                    _computeLocalValues(child, childPath, programItemId, newCurrentStep, cache);
                    // Read after the child's recursion has finished, so the child's prorated eqTD
                    // at its own path already includes its whole subtree.
                    proratedEqTD += cache.getEqTD(child.getId()).getProratedEqTD(childPath);

                    if (cumulateLocalEffectiveBySum)
                    {
                        cumulatedLocalEffective += Optional.of(child)
                                .map(DaltaliaObject::getId) 
                                .map(cache::getEffectives)
                                .map(eff -> eff.getLocalEffective(childPath))
                                .orElse(0d);
                    }
                }

                if (cumulateLocalEffectiveBySum)
                {
                    effectives.addLocalEffective(currentPath, cumulatedLocalEffective);
                    // Overwrites the local effective at currentPath with the children's sum and
                    // stores the effectives back in the cache.
                    cache.putEffectives(programItemId, effectives);
                }
            }
        
            // Add prorated eqtd of the whole sub-tree.
            _addProratedEqTD(programItemId, currentPath, proratedEqTD, cache);
        }
    }
    
    /**
     * Walks the whole tree from a program and flags items whose estimated effective does not fit
     * their parents' or children's effectives. A shared item is checked again under each parent,
     * because this walk is not memoized.
     */
    private void _checkEffectiveConsistency(ProgramItem programItem, CostComputationDataCache cache)
    {
        List<ProgramItem> children = _odfHelper.getChildProgramItems(programItem);
        Double globalEffective = _getEstimatedEffective(programItem, cache);
        if (globalEffective != null)
        {
            // Course checks
            if (programItem instanceof Course course && _checkCourseConsistencyWithParent(cache, globalEffective, course))
            {
                // A course is flagged when its estimated effective falls outside the bounds built
                // from its parents; the cast in the check requires every parent of a course to be
                // a course list.
                _setInconsistent(cache, course);
            }
            // Course list checks
            else if (programItem instanceof CourseList list && _checkListConsistency(list, cache, children, globalEffective))
            {
                _setInconsistent(cache, list);
                // In a choice list, an inconsistent total is blamed on every child as well as on
                // the list.
                if (list.getType().equals(ChoiceType.CHOICE))
                {
                    for (ProgramItem child : children)
                    {
                        _setInconsistent(cache, child);                        
                    }
                }
            }
        }
       
        // Recurse for each child
        for (ProgramItem child : children)
        {
            _checkEffectiveConsistency(child, cache);
        }
    }

    /**
     * Course lists never carry an entered effective (see _computeEffectives), so theirs is the sum
     * of their parents' effectives, found recursively. For example, a list under two years with 30
     * and 20 gives 50. Other items read their cached estimated effective, or 0 when there is none.
     */
    private Double _getEstimatedEffective (ProgramItem programItem, CostComputationDataCache cache)
    {
        if (programItem instanceof CourseList)
        {
            // There can be several real global effective to cumulate when in several parents
            Double globalEffective = 0d;
            
            List<ProgramItem> programItemParents = _odfHelper.getParentProgramItems(programItem);
            for (ProgramItem parent : programItemParents)
            {
                globalEffective += _getEstimatedEffective(parent, cache);
            }
            
            return globalEffective;
        }
        else
        {
            Effectives effectives = cache.getEffectives(programItem.getId());
            return Optional.ofNullable(effectives)
                    .flatMap(Effectives::getEstimatedEffective)
                    .orElse(0d);
        }
    }
    
    /**
     * For a child shared between lists, adds the effectives of the other parents that are
     * mandatory lists; every parent is cast to CourseList.
     */
    private Double _getSharedEffectiveMin (CourseList current, List<ProgramItem> parents, CostComputationDataCache cache)
    {
        Double min = 0d;
        for (ProgramItem parent : parents)
        {
            if (!parent.getId().equals(current.getId()))
            {
                if (((CourseList) parent).getType().equals(ChoiceType.MANDATORY))
                {
                    min += _getEstimatedEffective(parent, cache);  
                }
            }
        }
        
        return min;
    }
    
    /**
     * Like the minimum, but adds the effectives of all the other parents, whatever their type.
     */
    private Double _getSharedEffectiveMax (CourseList current, List<ProgramItem> parents, CostComputationDataCache cache)
    {
        Double max = 0d;
        for (ProgramItem parent : parents)
        {
            if (!parent.getId().equals(current.getId()))
            {
                max += _getEstimatedEffective(parent, cache);
            }
        }
        
        return max;
    }
    
    /**
     * Only a mandatory parent forces its effective onto the course; choice and optional parents
     * give a minimum of 0.
     */
    private Double _getEffectiveMin (CourseList parent, CostComputationDataCache cache)
    {
        return parent.getType().equals(ChoiceType.MANDATORY) ? _getEstimatedEffective(parent, cache) : 0d;
    }
    
    /**
     * Returns true when the rounded sum of the children's estimated effectives falls outside [min,
     * max]. Example: a choice list of three children with min 1, no max and effective 40 gives min
     * 40 and max 120, so children at 10+10+10=30 are flagged. A mandatory list of two children at
     * effective 40 needs exactly 80.
     */
    private boolean _checkListConsistency(CourseList list, CostComputationDataCache cache, List<ProgramItem> children, Double globalEffective)
    {
        Double cumulatedGlobalEffective = 0d;
        Double cumulatedEffectiveMutMin = 0d;
        Double cumulatedEffectiveMutMax = 0d;
        for (ProgramItem child : children)
        {
            List<ProgramItem> parentProgramItems = _odfHelper.getParentProgramItems(child);
            if (parentProgramItems.size() > 1)
            {
                cumulatedEffectiveMutMin += _getSharedEffectiveMin(list, parentProgramItems, cache);
                cumulatedEffectiveMutMax += _getSharedEffectiveMax(list, parentProgramItems, cache);
            }
            
            cumulatedGlobalEffective += _getEstimatedEffective(child, cache);
        }
        
        Double min = switch (list.getType())
        {
            // Choice lists do not add the shared-parent minimum; optional lists (the default
            // branch) take only that shared minimum as their lower bound.
            case CHOICE -> list.getMinNumberOfCourses() * globalEffective;
            case MANDATORY -> cumulatedEffectiveMutMin + (globalEffective * children.size());
            default -> cumulatedEffectiveMutMin;
        };
        Double max = switch (list.getType())
        {
            case CHOICE ->
            {
                // Without a maximum, the maximum is the sum of all children
                yield list.hasValue("max") ? cumulatedEffectiveMutMax + list.getMaxNumberOfCourses() * globalEffective : cumulatedEffectiveMutMax + (globalEffective * children.size());
            }
            default -> cumulatedEffectiveMutMax + (globalEffective * children.size());
        };
        
        // The bounds and the sum are both rounded before comparison, so fractional effectives from
        // weights, such as 79.6 against 80, still pass.
        long cumulatedlEffectiveRound = Math.round(cumulatedGlobalEffective);
        
        if (Math.round(min) > cumulatedlEffectiveRound || Math.round(max) < cumulatedlEffectiveRound)
        {
            getLogger().warn("Cumulated global effective for courseList {} ({}) is not set between min ({}) and max ({}) cumulated effectives", list.getId(), cumulatedGlobalEffective, min, max);
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns true when the course's effective lies outside [sum over mandatory parents, sum over
     * all parents]. Example: one mandatory parent at 40 with the course at 35 is flagged; under a
     * single choice parent at 40, any value from 0 to 40 passes.
     */
    private boolean _checkCourseConsistencyWithParent(CostComputationDataCache cache, Double globalEffective, Course course)
    {
        // Search for parent effective
        List<ProgramItem> parentProgramItems = _odfHelper.getParentProgramItems(course);
        
        Double effectiveMin = 0d;
        Double effectiveMax = 0d;

        for (ProgramItem parent : parentProgramItems)
        {
            effectiveMin += _getEffectiveMin((CourseList) parent, cache);
            effectiveMax += _getEstimatedEffective(parent, cache);
        }

        if (globalEffective < effectiveMin || globalEffective > effectiveMax)
        {
            getLogger().warn("Global effective for programItem {} ({}) is not set between its parent(s) min ({}) and max ({}) global effectives", course.getId(), globalEffective, effectiveMin, effectiveMax);
            return true;
        }
        
        return false;
    }
    
    /**
     * Expects effectives to be cached for the item already, which step 1 does for every explored
     * item.
     */
    private void _setInconsistent(CostComputationDataCache cache, ProgramItem child)
    {
        Effectives effectives = cache.getEffectives(child.getId());
        effectives.setInconsistentWithParent(true);
    }

    /**
     * Prorated eqTD = global eqTD × local effective ÷ estimated effective. For example, global 60,
     * estimated 120 and local 30 give 15. A missing or zero estimated effective gives ratio 0; a
     * missing local effective stores nothing and returns 0.
     */
    private Double _computeProratedEqTD(String programItemId, String currentPath, CostComputationDataCache cache)
    {
        Effectives effectives = cache.getEffectives(programItemId);
        Double localEffectives = effectives.getLocalEffective(currentPath);
        if (localEffectives != null)
        {
            Double ratioGlobalEffectives = effectives.getEstimatedEffective().filter(d -> d != 0).map(d -> localEffectives / d).orElse(0d);
            EqTD eqTD = cache.getEqTD(programItemId);
            eqTD.addProratedEqTD(currentPath, eqTD.getGlobalEqTD() * ratioGlobalEffectives);
            cache.putEqTD(programItemId, eqTD);
            
            return eqTD.getProratedEqTD(currentPath);
        }
        
        return 0d;
    }

    /**
     * Stores the summed prorated eqTD of a subtree at the item's path, next to any values the item
     * has at other paths.
     */
    private void _addProratedEqTD(String programItemId, String currentPath, Double proratedEqTD, CostComputationDataCache cache)
    {
        EqTD eqTD = cache.getEqTD(programItemId);
        eqTD.addProratedEqTD(currentPath, proratedEqTD);
        cache.putEqTD(programItemId, eqTD);
    }
    
    /**
     * Returns true whenever no local effective existed yet for this path, even if none could be
     * found. In that case nothing is stored, and a later call on the same path tries again.
     */
    private boolean _computeLocalEffective(String programItemId, String currentPath, String parentProgramItemId, Supplier<Double> weightSupplier, CostComputationDataCache cache)
    {
        Effectives effectives = cache.getEffectives(programItemId);
        if (effectives.getLocalEffective(currentPath) != null)
        {
            // Already computed
            return false;
        }
        
        // Search in entered/overridden effective then consider parent's local
        effectives.getOverriddenEffective()
                .or(effectives::getEnteredEffective)
                .map(eff -> eff / _getNbPathes(programItemId, cache))
                .or(() -> _computeLocalEffectiveFromParent(currentPath, parentProgramItemId, weightSupplier, cache))
                .ifPresent(localEffective -> effectives.addLocalEffective(currentPath, localEffective));
        
        cache.putEffectives(programItemId, effectives);
        return true;
    }

    /**
     * An item with no recorded paths counts as having one.
     */
    private Integer _getNbPathes(String programItemId, CostComputationDataCache cache)
    {
        return Optional.of(programItemId)
                .map(cache::getPathes)
                .map(Set::size)
                .orElse(1);
    }
    
    /**
     * The parent path is the current path minus its last segment. For example, "L1/S1/UE1" reads
     * the parent's value at "L1/S1", and a parent at 60 with weight 0.5 gives 30. There is no
     * result when there is no parent id or no parent value.
     */
    private Optional<Double> _computeLocalEffectiveFromParent(String currentPath, String parentProgramItemId, Supplier<Double> weightSupplier, CostComputationDataCache cache)
    {
        String parentPath = StringUtils.substringBeforeLast(currentPath, "/");
        return Optional.ofNullable(parentProgramItemId).map(cache::getEffectives)
                .map(eff -> eff.getLocalEffective(parentPath))
                .map(eff -> eff * weightSupplier.get());
    }
    
    /**
     * Passes to the course part's EqTD whether it is held at this path; _localEqTD later reads the
     * local eqTD stored under this same path.
     */
    private void _computeLocalEqTD(CoursePart coursePart, Course currentParentCourse, String currentPath, Container currentStep, CostComputationDataCache cache)
    {
        EqTD coursePartEqTD = cache.getEqTD(coursePart.getId());
        coursePartEqTD.addLocalEqTD4CoursePart(currentPath, _isHeld(coursePart, currentParentCourse, currentStep));
        cache.putEqTD(coursePart.getId(), coursePartEqTD);
    }
    
    /**
     * Bottom-up sum of local eqTD: leaf courses add their course parts' values at their paths, and
     * other items add their children's results. Each item stores the total at its path and returns
     * it to the caller. It is not memoized, so shared subtrees are recomputed under each path.
     */
    private Double _localEqTD(ProgramItem programItem, String currentPath, CostComputationDataCache cache)
    {
        Double localEqTDsum = 0d;
        
        if (programItem instanceof Course course && !course.hasCourseLists())
        {
            for (CoursePart coursePart : course.getCourseParts())
            {
                // Compute local eqtd
                EqTD coursePartEqTD = cache.getEqTD(coursePart.getId());
                localEqTDsum += coursePartEqTD.getLocalEqTD(currentPath + "/" + coursePart.getName());
            }
        }
        else
        {
            // Recurse for each child
            for (ProgramItem child : _odfHelper.getChildProgramItems(programItem))
            {
                localEqTDsum += _localEqTD(child, currentPath + "/" + child.getName(), cache);
            }
        }

        EqTD eqTD = cache.getEqTD(programItem.getId());
        eqTD.addLocalEqTD(currentPath, localEqTDsum);
        cache.putEqTD(programItem.getId(), eqTD);
        
        return localEqTDsum;
    }
    
    /**
     * A course part with no holder counts everywhere. When it has one, it counts only under the
     * holder course, and only inside the holder's year when that year is known. Example: a part
     * held by course A but reached through course B returns false, so its local eqTD is not
     * counted there.
     */
    private boolean _isHeld(CoursePart coursePart, Course currentCourse, Container currentStep)
    {
        Course courseHolder = coursePart.getCourseHolder();
        if (courseHolder == null)
        {
            // no course holder relation set
            return true;
        }
        
        // Search for the course holder year in the current year (currentStep).
        if (currentCourse.equals(courseHolder))
        {
            // currentStep needed to be non null in this case (correspond to the position of the coursePart in the odf)
            Container stepHolder = _getStepHolder(courseHolder);
            // When no stepHolder, the course part is considered as held
            return stepHolder == null || stepHolder.equals(currentStep);
        }
        return false;
    }
    
    /**
     * Computes the costs of a complete single program and returns the result in a CostData object
     * @param program the program
     * @param needsAdditionalComputation true to get full results, false to get simple results
     * @return the costs
     */
    public CostComputationData computeCostsOnProgram(Program program, boolean needsAdditionalComputation)
    {
        // Unlike the multi-program default, this default checks effective consistency.
        return computeCostsOnProgram(program, needsAdditionalComputation, new OverriddenData(), true);
    }
    
    /**
     * Computes the costs of a complete single program and returns the result in a CostData object
     * @param program the program
     * @param needsAdditionalComputation true to get full results, false to get simple results
     * @param overriddenData override data
     * @param checkEffectiveConsistency check global effective consistency on each course or course list
     * @return the costs
     */
    public CostComputationData computeCostsOnProgram(Program program, boolean needsAdditionalComputation, OverriddenData overriddenData, boolean checkEffectiveConsistency)
    {
        return computeCostsOnPrograms(List.of(program), needsAdditionalComputation, overriddenData, checkEffectiveConsistency);
    }

    /**
     * First pass, visiting each item once across all programs. It records paths and effectives;
     * leaf courses compute their course parts, and other items total their children's hours scaled
     * by their own weight and their children's eqTD unscaled. Example: a choice list of 1 among 2
     * (weight 0.5) whose children have 20h and 30h gets 25h. A child explored earlier still has
     * its cached data summed here.
     */
    private void _searchAndComputeCourseParts(ProgramItem programItem, CostComputationDataCache cache)
    {
        String programItemId = programItem.getId();
        
        // Record that the current item has been visited
        // If already visited : do nothing (course part cost is computed by its parents and count only once)
        if (cache.addExploredItem(programItemId))
        {
            _computePathes(programItem, cache);
            _computeEffectives(programItem, cache);

            if (programItem instanceof Course course && !course.hasCourseLists())
            {
                _computeCourseParts(course, cache);
            }
            else
            {
                // Recurse for each child
                double weight = _getWeight(programItem, cache);
                VolumesOfHours volumesOfHours = new VolumesOfHours();
                EqTD eqTD = new EqTD();

                List<ProgramItem> children = _odfHelper.getChildProgramItems(programItem);
                
                for (ProgramItem child : children)
                {
                    _searchAndComputeCourseParts(child, cache);
                    ProgramItemData childData = cache.getProgramItemData(child.getId());
                    if (childData != null)
                    {
                        Optional.ofNullable(childData.getVolumesOfHours())
                                .ifPresent(childVolumesOfHours -> volumesOfHours.sum(childVolumesOfHours, weight));
                        Optional.ofNullable(childData.getEqTD())
                            .ifPresent(childEqTD -> eqTD.sum(childEqTD));
                    }
                }
                
                cache.putVolumesOfHours(programItemId, volumesOfHours);
                cache.putEqTD(programItemId, eqTD);
            }
        }
    }
    
    /**
     * Memoized by id: a program's path is its name, and any other item gets each distinct parent
     * path followed by "/" and its own name. For example, a course named C under lists A and B of
     * program P gets {"P/A/C", "P/B/C"}. Parents come from the repository, so paths may lead to
     * programs outside the computation.
     */
    private Set<String> _computePathes(ProgramItem programItem, CostComputationDataCache cache)
    {
        Set<String> pathes = cache.getPathes(programItem.getId());
        if (pathes == null)
        {
            String programItemName = programItem.getName();
            pathes = programItem instanceof Program ? Set.of(programItemName)
                    : _odfHelper.getParentProgramItems(programItem).stream()
                            .map(parent -> _computePathes(parent, cache))
                            .flatMap(Collection::stream)
                            .distinct()
                            .map(parentPath -> parentPath + "/" + programItemName)
                            .collect(Collectors.toSet());
            cache.putPathes(programItem.getId(), pathes);
        }
        return pathes;
    }
    
    /**
     * A course's hours are the plain sum of its course parts' hours (weight 1) and its eqTD is the
     * merge of theirs.
     */
    private void _computeCourseParts(Course course, CostComputationDataCache cache)
    {
        VolumesOfHours volumesOfHours = new VolumesOfHours();
        EqTD eqTD = new EqTD();
        
        for (CoursePart coursePart : course.getCourseParts())
        {
            _computeCoursePart(coursePart, cache);
            
            String coursePartId = coursePart.getId();
            Optional.of(coursePartId)
                    .map(cache::getVolumesOfHours)
                    .ifPresent(childVolumesOfHours -> volumesOfHours.sum(childVolumesOfHours, 1));
            Optional.of(coursePartId)
                .map(cache::getEqTD)
                .ifPresent(childEqTD -> eqTD.sum(childEqTD));
        }

        String courseId = course.getId();
        cache.putVolumesOfHours(courseId, volumesOfHours);
        cache.putEqTD(courseId, eqTD);
    }

    /**
     * Asks the pilotage helper for the year that holds the item, logs a warning or info for each
     * problem status, and returns the container in every case, including WRONG_YEAR; it may be
     * null.
     */
    private <T extends Content & ProgramItem> Container _getStepHolder(T programItem)
    {
        Pair<StepHolderStatus, Container> stepHolder = _pilotageHelper.getStepHolder(programItem);
        switch (stepHolder.getKey())
        {
            case NO_YEAR:
                getLogger().warn("[{}][{}] Impossible de trouver une nature de conteneur 'annee'.", programItem.getTitle(), programItem.getDisplayCode());
                break;
            case NONE:
                getLogger().info("[{}][{}] Aucune ann\u00e9e n'est rattach\u00e9e \u00e0 l'ELP '{}' directement ou indirectement.", programItem.getTitle(), programItem.getDisplayCode(), programItem.getTitle());
                break;
            case MULTIPLE:
                getLogger().info("[{}][{}] Plusieurs ann\u00e9es sont rattach\u00e9es \u00e0 l'ELP '{}', impossible de d\u00e9terminer laquelle est porteuse.", programItem.getTitle(), programItem.getDisplayCode(), programItem.getTitle());
                break;
            case WRONG_YEAR:
                getLogger().info("[{}][{}] L'ann\u00e9e porteuse {} n'est pas dans l'arborescence de l'ELP '{}'.", programItem.getTitle(), programItem.getDisplayCode(),
                        stepHolder.getValue().getTitle(), programItem.getTitle());
                break;
            default:
                // nothing
                break;
        }

        return stepHolder.getValue();
    }
    
    /**
     * Takes the course part's own norm, then the norm of its holder's year, each only when it
     * defines this nature; otherwise the cache's default min/max for the nature. The result can be
     * null, which the caller handles.
     */
    private NormDetails _computeNormDetails(CoursePart coursePart, CostComputationDataCache cache)
    {
        String nature = coursePart.getNature();
        return _getNorm(coursePart, nature, cache).or(() -> _getNorm(_getStepHolder(coursePart), nature, cache)) // Try local norm then <year> norm
                .map(n -> cache.getNormDetailsForNature(n, nature)) // If norm defined, get norm details for the current nature
                .orElseGet(() -> cache.getEffectiveMinMaxByNature(nature)); // Else, get default norm for the current nature
    }
    
    /**
     * Resolves the year through the course holder; a missing holder is logged and gives null,
     * which _getNorm turns into no norm.
     */
    private Container _getStepHolder(CoursePart coursePart)
    {
        Course courseHolder = coursePart.getCourseHolder();
        if (courseHolder == null)
        {
            getLogger().warn("[{}][{}] L'ELP porteur est soit vide, soit invalide.", coursePart.getTitle(), coursePart.getCode());
        }
        
        return Optional.ofNullable(courseHolder).map(this::_getStepHolder).orElse(null);
    }

    /**
     * Builds everything step 2 needs for one course part: volume of hours (with any override),
     * effectives summed from its parent courses, paths under those courses, norm details, groups
     * and the global eqTD from the nature's computation mode.
     */
    private void _computeCoursePart(CoursePart coursePart, CostComputationDataCache cache)
    {
        String coursePartId = coursePart.getId();
        
        // Record that the current item has been visited
        // If already visited : do nothing
        // Should never happen (course part cost is computed by its parents and count only once)
        if (cache.addExploredItem(coursePartId))
        {
            String coursePartNature = coursePart.getNature();
            
            // Volume of hours
            cache.setIsCoursePart(coursePartId, true);
            VolumesOfHours volumesOfHours = new VolumesOfHours();
            volumesOfHours.addVolume(coursePartNature, coursePart.getNumberOfHours());
            
            // Overloaded volume of hours
            Double overriddenVolumeOfHours = cache.getOverriddenVolumeOfHours(coursePartId);
            if (overriddenVolumeOfHours != null)
            {
                volumesOfHours.addOverriddenVolume(coursePartNature, overriddenVolumeOfHours);
            }
            cache.putVolumesOfHours(coursePartId, volumesOfHours);

            // Effectives
            Effectives effectives = new Effectives();
            
            List<Course> parentCourses = coursePart.getCourses();
            // Occurrences equal the number of courses that use this course part, whether or not
            // they lie in the programs being computed.
            effectives.setNbOccurrences(parentCourses.size());
            
            Set<String> pathes = new HashSet<>();
            
            // Compute the global real effective in parents (programs)
            for (Course course : parentCourses)
            {
                String courseName = course.getName();
                // Returns the course's effectives cloned with the course's weight; a course is not
                // a list, so that weight is 1.
                Effectives childEffectives = _computeEffectives(course, cache);
                effectives.add(childEffectives, courseName);
                
                // Pathes
                pathes.addAll(_computePathes(course, cache).stream()
                    .map(parentPath -> parentPath + "/" + courseName)
                    .collect(Collectors.toSet()));
            }
            
            cache.putEffectives(coursePartId, effectives);
            // Course-part paths extend every path of every parent course, which can include paths
            // never reached by step 2.
            cache.putPathes(coursePartId, pathes);
            
            // Local eqtd : norm details depend on current course year and E coefficient depend on nature
            NormDetails normDetails = _computeNormDetails(coursePart, cache);
            cache.putNormDetails(coursePartId, normDetails);
            
            if (normDetails == null)
            {
                getLogger().warn("[{}][{}] La nature d'enseignement est soit vide, soit invalide.", coursePart.getTitle(), coursePart.getCode());
                // The empty norm makes _computeGroups use the NormDetails defaults for the max and
                // min-sup effectives.
                normDetails = new NormDetails(null, null);
            }
            
            // Compute groups from the global real effective and the number of groups to open
            Double globalEffectives = effectives.getEstimatedEffective().orElse(0d); 
            Long computedGroups = _computeGroups(globalEffectives, normDetails);
            
            // Fill the groups object
            Groups groups = new Groups();
            // Overridden, to-open and computed groups are all stored side by side; nothing here
            // chooses between them.
            groups.setOverriddenGroups(cache.getOverriddenGroups(coursePartId));
            groups.setGroupsToOpen((Long) coursePart.getValue("groupsToOpen"));
            groups.setComputedGroups(computedGroups);
            
            cache.putGroups(coursePartId, groups);
            
            // Compute the global eqTD
            ProgramItemData programItemData = cache.getProgramItemData(coursePartId);
            // The coefficient is the course part's own "eqTD" value when set, converted by
            // PilotageHelper; otherwise the default for its nature.
            Double eqTDCoef = Optional.of(coursePart).map(cp -> (String) cp.getValue("eqTD")).map(PilotageHelper::transformEqTD2Double)
                    .orElseGet(() -> cache.getEqTDByNature(coursePartNature));
            
            // Falls back to the groups mode when the nature is null or has no configured mode.
            String eqTDComputationModeId = Optional.ofNullable(coursePartNature).map(cache::getEqTDComputationByNature).orElse("org.daltalia.plugins.odfpilotage.cost.eqtd.GroupsMode");
            EqTDComputationMode eqTDComputationMode = _eqTDComputationModeEP.getExtension(eqTDComputationModeId);
            Double globalEqTD = eqTDComputationMode.computeEqTD(programItemData, eqTDCoef);

            EqTD eqTD = new EqTD();
            eqTD.addGlobalEqTD(coursePartId, globalEqTD);
            cache.putEqTD(coursePartId, eqTD);
        }
    }
    
    /**
     * Memoized by id. Stores the item's unweighted effectives, with overridden before entered and
     * no entered value for course lists, then merges each parent's weighted effectives under the
     * parent's name, recursing up to the programs. The caller gets a clone scaled by the item's
     * weight, so a list of weight 0.5 under a year at 80 passes down 40.
     */
    private Effectives _computeEffectives(ProgramItem programItem, CostComputationDataCache cache)
    {
        String programItemId = programItem.getId();
        Effectives effectives = cache.getEffectives(programItemId);
        if (effectives == null)
        {
            effectives = new Effectives();
            List<ProgramItem> programItemParents = _odfHelper.getParentProgramItems(programItem);
            
            if (!(programItem instanceof Program))
            {
                // Programs are roots, so they keep the default number of occurrences.
                effectives.setNbOccurrences(programItemParents.size());
            }
            
            Optional<Double> overriddenEffective = Optional.of(programItemId)
                    .map(cache::getOverriddenEffective)
                    .map(Long::doubleValue);
            effectives.setOverriddenEffective(overriddenEffective);

            Optional<Double> enteredEffective = Optional.of(programItem)
                    .filter(Predicate.not(CourseList.class::isInstance)) // Do not set an effective for course list (even if any, must not be taken into account)
                    .map(Content.class::cast)
                    .map(pi -> (Long) pi.getValue(__EFFECTIF_ESTIMATED))
                    .map(Long::doubleValue);
            effectives.setEnteredEffective(enteredEffective);
            
            boolean isYear = _odfHelper.isContainerOfNature(programItem, cache.getYearNature());
            
            // Priority :
            // 1. Overridden effective
            // 2. Entered effective
            Optional<Double> writtenEffective = overriddenEffective.or(() -> enteredEffective);
            if (writtenEffective.isPresent())
            {
                Double eff = writtenEffective.get();
                // The written effective is stored as estimated under the item's own name; year
                // containers also record it as computed under their id.
                effectives.addEstimatedEffective(programItem.getName(), eff);
                
                if (isYear)
                {
                    effectives.addComputedEffective(programItemId, eff);
                }
            }
            else if (isYear)
            {
                // A year with neither an overridden nor an entered effective is only logged; its
                // effective can still come from its parents.
                getLogger().warn("[{}][{}] Aucun effectif n'a \u00e9t\u00e9 saisi sur cette ann\u00e9e.", ((Container) programItem).getTitle(), programItem.getCode());
            }
            
            for (ProgramItem parent : programItemParents)
            {
                Effectives parentEffectives = _computeEffectives(parent, cache);
                effectives.add(parentEffectives, parent.getName());
            }
            
            cache.putEffectives(programItemId, effectives);
        }

        return effectives.cloneWithWeight(_getWeight(programItem, cache));
    }

    /**
     * Memoized per item: non-lists and mandatory lists weigh 1, optional lists 0, and choice lists
     * min ÷ number of courses (max is ignored and only logged when different). For example, min 2
     * of 5 gives 0.4. When min exceeds the number of courses, the weight stays 1.
     */
    private double _getWeight (ProgramItem programItem, CostComputationDataCache cache)
    {
        Double weight = cache.getWeight(programItem.getId());
        if (weight == null)
        {
            weight = 1d;

            if (programItem instanceof CourseList courseList)
            {
                ChoiceType type = courseList.getType();
                switch (type)
                {
                    case CHOICE:
                        long min = courseList.getMinNumberOfCourses();
                        long max = courseList.getMaxNumberOfCourses();
                        long size = courseList.getCourses().size();
                        
                        if (min != max)
                        {
                            getLogger().warn("[{}][{}] La liste contient min={} et max={}. Retenu {}", courseList.getTitle(), courseList.getDisplayCode(), min, max, min);
                        }
                        if (min > size)
                        {
                            getLogger().warn("[{}][{}] La liste contient min={} mais n'a que {} \u00e9l\u00e9ments.", courseList.getTitle(), courseList.getDisplayCode(), min, size);
                            // Keep the default weight
                            break;
                        }
                        
                        weight = (double) min / size;
                        break;
                    case OPTIONAL:
                        weight = 0d;
                        break;
                    default:
                        // nothing
                        break;
                }
            }
            
            cache.putWeight(programItem.getId(), weight);
        }
        
        return weight;
    }

    /**
     * No students means 0 groups; fewer than the max means 1. Otherwise the rounded effective is
     * integer-divided by the max, with one more group when the remainder reaches min-sup. For
     * example, with max 30 and min-sup 10, 75 gives 2 groups plus one for the remainder of 15, so
     * 3; 65 leaves 5 and stays at 2.
     */
    private Long _computeGroups(Double effective, NormDetails normDetails)
    {
        long effectiveMax = normDetails.getEffectiveMaxOrDefault();
        long effectiveMinSup = normDetails.getEffectiveMinSupOrDefault();
        
        if (effective == 0)
        {
            return 0L;
        }
        // Less than the max effective -> 1 group
        else if (effective < effectiveMax)
        {
            return 1L;
        }
        else
        {
            Long groups = Math.round(effective) / effectiveMax;
            // Check if there are more students to add a group
            if (effective - groups * effectiveMax >= effectiveMinSup) 
            {
                groups++;
            }
            return groups;
        }
    }

    /**
     * Returns the content's "norme" reference id only when the cache knows that norm and it
     * defines the given nature; every other case returns empty and logs why, and null content
     * returns empty silently.
     */
    private Optional<String> _getNorm(Content content, String nature, CostComputationDataCache cache)
    {
        if (content == null)
        {
            return Optional.empty();
        }
        // Only chooses the wording of the log messages: year holder for containers, teaching hours
        // otherwise.
        String logName = content instanceof Container ? "ann\u00e9e porteuse" : "heure d'enseignement";
        ContentValue normValue = (ContentValue) content.getValue("norme");
        Optional<String> normIdOpt = Optional.ofNullable(normValue).map(ContentValue::getContentId).filter(StringUtils::isNotEmpty);
        if (normIdOpt.isPresent())
        {
            String normId = normIdOpt.get();
            if (!cache.normExists(normId))
            {
                getLogger().warn("[{}][{}] L'{} '{}' poss\u00e8de une norme invalide.", content.getTitle(), content.getValue("code"), logName, content.getTitle());
            }
            else if (cache.natureInNormExists(normId, nature))
            {
                return normIdOpt;
            }
            else if (getLogger().isWarnEnabled())
            {
                Content norm = normValue.getContent();
                getLogger().warn("[{}][{}] La norme '{}' n'est pas d\u00e9finie pour la nature d'enseignement {}.", content.getTitle(), content.getValue("code"), norm.getTitle(),
                    _refTableHelper.getItemCode(nature));
            }
        }
        else if (getLogger().isInfoEnabled())
        {
            getLogger().info("[{}][{}] L'{} '{}' n'a pas de norme associ\u00e9e.", content.getTitle(), content.getValue("code"), logName, content.getTitle());
        }

        return Optional.empty();
    }
}
