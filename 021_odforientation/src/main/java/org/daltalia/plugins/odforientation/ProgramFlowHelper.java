/*
 * Serves anonymous callers two kinds of orientation data for ODF programs: a student-flow view of
 * degrees, study fields and programs, and per-program admission and outcome distributions. The
 * flow view starts from a JSON file listing degrees, adds the matching programs grouped by study
 * field, drops degrees left without programs and appends the study-field table. The distributions
 * come from repeaters on program contents, including other programs whose further-study entries
 * point at the requested program. Each result sits in one of three memory caches, which
 * `initialize` creates and which the getters and clear methods reach by cache id.
 */
package org.daltalia.plugins.odforientation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.repository.Content;
import org.daltalia.cms.transformation.xslt.ResolveURIComponent;
import org.daltalia.core.cache.AbstractCacheManager;
import org.daltalia.core.cache.Cache;
import org.daltalia.core.ui.Callable;
import org.daltalia.core.util.JSONUtils;
import org.daltalia.odf.ODFHelper;
import org.daltalia.odf.catalog.CatalogsManager;
import org.daltalia.odf.enumeration.OdfReferenceTableEntry;
import org.daltalia.odf.enumeration.OdfReferenceTableHelper;
import org.daltalia.odf.program.Program;
import org.daltalia.plugins.core.impl.cache.AbstractCacheKey;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.data.holder.group.Repeater;
import org.daltalia.plugins.repository.data.holder.group.impl.DefaultRepeater;
import org.daltalia.plugins.repository.provider.WorkspaceSelector;
import org.daltalia.plugins.repository.query.SortCriteria;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.repository.query.expression.StringExpression;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang3.StringUtils;
import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.SourceResolver;

/**
 * Java helper to manage program flow data
 */
public class ProgramFlowHelper extends AbstractLogEnabled implements Component, Serviceable, Initializable
{
    /** The role */
    public static final String ROLE = ProgramFlowHelper.class.getName();
    
    /** The static items fields/labels tables */
    public static final String STUDY_FIELD = "odf-enumeration.StudyField";
    /**
     * Program attribute holding a content reference to a study-field entry; that entry's `code` is
     * the grouping key in the flow data.
     */
    public static final String STUDY_FIELD_ATTRIBUTE_NAME = "studyField";
    
    /**
     * Optional JSON file whose `degrees` list seeds the flow; when it is absent or unreadable the
     * flow is built from an empty map.
     */
    private static final String __PROGRAM_FLOW_CONF_FILE = "context://WEB-INF/param/odf/program-flow.json";
    
    /**
     * Ids of the three memory caches, made unique by prefixing the class name; `initialize` and
     * the `_get...Cache` accessors must use the same strings.
     */
    private static final String __PROGRAM_FLOW_CACHE = ProgramFlowHelper.class.getName() + "$programFlowData";
    private static final String __PROGRAM_ADMISSIONS_DISTRIBUTION_CACHE = ProgramFlowHelper.class.getName() + "$programAdmissionDistribution";
    private static final String __PROGRAM_OUTCOMES_DISTRIBUTION_CACHE = ProgramFlowHelper.class.getName() + "$programOutcomesDistribution";
    
