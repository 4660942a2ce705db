package org.daltalia.plugins.odfpilotage.cost.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.cms.data.ContentDataHelper;
import org.daltalia.odf.enumeration.OdfReferenceTableEntry;
import org.daltalia.plugins.odfpilotage.helper.ReportUtils;
import org.daltalia.plugins.repository.data.holder.group.impl.ModelAwareRepeater;
import org.daltalia.plugins.repository.data.holder.group.impl.ModelAwareRepeaterEntry;

/**
 * Class to manage all data used by model cost calculation cache
 *
 */
public class CostComputationDataCaches 
{
    
    /**
     * Teaching nature id to its eqTD coefficient. Natures whose eqTD could not be turned into a
     * number have no entry, so lookups return null.
     */
    private Map<String, Double> _eqTDByNature;
    /**
     * Teaching nature id to its default group limits, keyed "effectifMax" and "effectifMinSup". A
     * nature is present only when both limits are set and positive.
     */
    private Map<String, Map<String, Long>> _effectiveMinMaxByNature;
    /**
     * Norm id to nature id to group limits, using the same "effectifMax" and "effectifMinSup" keys
     * as the nature defaults.
     */
    private Map<String, Map<String, Map<String, Long>>> _norms;
    
    /** Cache for "main" (i.e. without any delegation) operations number */
    private Map<String, Double> _enteredEffectiveCache;
    /**
     * Item id to effectives computed from norms, with their split by step.
     */
    private Map<String, EffectivesWithVentilation> _calculatedEffectiveCache;
    
    /**
     * Constructor
     * @param norms the norms reference table entries
     * @param teachingNatures the teaching natures reference table entries
     */
    public CostComputationDataCaches(List<OdfReferenceTableEntry> norms, List<OdfReferenceTableEntry> teachingNatures)
    {
        
        _eqTDByNature = new HashMap<>();
        _effectiveMinMaxByNature = new HashMap<>();
        _norms = new HashMap<>();
        _enteredEffectiveCache = new HashMap<>();
        _calculatedEffectiveCache = new HashMap<>();
        
        _initializeNatureData(teachingNatures);
        _initializeNormData(norms);

    }
    
    protected void _initializeNormData(List<OdfReferenceTableEntry> norms)
    {
        for (OdfReferenceTableEntry normeEntry : norms)
        {
            Map<String, Map<String, Long>> norm = new HashMap<>();
            
            // A norm without "groupEffectives" is still registered with an empty map. The norm id
            // is then known, but no nature lookup finds anything.
            if (normeEntry.getContent().hasValue("groupEffectives"))
            {

                ModelAwareRepeater groupEffectives = normeEntry.getContent().getRepeater("groupEffectives");
                for (ModelAwareRepeaterEntry groupEffectivesEntry : groupEffectives.getEntries())
                {
                    Map<String, Long> limites = new HashMap<>();
                    // Values are stored as read, so a repeater entry missing a limit yields a null
                    // value in the map.
                    limites.put("effectifMax", (Long) groupEffectivesEntry.getValue("effectifMax"));
                    limites.put("effectifMinSup", (Long) groupEffectivesEntry.getValue("effectifMinSup"));
                    // If two entries name the same nature, the later one replaces the earlier.
                    norm.put(ContentDataHelper.getContentIdFromContentData(groupEffectivesEntry, "natureEnseignement"), limites);
                }
                
            }
            _norms.put(normeEntry.getId(), norm);
        }

    }

    protected void _initializeNatureData(List<OdfReferenceTableEntry> teachingNatures)
    {
        for (OdfReferenceTableEntry teachingNature : teachingNatures)
        {
            String id = teachingNature.getId();
            // A null result means the nature gets no eqTD entry.
            Double eqTD = ReportUtils.transformEqTD2Double(teachingNature.getContent().<String>getValue("eqTD", false, ""));
            if (eqTD != null)
            {
                _eqTDByNature.put(id, eqTD);
            }
    
            // A missing limit defaults to 0. The check below therefore drops natures that lack
            // either limit, or have a non-positive one.
            Long effectiveMax = teachingNature.getContent().<Long>getValue("effectifMax", false, 0L);
            Long effectiveMinSup = teachingNature.getContent().<Long>getValue("effectifMinSup", false, 0L);
            if (effectiveMax > 0 && effectiveMinSup > 0)
            {
                Map<String, Long> effectives = new HashMap<>();
                effectives.put("effectifMax", effectiveMax);
                effectives.put("effectifMinSup", effectiveMinSup);
                _effectiveMinMaxByNature.put(id, effectives);
            }
        }
    }

