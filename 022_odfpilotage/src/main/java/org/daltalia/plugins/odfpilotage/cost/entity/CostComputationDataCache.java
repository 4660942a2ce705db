package org.daltalia.plugins.odfpilotage.cost.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.daltalia.cms.data.ContentDataHelper;
import org.daltalia.odf.enumeration.OdfReferenceTableEntry;
import org.daltalia.odf.program.Program;
import org.daltalia.plugins.odfpilotage.helper.PilotageHelper;
import org.daltalia.plugins.repository.data.holder.group.Repeater;
import org.daltalia.plugins.repository.data.holder.group.RepeaterEntry;
import org.daltalia.runtime.config.Config;

/**
 * Cache for the cost calculation
 */
public class CostComputationDataCache
{
    /* Nature data (indexed by the nature id) */
    private Map<String, String> _eqTDComputationByNature;
    /**
     * Only natures whose eqTD converts to a non-null value get an entry, so getEqTDByNature
     * returns null for the others.
     */
    private Map<String, Double> _eqTDByNature;
    /**
     * Nature-level limits carry no norm label; null bounds are resolved by the NormDetails
     * defaults.
     */
    private Map<String, NormDetails> _effectiveMinMaxByNature;

    /* Norm data (indexed by the norm id, then the nature id) */
    private Map<String, Map<String, NormDetails>> _normDetailsByNormAndNature;

    /* Main data (programs, items, target year) */
    private String _yearNature;
    private CostComputationData _costData;

    /* Knowledge of already explored items in the selected programs */
    private Set<String> _exploredItems;
    
    /* Overridden values */
    private OverriddenData _overriddenData;
    
    /**
     * Constructor
     * @param programs The selected programs to compute the hcet cost limit
     * @param norms the list of existing norms
     * @param teachingNatures the list of teaching nature for the target year
     * @param yearNature The academic year nature id
     * @param overriddenData the data that must be overridden for the lifecycle version and the academic year
     */
    public CostComputationDataCache(List<Program> programs, List<OdfReferenceTableEntry> norms, List<OdfReferenceTableEntry> teachingNatures, String yearNature, OverriddenData overriddenData)
    {
        // Keyed by program item id; entries are created lazily by the put and set methods below.
        _costData = new CostComputationData(programs);
        // Lets the traversal visit an item shared by several selected programs only once.
        _exploredItems = new HashSet<>();

        _initializeNatureData(teachingNatures);
        
        _initializeNormData(norms);
        
        this._yearNature = yearNature;

        this._overriddenData = overriddenData;
    }
    
    /**
     * Store some useful data about the norms.
     * @param norms The list of norms
     */
    protected void _initializeNormData(List<OdfReferenceTableEntry> norms)
    {
        // We must store for each norm the effectives min & max for each teaching nature involved in a norm
        _normDetailsByNormAndNature = new HashMap<>();
        
        // Every norm gets an entry, even one without group effectives, so normExists is true for
        // any listed norm and natureInNormExists never meets a missing inner map for it.
        for (OdfReferenceTableEntry normeEntry: norms)
        {
            Map<String, NormDetails> normDetailsByNature = new HashMap<>();
            // Without group effectives the norm keeps an empty map, so no nature is found in it.
            if (normeEntry.getContent().hasValue("groupEffectives"))
            {
                // If any, iterate through each nature then add data to the norm
                Repeater groupEffectives = normeEntry.getContent().getRepeater("groupEffectives");
                for (RepeaterEntry groupEffectivesEntry : groupEffectives.getEntries())
                {
                    // Either bound may be null; the OrDefault getters of NormDetails supply 1 and
                    // Long.MAX_VALUE. The label is taken in the language configured for programs.
                    NormDetails normDetails = new NormDetails((Long) groupEffectivesEntry.getValue("effectifMax"), (Long) groupEffectivesEntry.getValue("effectifMinSup"), normeEntry.getLabel((String) Config.getInstance().getValue("odf.programs.lang")));
        
                    // Keyed by the nature content id; if the repeater lists the same nature twice,
                    // the last entry wins.
                    normDetailsByNature.put(ContentDataHelper.getContentIdFromContentData(groupEffectivesEntry, "natureEnseignement"), normDetails);
                }
            }
            // A norm id listed twice keeps only the last entry.
            _normDetailsByNormAndNature.put(normeEntry.getId(), normDetailsByNature);
        }
    }
    