    /**
     * Components looked up once in `service`; every public method relies on them, so none may be
     * called before the service manager has run.
     */
    private SourceResolver _srcResolver;
    private JSONUtils _jsonUtils;
    private OdfReferenceTableHelper _odfReferenceTableHelper;
    private ODFHelper _odfHelper;
    private DaltaliaObjectResolver _resolver;
    private CatalogsManager _catalogManager;
    private AbstractCacheManager _cacheManager;
    private WorkspaceSelector _workspaceSelector;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _srcResolver = (SourceResolver) manager.lookup(SourceResolver.ROLE);
        _jsonUtils = (JSONUtils) manager.lookup(JSONUtils.ROLE);
        _odfReferenceTableHelper = (OdfReferenceTableHelper) manager.lookup(OdfReferenceTableHelper.ROLE);
        _odfHelper = (ODFHelper) manager.lookup(ODFHelper.ROLE);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _catalogManager = (CatalogsManager) manager.lookup(CatalogsManager.ROLE);
        _cacheManager = (AbstractCacheManager) manager.lookup(AbstractCacheManager.ROLE);
        _workspaceSelector = (WorkspaceSelector) manager.lookup(WorkspaceSelector.ROLE);
    }

    @Override
    public void initialize() throws Exception
    {
        // Creates the caches that `_cacheManager.get` later returns by id, so this must complete
        // before any getter or clear method is used.
        _cacheManager.createMemoryCache(__PROGRAM_FLOW_CACHE,
                new I18nizableText("plugin.odf-orientation", "PLUGINS_ODF_CACHE_PROGRAM_FLOW_DATA_LABEL"),
                new I18nizableText("plugin.odf-orientation", "PLUGINS_ODF_CACHE_PROGRAM_FLOW_DATA_DESC"),
                true, null);
        _cacheManager.createMemoryCache(__PROGRAM_ADMISSIONS_DISTRIBUTION_CACHE,
                new I18nizableText("plugin.odf-orientation", "PLUGINS_ODF_CACHE_PROGRAM_ADMISSION_DISTRIBUTION_LABEL"),
                new I18nizableText("plugin.odf-orientation", "PLUGINS_ODF_CACHE_PROGRAM_ADMISSION_DISTRIBUTION_DESC"),
                true, null);
        _cacheManager.createMemoryCache(__PROGRAM_OUTCOMES_DISTRIBUTION_CACHE,
                new I18nizableText("plugin.odf-orientation", "PLUGINS_ODF_CACHE_PROGRAM_OUTCOMES_DISTRIBUTION_LABEL"),
                new I18nizableText("plugin.odf-orientation", "PLUGINS_ODF_CACHE_PROGRAM_OUTCOMES_DISTRIBUTION_DESC"),
                true, null);
    }

    /**
     * Get the program flow data for a specific catalog and language.
     * The data is cached.
     * @param catalogName the name of the catalog
     * @param lang the language
     * @return the program flow data
     */
    @Callable(allowAnonymous = true, rights = "*")
    public Map<String, Object> getProgramFlowData(String catalogName, String lang)
    {
        // The language is required because program queries and study-field labels are both
        // language-specific; the catalog, by contrast, may be left empty.
        if (StringUtils.isEmpty(lang))
        {
            throw new IllegalArgumentException("Missing language argument to get programs pathways data");
        }

        // An empty or null catalog name falls back to the default catalog, so "" and the default
        // catalog's name share one cache entry.
        String catalog = StringUtils.defaultIfEmpty(catalogName, _catalogManager.getDefaultCatalog().getName());

        Cache<ProgramFlowCacheKey, Map<String, Object>> programFlowCache = _getProgramFlowCache();
        
        // The workspace is part of the key, so each workspace keeps its own copy of the flow for
        // the same catalog and language.
        ProgramFlowCacheKey cacheKey = ProgramFlowCacheKey.of(catalog, lang, _workspaceSelector.getWorkspace());
        
        // The loader runs only on a cache miss; later calls with the same catalog, language and
        // workspace get the stored map, including its `degrees` pruning and `studyFields` list.
        return programFlowCache.get(cacheKey, key -> {
            Map<String, Object> flow = _buildStudentsFlowByDegrees(catalog, lang);
            
            // Remove degreess that do not have any program in them
            if (flow.containsKey("degrees"))
            {
                List<Map<String, Object>> degrees = (List<Map<String, Object>>) flow.get("degrees");
                // A degree is kept only if at least one of its field maps holds a non-empty
                // `programs` list, so degrees whose code matched no reference entry, or whose
                // query found nothing, disappear here.
                degrees.removeIf(degree -> {
                    Map<String, Object> fields = (Map<String, Object>) degree.getOrDefault("fields", Collections.emptyMap());
                    
                    boolean hasPrograms = fields.values().stream()
                            .anyMatch(field -> {

                                Map<String, Object> fieldMap = (Map<String, Object>) field;
                                return fieldMap.containsKey("programs") && !((List<Map<String, Object>>) fieldMap.get("programs")).isEmpty();
                            });

                    return !hasPrograms;
                });
            }
            
            // Add the study fields
            List<Map<String, Object>> fields = _buildStudyFields(lang);
            // The study-field table is attached to every flow, so clients can label the field
            // codes used as keys under each degree's `fields`.
            flow.put("studyFields", fields);
            
            return flow;
        });
    }

    /**
     * Builds one map per entry of the study-field reference table, with the label taken in the
     * requested language.
     */
    private List<Map<String, Object>> _buildStudyFields(String lang)
    {
        List<Map<String, Object>> fields = new ArrayList<>();
        
        List<OdfReferenceTableEntry> fieldsEntries = _odfReferenceTableHelper.getItems(STUDY_FIELD);
        fieldsEntries.forEach(entry -> {
            
            // The entry's content is resolved separately because the `icon` value is read from the
            // content itself, not from the reference-table entry.
            Content entryContent = _resolver.resolveById(entry.getId());
            // `Map.of` rejects null values, so every entry needs an id, a label in `lang`, a code
            // and an icon for this list to be built.
            fields.add(Map.of("id", entry.getId(),
                              "label", entry.getLabel(lang),
                              "code", entry.getCode(),
                              "icon", entryContent.getValue("icon")
                              ));
        });
        return fields;
    }

    /**
     * Mutates the degree maps parsed from the JSON file, adding `contentId` and a `fields` map to
     * each degree whose `id` matches a code in the degree reference table.
     */
    private Map<String, Object> _buildStudentsFlowByDegrees(String catalogName, String lang)
    {
        Map<String, Object> flow = _getProgramFlowByDegrees();
        
        if (flow.containsKey("degrees"))
        {
            List<Map<String, Object>> degrees = (List<Map<String, Object>>) flow.get("degrees");
            
            for (Map<String, Object> degree : degrees)
            {
                // The JSON degree `id` is a reference-table code, not a content id; it is
                // translated to the entry so programs can be queried by the entry id.
                String degreeCode = (String) degree.get("id");
                OdfReferenceTableEntry degreeEntry = _odfReferenceTableHelper.getItemFromCode("odf-enumeration.Degree", degreeCode);
                
                if (degreeEntry == null)
                {
                    getLogger().warn("No degree found with code '" + degreeCode + "'. No program will be associated to this degree in the students flow.");
                    // Such a degree gets neither `contentId` nor programs, so the pruning in
                    // `getProgramFlowData` removes it unless the JSON already gave it programs.
                    continue;
                }
                
                degree.put("contentId", degreeEntry.getId());
                
                // Add fields and programs to the degrees
                Map<String, Object> fields = (Map<String, Object>) degree.computeIfAbsent("fields", k -> new HashMap<>());
                Map<String, List<Map<String, Object>>> programsByField = _buildProgramsByStudyField(degreeEntry, catalogName, lang);
                // Add programs to the field map
                programsByField.forEach((fieldCode, programs) -> {
                    // Fields that exist only in the query results get a fresh map; a field with
                    // the same code from the JSON has its `programs` key overwritten.
                    Map<String, Object> field = (Map<String, Object>) fields.computeIfAbsent(fieldCode, k -> new HashMap<>());
                    field.put("programs", programs);
                });
            }
        }
        
        return flow;
    }

    private Map<String, List<Map<String, Object>>> _buildProgramsByStudyField(OdfReferenceTableEntry degreeEntry,
            String catalogName, String lang)
    {
        // Matches programs whose `degree` attribute equals the reference entry id, for example a
        // degree code resolved to an entry whose id is then compared here.
        Expression degreeExpr = new StringExpression("degree", Expression.Operator.EQ, degreeEntry.getId());
        // Sort programs by title
        SortCriteria sortCriteria = new SortCriteria();
        sortCriteria.addCriterion("title", true, true);
        
        // Results arrive sorted by title, and since lists are only appended to, each field's
        // program list keeps that title order.
        DaltaliaObjectIterable<Program> programItems = _odfHelper.getProgramItems("org.daltalia.plugins.odf.Content.program", null, catalogName, lang, degreeExpr, sortCriteria);
        
        Map<String, List<Map<String, Object>>> programsByField = new HashMap<>();
        programItems.forEach(program -> {
            ContentValue cValue = program.getValue(STUDY_FIELD_ATTRIBUTE_NAME);
            // Programs with no study field are grouped under the `__NONE__` key, so they still
            // reach the flow data under that pseudo field.
            String fieldCode = "__NONE__";
            if (cValue != null)
            {
                fieldCode = (String) cValue.getContent().getValue("code");
            }
            
            // Each program becomes a small map of id, title and an `odf` URI built from its id,
            // which the client uses as a link.
            programsByField.computeIfAbsent(fieldCode, k -> new ArrayList<>()).add(Map.of("id", program.getId(),
                                                                                          "title", program.getTitle(),
                                                                                          "url", ResolveURIComponent.resolve("odf", program.getId()))
                                                                                   );
        });
        
        return programsByField;
    }

    /**
     * Reads and parses the configuration file on every call; the caller gets a freshly parsed map,
     * so its changes to it do not leak into later builds.
     */
    private Map<String, Object> _getProgramFlowByDegrees()
    {       
        Source source = null;
        try
        {
            source = _srcResolver.resolveURI(__PROGRAM_FLOW_CONF_FILE);

            // A missing file is logged at info level only, since running without it is expected;
            // parse failures and read errors return the empty map below.
            if (source.exists())
            {
                try (InputStream inputStream = source.getInputStream())
                {
                    String json = _readInputStream(inputStream);
                    // The parsed map is expected to hold `degrees` as a list of maps, each with an
                    // `id` code and an optional `fields` map keyed by study-field code.
                    return _jsonUtils.convertJsonToMap(json);
                }
            }
            else
            {
                getLogger().info("There is no configuration file at path '" + __PROGRAM_FLOW_CONF_FILE + "'");
            }

        }
        catch (IOException e)
        {
            getLogger().error("Unable to read JSON file: " + __PROGRAM_FLOW_CONF_FILE, e);
        }
        finally
        {
            // The source is released in `finally`, so it is freed whether the read succeeds, the
            // file is missing or an `IOException` is thrown.
            if (_srcResolver != null && source != null)
            {
                _srcResolver.release(source);
            }
        }
        
        // Reached when the file is missing or could not be read, so callers see a map without
        // `degrees` and the flow contains only study fields.
        return Collections.emptyMap();
    }
    
    /**
     * Decodes the stream as UTF-8 line by line and rejoins the lines with `\n`, so any line
     * terminators come back as `\n` and the text always ends with one.
     */
    private String _readInputStream(InputStream is) throws IOException 
    {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) 
        {
            String line;
            while ((line = reader.readLine()) != null) 
            {
                content.append(line).append('\n');
            }
        }
        return content.toString();
    }
    
    /**
     * Get the admissions and outcomes distribution for a specific program.
     * @param programId the id of the program
     * @return a map containing two lists, one for admissions and one for outcomes
     */
    @Callable(allowAnonymous = true, rights = "__READ_ACCESS", rightContext = "right.assignment.context.content", paramIndex = 0)
    public Map<String, Object> getAdmissionsAndOutcomesDistribution(String programId)
    {
        // Both lists go through their own caches, so a call here may reuse one cached half while
        // computing the other.
        return Map.of("admissions", getAdmissionsDistribution(programId),
                      "outcomes", getOutcomesDistribution(programId)
                );
    }

    /**
     * Get the admission distribution for a specific program. 
     * for exemple
     * [
     *     {
     *         "label": Physique, // can be further study distribution or external admission
     *         "type": "admission", // "admission" or "study" or "career"
     *         "url"; url of label
     *         "programId", id of the program, optional
     *         "count": 1247 // optional
     *     }, 
     *     { ... }
     * ]
     * @param programId the program id
     * @return the additional information of the program
     */
    @Callable(allowAnonymous = true, rights = "__READ_ACCESS", rightContext = "right.assignment.context.content", paramIndex = 0)
    @SuppressWarnings("checkstyle:JavadocMethod")
    public List<Map<String, Object>> getAdmissionsDistribution(String programId)
    {
        // Admissions are cached per program id and workspace, so a change to another program that
        // points at this one only shows after this entry is cleared or evicted.
        Cache<ProgramCacheKey, List<Map<String, Object>>> admissionsCache = _getProgramAdmissionsCache();
        String workspace = _workspaceSelector.getWorkspace();
        ProgramCacheKey cacheKey = ProgramCacheKey.of(programId, workspace);
        
        return admissionsCache.get(cacheKey, key -> {
            List<Map<String, Object>> distribution = new ArrayList<>();
            // The program is loaded to get its catalog and language, which limit the search for
            // referring programs to the same catalog and language.
            Program program = _resolver.resolveById(programId);
            
            // Getting further study distribution items that refers to the program
            Expression furtherStudyExpr = new StringExpression("furtherStudyDistribution/*/program", Expression.Operator.EQ, programId);
            // Finds programs whose further-study repeater has any entry pointing at this program;
            // these are programs students come from before entering this one.
            DaltaliaObjectIterable<Program> refPrograms = _odfHelper.getProgramItems("org.daltalia.plugins.odf.Content.program", null, program.getCatalog(), program.getLanguage(), furtherStudyExpr, null);
            
            for (Program refProgram : refPrograms)
            {
                Repeater furtherStudyDistribution = refProgram.getValue("furtherStudyDistribution");
                furtherStudyDistribution.getEntries().forEach(entry -> {
                    ContentValue furtherStudyProgram = (ContentValue) entry.getValue("program");
                    // The query matches a program if any entry points here, so each entry is
                    // checked again to keep only the entries that reference this program.
                    if (furtherStudyProgram != null && programId.equals(furtherStudyProgram.getContent().getId()))
                    {
                        // A missing count defaults to 0, and only positive counts are output, so
                        // an entry with count 0 or none has no `count` key, while 1247 yields
                        // `count: 1247`.
                        Long count = entry.getValueOrDefault("count", 0L);
                        String refProgramTitle = refProgram.getTitle();
                        String refProgramUrl = ResolveURIComponent.resolve("odf", refProgram.getId());
                        
                        Map<String, Object> admission2json = new HashMap<>();
                        admission2json.put("label", refProgramTitle);
                        admission2json.put("url", refProgramUrl);
                        // `programId` lets the client link back to the feeding program, which
                        // external admissions below do not have.
                        admission2json.put("programId", refProgram.getId());
                        admission2json.put("type", "admission");

                        if (count > 0)
                        {
                            admission2json.put("count", count);
                        }
                        
                        distribution.add(admission2json);
                    }
                });
            }
            
            // Adding external admissions
            if (program.hasDefinition("externalAdmissions") && program.hasValue("externalAdmissions"))
            {
                Repeater externalAdmissions = program.getValue("externalAdmissions");
                externalAdmissions.getEntries().forEach(entry -> {
                    // External admissions carry only a free-text title and an optional count, so
                    // they get no `url` or `programId`.
                    String title = entry.getValue("title");
                    Long count = entry.getValueOrDefault("count", 0L);
                    
                    Map<String, Object> admission2json = new HashMap<>();
                    admission2json.put("label", title);
                    admission2json.put("type", "admission");      
                    if (count > 0)
                    {
                        admission2json.put("count", count);
                    }
                    
                    distribution.add(admission2json);
                });
            }
            
            // Admissions from referring programs come first, in query order, followed by the
            // external admissions in repeater order.
            return distribution;
        });
    }
    
    /**
     * Get the outcomes distribution for a specific program. 
     * for exemple
     * [
     *     {
     *         "label": Further study",
     *         "type": "study", // "study" or "career"
     *         "count": 1247 // optional
     *         "url": " url of the similar program
     *     }, 
     *     {
     *         "label": "Career",
     *         "type": "career", // "study" or "career"
     *         "count": 1247 // optional
     *         "group": { "id": id, "label": "Domain" }
     *     },
     *     { ... }
     * ]
     * @param programId the program id
     * @return the additional information of the program
     */
    @Callable(allowAnonymous = true, rights = "__READ_ACCESS", rightContext = "right.assignment.context.content", paramIndex = 0)
    @SuppressWarnings("checkstyle:JavadocMethod")
    public List<Map<String, Object>> getOutcomesDistribution(String programId)
    {
        // Outcomes are cached per program id and workspace, the same key shape the admissions
        // cache uses.
        Cache<ProgramCacheKey, List<Map<String, Object>>> outcomesCache = _getProgramOutcomesCache();
        String workspace = _workspaceSelector.getWorkspace();
        ProgramCacheKey cacheKey = ProgramCacheKey.of(programId, workspace);
        
        return outcomesCache.get(cacheKey, key -> {
            List<Map<String, Object>> distribution = new ArrayList<>();
            // Outcomes read only this program's own repeaters, unlike admissions, which search for
            // other programs.
            Program program = _resolver.resolveById(programId); 
            
            // Adding further study distribution
            if (program.hasDefinition("furtherStudyDistribution") && program.hasValue("furtherStudyDistribution"))
            {
                DefaultRepeater furtherStudyDistribution = program.getValue("furtherStudyDistribution");
                furtherStudyDistribution.getEntries().forEach(entry -> {
                    ContentValue furtherProgram = (ContentValue) entry.getValue("program");
                    
                    // A linked program supplies the label from its title; otherwise the entry's
                    // free `title` is used, and an entry with neither is skipped with a warning.
                    String title = furtherProgram != null ? furtherProgram.getContent().getTitle() : (String) entry.getValue("title");
                    if (StringUtils.isEmpty(title))
                    {
                        getLogger().warn("Missing title for further study distribution entry in program '" + programId + "'. It will be skipped in the distribution.");
                        return;
                    }
                    
                    // Generate the json to return
                    Map<String, Object> outcome2json = new HashMap<>();
                    outcome2json.put("label", title);
                    outcome2json.put("type", "study");
                    
                    // The same rule as admissions: a count of 0 or an absent count leaves out the
                    // `count` key, so clients must treat it as optional.
                    long count = entry.getValueOrDefault("count", 0L);
                    if (count > 0)
                    {
                        outcome2json.put("count", count);
                    }
                    
                    // Only entries linked to a program get a `url`; free-text further studies are
                    // output without one.
                    String url = furtherProgram != null ? ResolveURIComponent.resolve("odf", furtherProgram.getContentId()) : null;
                    if (StringUtils.isNotEmpty(url))
                    {
                        outcome2json.put("url", url);
                    }
                    
                    distribution.add(outcome2json);
                });
            }
            
            // Adding  outcomes distribution
            if (program.hasDefinition("careerOutcomes/distribution") && program.hasValue("careerOutcomes/distribution"))
            {
                Repeater careerRepeater = program.getValue("careerOutcomes/distribution");
                careerRepeater.getEntries().forEach(entry -> {
                    ContentValue careerOutcome = (ContentValue) entry.getValue("careerOutcome");
                    // As with further studies, a linked career-outcome content gives the label,
                    // and otherwise the entry's own title is used.
                    String title = careerOutcome != null ? careerOutcome.getContent().getTitle() : (String) entry.getValue("title");
                    if (StringUtils.isEmpty(title))
                    {
                        getLogger().warn("Missing title for career outcome distribution entry in program '" + programId + "'. It will be skipped in the distribution.");
                        return;
                    }
                    
                    // Generate the json to return
                    Map<String, Object> outcome2json = new HashMap<>();
                    outcome2json.put("label", title);
                    outcome2json.put("type", "career");

                    long count = entry.getValueOrDefault("count", 0L);
                    if (count > 0)
                    {
                        outcome2json.put("count", count);
                    }
                    
                    // Adding the domain of the career outcome
                    ContentValue domain = careerOutcome != null ? _getDomainFromOutcome(careerOutcome) : null;
                    if (domain != null)
                    {
                        // The group is identified by the domain content's id and labelled with its
                        // title, letting clients gather careers under a shared domain.
                        outcome2json.put("group", Map.of("id", domain.getContent().getId(), "label", domain.getContent().getTitle()));
                    }
                    
                    distribution.add(outcome2json);
                });
            }
                
            // Further-study entries come before career entries, each kept in its repeater order.
            return distribution;
        });        
    }

    /**
     * Chooses the content used as a career outcome's group, based on how many parents sit above
     * it.
     */
    private static ContentValue _getDomainFromOutcome(ContentValue careerOutcome)
    {
        ContentValue parent = careerOutcome.getValue("parent");
        if (parent != null)
        {
            // With three levels, say outcome C whose parent B has parent A, the middle level B is
            // returned; with two levels, C under B, the outcome C itself is returned.
            if (parent.getValue("parent") != null)
            {
                return parent;
            }
            else
            {
                return careerOutcome;
            }
        }
                    
        // An outcome with no parent is its own group.
        return careerOutcome;
    }
    
    /**
     * Clear the program flow cache for all catalogs and languages.
     */
    public void clearProgramFlowCache()
    {
        // Clears every catalog, language and workspace entry, so the next call of
        // `getProgramFlowData` rebuilds from the JSON file and the repository.
        _getProgramFlowCache().invalidateAll();
    }

    /**
     * Clear the program flow cache for a specific catalog, language and workspace.
     * @param catalog the catalog name
     * @param lang the language
     * @param workspaceName the name of the workspace
     */
    public void clearProgramFlowCache(String catalog, String lang, String workspaceName)
    {
        // Removes just one entry; the values must equal those used to build the key in
        // `getProgramFlowData`, including the resolved catalog name and not an empty one.
        _getProgramFlowCache().invalidate(ProgramFlowCacheKey.of(catalog, lang, workspaceName));
    }
    
    /**
     * Clear the program admissions cache for all programs.
     */
    public void clearProgramAdmissionsCache()
    {
        // The next admissions request for each program recomputes its list, including the search
        // for referring programs.
        _getProgramAdmissionsCache().invalidateAll();
    }

    /**
     * Clear the program admissions cache for a specific program.
     * @param programId the id of the program
     */
    public void clearProgramAdmissionsCache(String programId)
    {
        // Builds the key with a null workspace name and removes the entry stored under that key.
        _getProgramAdmissionsCache().invalidate(ProgramCacheKey.of(programId, null));
    }
    
    /**
     * Clear the program outcomes cache for all programs.
     */
    public void clearProgramOutcomesCache()
    {
        // The next outcomes request for each program recomputes its list from the program's
        // repeaters.
        _getProgramOutcomesCache().invalidateAll();
    }
    
    /**
     * Clear the program outcomes cache for a specific program.
     * @param programId the id of the program
     */
    public void clearProgramOutcomesCache(String programId)
    {
        // Builds the key with a null workspace name, like the admissions variant, and removes the
        // entry stored under that key.
        _getProgramOutcomesCache().invalidate(ProgramCacheKey.of(programId, null));
    }
    
    /**
     * Get the program flow cache.
     * @return the cache for program flow data
     */
    private Cache<ProgramFlowCacheKey, Map<String, Object>> _getProgramFlowCache()
    {
        // Returns the cache registered under the id created in `initialize`.
        return _cacheManager.get(__PROGRAM_FLOW_CACHE);
    }
    
    /**
     * Cache key for the catalog name, language and workspace
     */
    private static final class ProgramFlowCacheKey extends AbstractCacheKey
    {
        /**
         * Passes catalog, language and workspace to the base key in that order, the same order
         * used by every call of `of`.
         */
        private ProgramFlowCacheKey(String catalog, String lang, String workspaceName)
        {
            super(catalog, lang, workspaceName);
        }

        /**
         * Creates a cache key for a specific catalog and language
         * @param catalog the catalog name
         * @param lang the language of the program flow data
         * @param workspaceName the name of the workspace
         * @return the created cache key
         */
        static ProgramFlowCacheKey of(String catalog, String lang, String workspaceName)
        {
            // Every flow cache key, both for lookup and for invalidation, is created through this
            // factory.
            return new ProgramFlowCacheKey(catalog, lang, workspaceName);
        }
    }
    
    /**
     * Get the program admission distribution cache.
     * @return the cache for program admission distribution
     */
    private Cache<ProgramCacheKey, List<Map<String, Object>>> _getProgramAdmissionsCache()
    {
        // Returns the admissions cache registered in `initialize`; its keys are `ProgramCacheKey`
        // instances.
        return _cacheManager.get(__PROGRAM_ADMISSIONS_DISTRIBUTION_CACHE);
    }
    
    /**
     * Get the program outcomes cache.
     * @return the cache for program outcomes data
     */
    private Cache<ProgramCacheKey, List<Map<String, Object>>> _getProgramOutcomesCache()
    {
        // Returns the outcomes cache registered in `initialize`, keyed in the same way as the
        // admissions cache.
        return _cacheManager.get(__PROGRAM_OUTCOMES_DISTRIBUTION_CACHE);
    }
    
    /**
     * Cache key for the program identifier
     */
    @SuppressWarnings("checkstyle:HideUtilityClassConstructor")
    private static final class ProgramCacheKey extends AbstractCacheKey
    {
        /**
         * Passes program id and workspace to the base key in that order; both distribution caches
         * build keys this way.
         */
        private ProgramCacheKey(String programId, String workspaceName)
        {
            super(programId, workspaceName);
        }
        
        /**
         * Creates a cache key for a specific program
         * @param programId the identifier of the program
         * @param workspaceName the name of the workspace
         * @return the created cache key
         */
        static ProgramCacheKey of(String programId, String workspaceName)
        {
            // Used by the getters with the current workspace and by the clear methods with a null
            // workspace.
            return new ProgramCacheKey(programId, workspaceName);
        }
    }
}