    /**
     * Retrieves an eqTD from its cache
     * @param natureId the nature.
     * @return the eqTD corresponding to the nature id in cache
     */
    public Double getEqTDByNature(String natureId)
    {
        return _eqTDByNature.get(natureId);
    }

    /**
     * Puts an eqTD in its cache
     * @param natureId the nature.
     * @param eqTD the put value
     */
    public void putEqTDByNature(String natureId, Double eqTD)
    {
        _eqTDByNature.put(natureId, eqTD);
    }
    
    
    /**
     * Retrieves an minMax effective from its cached nature
     * @param natureId the nature.
     * @return the map containing min and max values corresponding to the nature id in cache
     */
    public Map<String,Long> getEffectiveMinMaxByNature(String natureId)
    {
        return _effectiveMinMaxByNature.get(natureId);
    }
    
    /**
     * Puts an minMax effective at its cached nature
     * @param natureId the nature
     * @param effectiveMinMax the effective to put (map containing min and max values)
     */
    public void putEffectiveMinMaxByNature(String natureId, Map<String, Long> effectiveMinMax)
    {
        _effectiveMinMaxByNature.put(natureId, effectiveMinMax);
    }
    
    /**
     * Retrieves an norm from its cache
     * @param normId the id of the norm
     * @param natureId the nature id
     * @return the norm corresponding to the norm id in cache
     */
    public Map<String, Long> getNorms(String normId, String natureId)
    {
        // Throws NullPointerException when the norm id was never cached, so check
        // normsContainsNormIdKey first. Returns null when the norm has no entry for the nature.
        return _norms.get(normId).get(natureId);
    }
    
    /**
     * Checks if a norm is in the cache
     * @param normId the id of the norm
     * @return true if the cache contains the norm id
     */
    public boolean normsContainsNormIdKey(String normId)
    {
        return _norms.containsKey(normId);
    }
    
    /**
     * Checks if a nature is cached for a norm
     * @param normId the cached normId
     * @param natureId the cached natureId
     * @return true if the cached norm contains the nature id
     */
    public boolean normsContainsNatureIdKey(String normId, String natureId)
    {
        // Like getNorms, this requires the norm id to be cached.
        return _norms.get(normId).containsKey(natureId);
    }
    
    /**
     * Puts a norm in its cache
     * @param normId the norm id cache key
     * @param normValue the norm value cache
     */
    public void putNorms(String normId, Map<String, Map<String, Long>> normValue)
    {
        // Replaces every nature entry of the norm, not just one.
        _norms.put(normId, normValue);
    }
    
    /**
     * Retrieves an operation number
     * @param programItemId the items that's used.
     * @return the number of operations of an item (only main operations, i.e. not delegated ones)
     */
    public Double getEnteredEffectiveCache(String programItemId) 
    {
        // Null means not cached yet, which is distinct from a cached 0.
        return _enteredEffectiveCache.get(programItemId);
    }
    
    /**
     * Puts the operation number of an item (only main operations, i.e. not delegated ones)
     * @param programItemId the items that's used.
     * @param enteredEffective the put value
     */
    public void putEnteredEffectiveCache(String programItemId, Double enteredEffective)
    {
        _enteredEffectiveCache.put(programItemId, enteredEffective);
    }
    
    /**
     * Retrieves an operation number (results of calculs made with norms and operations values)
     * @param programItemId the items that's used.
     * @return the number of operations with an after-calculation-with-norms-and-teachingstyle value of an item (only main operations, i.e. not delegated ones)
     */
    public EffectivesWithVentilation getComputedEffectiveCache(String programItemId) 
    {
        // Null when nothing was computed for the item. The returned object is the cached instance
        // itself.
        return _calculatedEffectiveCache.get(programItemId);
    }
    
    /**
     * Puts the operation number (results of calculs made with norms and operations values) of an item (only main operations, i.e. not delegated ones)
     * @param programItemId the items that's used.
     * @param calculatedEffective the put value
     */
    public void putComputedEffectiveCache(String programItemId, EffectivesWithVentilation calculatedEffective)
    {
        // The reference is stored, so later changes to the object through add also change the
        // cached value.
        _calculatedEffectiveCache.put(programItemId, calculatedEffective);
    }
}