    /**
     * Store some data about the teaching natures.
     * @param teachingNatures The list of teaching natures
     */
    protected void _initializeNatureData(List<OdfReferenceTableEntry> teachingNatures)
    {
        _eqTDComputationByNature = new HashMap<>();
        _eqTDByNature = new HashMap<>();
        _effectiveMinMaxByNature = new HashMap<>();
        
        // We must store for each nature its eqTD calculation mode, its eqTD and its min & max effectives
        for (OdfReferenceTableEntry teachingNature: teachingNatures)
        {
            String id = teachingNature.getId();
            
            // Falls back to the attribute default when the nature has no stored mode.
            String eqTDComputationMode = (String) teachingNature.getContent().getValueOrDefault("eqTDComputationMode");
            _eqTDComputationByNature.put(id, eqTDComputationMode);
            
            // A nature whose eqTD yields null is left out of the map rather than stored as null.
            Double eqTD = PilotageHelper.transformEqTD2Double((String) teachingNature.getContent().getValue("eqTD"));
            if (eqTD != null)
            {
                _eqTDByNature.put(id, eqTD);
            }
                        
            // Stored for every nature, even when both effectives are null.
            NormDetails normDetails = new NormDetails((Long) teachingNature.getContent().getValue("effectifMax"), (Long) teachingNature.getContent().getValue("effectifMinSup"));
            _effectiveMinMaxByNature.put(id, normDetails);
        }
    }
    
    /**
     * Sign an item to the explored ones list
     * @param exploredItem The ID of the {@link ProgramItem}
     * @return true if the item was not already in the list
     */
    public boolean addExploredItem(String exploredItem)
    {
        // Set.add returns false for an id already seen, which callers can use to skip an item
        // already explored.
        return _exploredItems.add(exploredItem);
    }
    
    /**
     * @return The {@link CostComputationData} containing every calculated data
     */
    public CostComputationData getCostComputationData()
    {
        return _costData;
    }
    
    /**
     * Get the eqTD calculation mode by natureId
     * @param natureId the id of the nature
     * @return the eqTD calculation mode
     */
    public String getEqTDComputationByNature(String natureId)
    {
        return _eqTDComputationByNature.get(natureId);
    }
    
    /**
     * Get the eqTD by natureId
     * @param natureId the id of the nature
     * @return the eqTD
     */
    public Double getEqTDByNature(String natureId)
    {
        return _eqTDByNature.get(natureId);
    }
    
    /**
     * Get the details of the EffectiveMin and EffectiveMax for a nature 
     * @param natureId the id of the nature
     * @return the details of the EffectiveMin and EffectiveMax for a nature 
     */
    public NormDetails getEffectiveMinMaxByNature(String natureId)
    {
        return _effectiveMinMaxByNature.get(natureId);
    }
    
    /**
     * Get the details about the norm for a given HE nature
     * @param normId the id of the norm
     * @param natureId the id of the nature (HE Nature)
     * @return the details about the norm for the given HE nature
     */
    public NormDetails getNormDetailsForNature(String normId, String natureId)
    {
        // The norm must exist (check normExists first), otherwise the outer get returns null and
        // this throws NullPointerException. An unknown nature returns null.
        return _normDetailsByNormAndNature.get(normId).get(natureId);
    }
    
    /**
     * Check if a norm exists in the cache
     * @param normId the ID of the norm
     * @return true if the norm is already in the cache
     */
    public boolean normExists(String normId)
    {
        return _normDetailsByNormAndNature.containsKey(normId);
    }
    
    /**
     * Check if a nature within a given norm exists in the cache
     * @param normId the ID of the norm
     * @param natureId the ID of the nature
     * @return true if the nature is already in the cache within a given norm
     */
    public boolean natureInNormExists(String normId, String natureId)
    {
        // Same precondition as getNormDetailsForNature: an unknown normId throws
        // NullPointerException.
        return _normDetailsByNormAndNature.get(normId).containsKey(natureId);
    }
    
    /**
     * Get the current year nature id
     * @return the current year nature id
     */
    public String getYearNature() {
        return _yearNature;
    }
    
    /**
     * Get the program item data corresponding to a given program item id
     * @param programItemId the id of the program item 
     * @return The ProgramItemData corresponding to the given program item id
     */
    public ProgramItemData getProgramItemData(String programItemId)
    {
        // Optional.of throws NullPointerException on a null id. An id with no stored data returns
        // null. The getters below follow the same pattern, and a null field also ends in null.
        return Optional.of(programItemId)
                .map(_costData::get)
                .orElse(null);
    }
    
    /* Data getters / setters */
    
    /**
     * Retrieve effectives for a program item.
     * @param programItemId the id of the program item 
     * @return the {@link Effectives} for the program item
     */
    public Effectives getEffectives(String programItemId)
    {
        return Optional.of(programItemId)
                .map(_costData::get)
                .map(ProgramItemData::getEffectives)
                .orElse(null);
    }
    
    /**
     * Store effectives for a program item.
     * @param programItemId the id of the program item 
     * @param effectives The new effectives for the program item
     */
    public void putEffectives(String programItemId, Effectives effectives)
    {
        // computeIfAbsent creates the entry on first write, so the put and set methods of one item
        // all fill the same ProgramItemData. An existing value is replaced, not merged.
        ProgramItemData data = _costData.computeIfAbsent(programItemId, __ -> new ProgramItemData());
        
        data.setEffectives(effectives);
    }
    
    /**
     * Retrieve a weight for a program item - currently used for imported items
     * @param programItemId the id of the program item 
     * @return the weight for the program item
     */
    public Double getWeight(String programItemId)
    {
        return Optional.of(programItemId)
                .map(_costData::get)
                .map(ProgramItemData::getWeight)
                .orElse(null);
    }
    
    /**
     * Store the weight of the program item
     * @param programItemId the id of the program item 
     * @param weight The new weight of the program item
     */
    public void putWeight(String programItemId, Double weight)
    {
        ProgramItemData data = _costData.computeIfAbsent(programItemId, __ -> new ProgramItemData());
        
        data.setWeight(weight);
    }
    
    /**
     * Retrieve effective pathes for a program item
     * @param programItemId the id of the program item 
     * @return the effective pathes
     */
    public Set<String> getPathes(String programItemId)
    {
        return Optional.of(programItemId)
                .map(_costData::get)
                .map(ProgramItemData::getPathes)
                .orElse(null);
    }
    
    /**
     * Store the paths
     * @param programItemId the id of the program item 
     * @param pathes The new paths
     */
    public void putPathes(String programItemId, Set<String> pathes)
    {
        ProgramItemData data = _costData.computeIfAbsent(programItemId, __ -> new ProgramItemData());
        
        data.setPathes(pathes);
    }
    
    /**
     * Retrieve volumes of hours for a program item.
     * @param programItemId the id of the program item 
     * @return the {@link VolumesOfHours} for the program item
     */
    public VolumesOfHours getVolumesOfHours(String programItemId)
    {
        return Optional.of(programItemId)
                .map(_costData::get)
                .map(ProgramItemData::getVolumesOfHours)
                .orElse(null);
    }
    
    /**
     * Store volumes of hours for a program item.
     * @param programItemId the id of the program item 
     * @param volumesOfHours The new volumes of hours for the program item
     */
    public void putVolumesOfHours(String programItemId, VolumesOfHours volumesOfHours)
    {
        ProgramItemData data = _costData.computeIfAbsent(programItemId, __ -> new ProgramItemData());
        
        data.setVolumesOfHours(volumesOfHours);
    }
    
    /**
     * Retrieve groups for a program item.
     * @param programItemId the id of the program item 
     * @return the {@link Groups} for the program item
     */
    public Groups getGroups(String programItemId)
    {
        return Optional.of(programItemId)
                .map(_costData::get)
                .map(ProgramItemData::getGroups)
                .orElse(null);
    }
    
    /**
     * Store groups for a program item.
     * @param programItemId the id of the program item 
     * @param groups The new groups for the program item
     */
    public void putGroups(String programItemId, Groups groups)
    {
        ProgramItemData data = _costData.computeIfAbsent(programItemId, __ -> new ProgramItemData());
        
        data.setGroups(groups);
    }
    
    /**
     * Retrieve the EqTD for a program item.
     * @param programItemId the id of the program item 
     * @return the {@link EqTD} for the program item
     */
    public EqTD getEqTD(String programItemId)
    {
        return Optional.of(programItemId)
                .map(_costData::get)
                .map(ProgramItemData::getEqTD)
                .orElse(null);
    }
    
    /**
     * Store the EqTD for a program item.
     * @param programItemId the id of the program item 
     * @param eqTD The new {@link EqTD} for the program item
     */
    public void putEqTD(String programItemId, EqTD eqTD)
    {
        ProgramItemData data = _costData.computeIfAbsent(programItemId, __ -> new ProgramItemData());
        
        data.setEqTD(eqTD);
    }
    
    /**
     * Check if the item is a course part
     * @param programItemId the id of the program item 
     * @return true if the item is a course part
     */
    public boolean isCoursePart(String programItemId)
    {
        // An item with no stored data counts as not a course part.
        return Optional.of(programItemId)
                .map(_costData::get)
                .map(ProgramItemData::isCoursePart)
                .orElse(false);
    }
    
    /**
     * Store if the item is of type Course Part
     * @param programItemId the id of the program item 
     * @param isCoursePart Store true if the item is of type Course Part
     */
    public void setIsCoursePart(String programItemId, boolean isCoursePart)
    {
        ProgramItemData data = _costData.computeIfAbsent(programItemId, __ -> new ProgramItemData());
        
        data.setIsCoursePart(isCoursePart);
    }
    
    /**
     * Retrieve norm details for a program item.
     * @param programItemId the id of the program item 
     * @return the {@link NormDetails} for the program item
     */
    public NormDetails getNormDetails(String programItemId)
    {
        return Optional.of(programItemId)
                .map(_costData::get)
                .map(ProgramItemData::getNormDetails)
                .orElse(null);
    }
    
    /**
     * Store norm details for a program item.
     * @param programItemId the id of the program item 
     * @param normDetails The new {@link NormDetails} for the program item
     */
    public void putNormDetails(String programItemId, NormDetails normDetails)
    {
        ProgramItemData data = _costData.computeIfAbsent(programItemId, __ -> new ProgramItemData());
        
        data.setNormDetails(normDetails);
    }
    
    /* Overridden values getters */
    
    /**
     * Get the overridden effective for an item
     * @param programItemId the item id (course part or course act)
     * @return The overridden effective for the course part or course act, or null if not overridden
     */
    public Long getOverriddenEffective(String programItemId)
    {
        // Null when not overridden; the three overridden getters need a non-null OverriddenData
        // from the constructor.
        return _overriddenData.getEffective(programItemId);
    }

    /**
     * Get the overridden number of groups for an item
     * @param programItemId the item id (course part or course act)
     * @return The overridden number of groups for the course part or course act, or null if not overridden
     */
    public Long getOverriddenGroups(String programItemId)
    {
        return _overriddenData.getNumberOfGroups(programItemId);
    }

    /**
     * Get the overridden volume of hours for an item
     * @param programItemId the item id (course part or course act)
     * @return The overridden volume of hours for the course part or course act, or null if not overridden
     */
    public Double getOverriddenVolumeOfHours(String programItemId)
    {
        return _overriddenData.getVolumeOfHours(programItemId);
    }
}
