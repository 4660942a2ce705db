/*
 * Imports and synchronizes ODF contents from Pegase training models. It searches Pegase for
 * FORMATION objects of the configured structure. For each selected model it reads the structure
 * tree and the detail of every object, maps Pegase fields onto Daltalia attributes per content
 * type, and inserts generated course lists wherever a program part or course holds courses
 * directly. The inherited synchronization flow calls back into _getOrCreateContent,
 * _synchronizeContent and _fillContent, which record created contents, synchronized contents and
 * pending child codes in per-run fields. Those fields exist only while
 * _importOrSynchronizeContents runs; at its end it links each content to its children and
 * validates newly created contents, with the CDM-FR observer suspended throughout.
 */
package org.daltalia.plugins.odfsync.pegase.scc;

import com.opensymphony.workflow.WorkflowException;

import fr.pcscol.pegase.odf.ApiException;
import fr.pcscol.pegase.odf.api.MaquettesExterneApi;
import fr.pcscol.pegase.odf.api.ObjetsMaquetteExterneApi;
import fr.pcscol.pegase.odf.externe.model.DescripteursFormation;
import fr.pcscol.pegase.odf.externe.model.DescripteursGroupement;
import fr.pcscol.pegase.odf.externe.model.DescripteursObjetFormation;
import fr.pcscol.pegase.odf.externe.model.DescripteursObjetFormationSyllabus;
import fr.pcscol.pegase.odf.externe.model.DescripteursObjetMaquette;
import fr.pcscol.pegase.odf.externe.model.DescripteursSise;
import fr.pcscol.pegase.odf.externe.model.DescripteursSyllabus;
import fr.pcscol.pegase.odf.externe.model.EnfantsStructure;
import fr.pcscol.pegase.odf.externe.model.MaquetteStructure;
import fr.pcscol.pegase.odf.externe.model.Nomenclature;
import fr.pcscol.pegase.odf.externe.model.ObjetMaquetteDetail;
import fr.pcscol.pegase.odf.externe.model.ObjetMaquetteStructure;
import fr.pcscol.pegase.odf.externe.model.ObjetMaquetteSummary;
import fr.pcscol.pegase.odf.externe.model.Pageable;
import fr.pcscol.pegase.odf.externe.model.PagedObjetMaquetteSummaries;
import fr.pcscol.pegase.odf.externe.model.PlageDeChoix;
import fr.pcscol.pegase.odf.externe.model.TypeObjetMaquette;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.daltalia.cms.data.ContentSynchronizationResult;
import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.ContentQueryHelper;
import org.daltalia.cms.repository.LanguageExpression;
import org.daltalia.cms.repository.ModifiableContent;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.core.schedule.progression.ContainerProgressionTracker;
import org.daltalia.core.util.JSONUtils;
import org.daltalia.odf.catalog.CatalogsManager;
import org.daltalia.odf.cdmfr.CDMFRHandler;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.enumeration.OdfReferenceTableEntry;
import org.daltalia.odf.enumeration.OdfReferenceTableHelper;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.ProgramPart;
import org.daltalia.odf.program.TraversableProgramPart;
import org.daltalia.odf.workflow.AbstractCreateODFContentFunction;
import org.daltalia.plugins.contentio.synchronize.AbstractSimpleSynchronizableContentsCollection;
import org.daltalia.plugins.odfsync.pegase.ws.PegaseApiManager;
import org.daltalia.plugins.odfsync.utils.ContentWorkflowDescription;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.jcr.NameHelper;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.repository.query.expression.StringExpression;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.model.View;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Synchronize contents collection for Pegase based ODF.
 */
public class PegaseSynchronizableContentsCollection extends AbstractSimpleSynchronizableContentsCollection
{
    /** The suffix to apply to the ids of the course lists inserted between an object and its course children. */
    private static final String __INSERTED_GROUPEMENT_SUFFIX = "-LIST-";

    /** The JSON utilities. */
    protected JSONUtils _jsonUtils;

    /** Catalog manager. */
    protected CatalogsManager _catalogsManager;

    /** The Pégase API manager. */
    protected PegaseApiManager _pegaseApiManager;

    /** The CDM-FR handler. */
    protected CDMFRHandler _cdmfrHandler;

    /** Pegase types mapping helper. */
    protected PegaseSCCMappingHelper _pegaseSccMappingHelper;

    /** The reference table helper. */
    protected OdfReferenceTableHelper _refTableHelper;

    /** Mapping between Daltalia attribute names and Pegase field names, by content type. */
    protected Map<String, Map<String, String>> _mappingByContentType;

    /** Criteria fields. */
    protected Set<String> _searchFields;

    /** The imported contents with their workflow validation action. */
    protected Map<String, Integer> _importedContents;

    /** The synchronized contents. */
    protected Set<String> _synchronizedContents;

    /**
     * Contents to update with relations between them. The relations here are relations between other contents from this collection.
     */
    protected Set<String> _updatedRelationContents;

    /** The contents children codes. */
    protected Map<String, Set<String>> _contentsChildren;

    /** The ODF language for programs. */
    protected String _odfLang;

    /** Code of the Pegase structure to synchronize. */
    protected String _structureCode;

    /**
     * Services the superclass first, then looks up the six components this collection uses: JSON
     * conversion for sort parameters, catalogs, the Pegase API clients, the CDM-FR observer,
     * Pegase-to-Daltalia type mapping and reference tables.
     */
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);

        _jsonUtils = (JSONUtils) smanager.lookup(JSONUtils.ROLE);
        _catalogsManager = (CatalogsManager) smanager.lookup(CatalogsManager.ROLE);
        _pegaseApiManager = (PegaseApiManager) smanager.lookup(PegaseApiManager.ROLE);
        _cdmfrHandler = (CDMFRHandler) smanager.lookup(CDMFRHandler.ROLE);
        _pegaseSccMappingHelper = (PegaseSCCMappingHelper) smanager.lookup(PegaseSCCMappingHelper.ROLE);
        _refTableHelper = (OdfReferenceTableHelper) smanager.lookup(OdfReferenceTableHelper.ROLE);
    }

    /**
     * Content attribute that holds the Pegase object UUID. It is used to find existing contents,
     * is stored on created ones, and also keys the generated course lists.
     */
    public String getIdField()
    {
        return "pegaseSyncCode";
    }

    /**
     * Key under which putIdParameter stores the requested ids and getRemoteValues reads them back,
     * so both rely on this single value.
     */
    protected String getIdColumn()
    {
        return "id";
    }

    /**
     * Returns the Daltalia attribute names mapped for the first entry of the 'contentTypes'
     * parameter. A null parameter map, a missing or non-list value, an empty list, or a content
     * type without a mapping all yield an empty set. For example, a list starting with the
     * courseList type gives title, pegaseCode, plageDeChoix, obligatoire, min and max.
     */
    @SuppressWarnings("unchecked")
    public Set<String> getLocalAndExternalFields(Map<String, Object> additionalParameters)
    {
        return Optional.ofNullable(additionalParameters)
            .map(params -> params.get("contentTypes"))
            .filter(List.class::isInstance)
            .map(List.class::cast)
            .filter(Predicate.not(List::isEmpty))
            .map(l -> l.get(0))
            .map(_mappingByContentType::get)
            .map(Map::keySet)
            .orElse(Set.of());
    }

    /**
     * Builds a search parameter map holding only the given Pegase id, wrapped in a one-element
     * list because getRemoteValues reads a list of ids under getIdColumn().
     */
    protected Map<String, Object> putIdParameter(String idValue)
    {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put(getIdColumn(), List.of(idValue));
        return parameters;
    }

    /**
     * Reads the ODF language and, only when Pegase is activated, the structure code, the search
     * columns and the per-content-type field mappings. When Pegase is deactivated, the search
     * fields and mappings stay empty and _structureCode stays null, so the search model gets no
     * columns and getLocalAndExternalFields returns an empty set.
     */
    protected void configureDataSource(Configuration configuration) throws ConfigurationException
    {
        _odfLang = (String) Config.getInstance().getValue("odf.programs.lang");
        _searchFields = new HashSet<>();
        _mappingByContentType = new HashMap<>();

        // Don't configure anything if Pegase is not activated
        if ((Boolean) Config.getInstance().getValue("pegase.activate", true, false))
        {
            _structureCode = (String) Config.getInstance().getValue("pegase.structure.code");

            // Fields displayed in the search results
            _searchFields.add("libelle");
            // These four keys match the keys produced by _getSummaryFields, which is how
            // internalSearch fills each result row.
            _searchFields.add("code");
            _searchFields.add("espace");
            _searchFields.add("id");

            // Mapping for 'program' content type
            Map<String, String> contentTypeMapping = new HashMap<>();
            // Keys are Daltalia attribute names; values are keys of the map built by _getFields.
            // When a value is absent from that map, _getObjectFields sets the attribute to null.
            contentTypeMapping.put("title", "libelle");
            contentTypeMapping.put("pegaseCode", "code");
            contentTypeMapping.put("ects", "ects");
            contentTypeMapping.put("educationKind", "codeNatureDiplomeCode");
            contentTypeMapping.put("presentation", "description");
            contentTypeMapping.put("objectives", "objectif");
            contentTypeMapping.put("neededPrerequisite", "prerequisPedagogique");
            // Mention, domain, program field, diploma level and degree receive trimmed
            // nomenclature codes read from the SISE survey descriptors, not labels.
            contentTypeMapping.put("mention", "codeMention");
            contentTypeMapping.put("domain", "codeDomaineFormation");
            contentTypeMapping.put("programField", "codeChampFormation");
            contentTypeMapping.put("educationLanguage", "langueEnseignement");
            contentTypeMapping.put("educationLevel", "codeNiveauFormation");
            contentTypeMapping.put("rncpLevel", "codeNiveauDiplome");
            contentTypeMapping.put("degree", "codeTypeDiplome");
            // orgUnit receives the trimmed main structure reported by the formation or
            // training-object descriptors.
            contentTypeMapping.put("orgUnit", "orgUnit");
            contentTypeMapping.put("additionalInformations", "autresInformations");
            _mappingByContentType.put("org.daltalia.plugins.odf.Content.program", contentTypeMapping);

            // Mapping for 'subProgram' content type
            contentTypeMapping = new HashMap<>();
            contentTypeMapping.put("title", "libelle");
            contentTypeMapping.put("pegaseCode", "code");
            contentTypeMapping.put("ects", "ects");
            contentTypeMapping.put("presentation", "description");
            contentTypeMapping.put("objectives", "objectif");
            contentTypeMapping.put("neededPrerequisite", "prerequisPedagogique");
            contentTypeMapping.put("orgUnit", "orgUnit");
            // capaciteAccueil is only filled for training-object descriptors, so other subprogram
            // kinds get a null number of students.
            contentTypeMapping.put("numberOfStudents", "capaciteAccueil");
            contentTypeMapping.put("additionalInformations", "autresInformations");
            _mappingByContentType.put("org.daltalia.plugins.odf.Content.subProgram", contentTypeMapping);

            // Mapping for 'container' content type
            contentTypeMapping = new HashMap<>();
            contentTypeMapping.put("title", "libelle");
            contentTypeMapping.put("pegaseCode", "code");
            contentTypeMapping.put("ects", "ects");
            // nature and period both read the same training-object type code. _setPeriod later
            // sets the external period value of semester containers from their title.
            contentTypeMapping.put("nature", "typeObjetFormation");
            contentTypeMapping.put("period", "typeObjetFormation");
            contentTypeMapping.put("description", "description");
            _mappingByContentType.put("org.daltalia.plugins.odf.Content.container", contentTypeMapping);

            // Mapping for 'course list' content type
            contentTypeMapping = new HashMap<>();
            contentTypeMapping.put("title", "libelle");
            contentTypeMapping.put("pegaseCode", "code");
            // Course list values come from grouping descriptors and from the link that reached the
            // grouping. plageDeChoix is 'true' only when a choice range exists, and min and max
            // come from that range.
            contentTypeMapping.put("plageDeChoix", "plageDeChoix");
            contentTypeMapping.put("obligatoire", "obligatoire");
            contentTypeMapping.put("min", "plageMin");
            contentTypeMapping.put("max", "plageMax");
            _mappingByContentType.put("org.daltalia.plugins.odf.Content.courseList", contentTypeMapping);

            // Mapping for 'course' content type
            contentTypeMapping = new HashMap<>();
            contentTypeMapping.put("title", "libelle");
            contentTypeMapping.put("pegaseCode", "code");
            contentTypeMapping.put("ects", "ects");
            contentTypeMapping.put("description", "description");
            // courseType reuses the training-object type code that containers map to nature and
            // period.
            contentTypeMapping.put("courseType", "typeObjetFormation");
            contentTypeMapping.put("objectives", "objectif");
            contentTypeMapping.put("neededPrerequisite", "prerequisPedagogique");
            contentTypeMapping.put("bibliography", "bibliographie");
            contentTypeMapping.put("additionalInformations", "autresInformations");
            // openToExchangeStudents and formOfAssessment are passed exactly as returned by the
            // syllabus getters, without trimming.
            contentTypeMapping.put("openToExchangeStudents", "ouvertureALaMobiliteEntrante");
            contentTypeMapping.put("formOfAssessment", "modalitesEvaluation");
            contentTypeMapping.put("teachingLanguage", "langueEnseignement");
            _mappingByContentType.put("org.daltalia.plugins.odf.Content.course", contentTypeMapping);
        }
    }

    /**
     * Registers two criteria, a label text and a validated boolean, which
     * _getPagedProgramsSummaries reads back as 'libelle' and 'validee'. It then adds one column
     * per search field, sortable only for code and libelle.
     */
    protected void configureSearchModel()
    {
        // Criteria
        List<String> sortableColumns = List.of("code", "libelle");
        _searchModelConfiguration.addCriterion("libelle", new I18nizableText("plugin.odf-sync", "PLUGINS_ODF_SYNC_PEGASE_CRITERION_LIBELLE"), "string");
        _searchModelConfiguration.addCriterion("validee", new I18nizableText("plugin.odf-sync", "PLUGINS_ODF_SYNC_PEGASE_CRITERION_VALIDEE"), "boolean", "edition.boolean-combobox");
        // Columns
        for (String keptField : _searchFields)
        {
            if (sortableColumns.contains(keptField))
            {
                _searchModelConfiguration.addColumn(keptField, new I18nizableText(keptField), true);
            }
            else
            {
                _searchModelConfiguration.addColumn(keptField, new I18nizableText(keptField), false);
            }
        }
    }

    /**
     * Get the catalog to import contents from. The catalog can be set from parameter 'catalog'. If the parameter is not set, the catalog is the default one.
     * @return the catalog name
     */
    protected String getCatalog()
    {
        // A missing or blank 'catalog' parameter falls back to the default catalog. The result is
        // passed as the catalog of created contents and also filters existing contents in
        // _getExpressionsList.
        return Optional.of(getParameterValues())
            .map(params -> params.get("catalog"))
            .map(String.class::cast)
            .filter(StringUtils::isNotBlank)
            .orElseGet(() -> _catalogsManager.getDefaultCatalogName());
    }

    /**
     * Runs one page of the Pegase FORMATION search and returns one row per object, keyed by its
     * UUID string. Each row holds the configured search fields plus 'scc$uniqueid'. The total
     * element count is written back into the parameters map as 'totalCount', so getTotalCount can
     * answer without a second request.
     */
    protected Map<String, Map<String, Object>> internalSearch(Map<String, Object> parameters, int offset, int limit, List<Object> sort, Logger logger)
    {
        // LinkedHashMap keeps the rows in the order of the Pegase page.
        Map<String, Map<String, Object>> results = new LinkedHashMap<>();

        try
        {
            ObjetsMaquetteExterneApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteExterneApi();
            
            PagedObjetMaquetteSummaries pagedPrograms = _getPagedProgramsSummaries(parameters, offset, limit, sort, objetsMaquetteApi);
            
            Long total = pagedPrograms.getTotalElements();
            if (total != null)
            {
                parameters.put("totalCount", total.longValue());
            }

            List<ObjetMaquetteSummary> programs = pagedPrograms.getItems();
            
            // A null item list yields an empty result rather than an error.
            if (programs != null)
            {
                for (ObjetMaquetteSummary programSummary : programs)
                {
                    // The UUID string is both the row key and the sync code later passed to
                    // importContent.
                    String pegaseSyncCode = programSummary.getId().toString();

                    // computeIfAbsent merges duplicate ids within one page into a single row; the
                    // later summary overwrites its fields.
                    Map<String, Object> result = results.computeIfAbsent(pegaseSyncCode, __ -> new HashMap<>());
                    Map<String, String> fields = _getSummaryFields(programSummary);

                    for (String keptField : _searchFields)
                    {
                        // Fields are never null here, because _getSummaryFields replaces null
                        // code, label and space name with empty strings.
                        String field = fields.get(keptField);
                        result.put(keptField, field);
                    }

                    // Unique id of the search result
                    result.put("scc$uniqueid", pegaseSyncCode);
                }
            }

            return results;
        }
        catch (ApiException | IOException e)
        {
            // API and IO failures are wrapped in an unchecked exception that keeps the original
            // cause.
            throw new RuntimeException("Error while getting remote values", e);
        }
    }

    @Override
    public int getTotalCount(Map<String, Object> searchParameters, Logger logger)
    {
        // This value is present only when internalSearch has already run with the same parameter
        // map; otherwise the superclass computes the count.
        Long totalCount = (Long) searchParameters.get("totalCount");
        if (totalCount != null)
        {
            return totalCount.intValue();
        }
        return super.getTotalCount(searchParameters, logger);
    }

    /**
     * Builds the Pegase paging and sort request, then runs the object search restricted to the
     * configured structure and the FORMATION type, optionally filtered by label and validation
     * state.
     */
    private PagedObjetMaquetteSummaries _getPagedProgramsSummaries(Map<String, Object> parameters, int offset, int limit, List<Object> sort, ObjetsMaquetteExterneApi objetsMaquetteApi)
            throws ApiException
    {
        Pageable pageable = new Pageable();

        // The page index is offset divided by 50, while the page size is the given limit. For
        // example, offset 100 with limit 50 requests page 2, and offset 0 always requests page 0.
        int pageNumber = offset / 50;
        pageable.setPage(pageNumber);
        pageable.setTaille(limit);

        // Without a sort, an empty sort list is sent. With a sort, only its first entry is used,
        // round-tripped through JSON into a map holding 'property' and 'direction'.
        if (sort == null)
        {
            pageable.setTri(List.of());
        }
        else
        {
            String jsonSortParameters = _jsonUtils.convertObjectToJson(sort.get(0));
            Map<String, Object> sortParameters = _jsonUtils.convertJsonToMap(jsonSortParameters);

            List<String> sortParametersArray = new ArrayList<>();

            StringBuilder stringBuilder = new StringBuilder();
            String property = (String) sortParameters.get("property");
            // Only code and libelle are forwarded, formatted as 'property,direction', for example
            // 'libelle,ASC'. Any other property leaves the sort list empty.
            if ("code".equals(property) || "libelle".equals(property))
            {
                stringBuilder.append(property).append(",").append((String) sortParameters.get("direction"));
                sortParametersArray.add(stringBuilder.toString());
            }
            else if ("libelle".equals(property))
            {
                stringBuilder.append("libelle,").append((String) sortParameters.get("direction"));
                sortParametersArray.add(stringBuilder.toString());
            }

            pageable.setTri(sortParametersArray);
        }
        
        // Criterion values are read by the ids registered in configureSearchModel; an unfilled
        // criterion passes null.
        String searchLabel = (String) parameters.get("libelle");
        List<TypeObjetMaquette> typeObjets = List.of(TypeObjetMaquette.FORMATION);
        Boolean validated = (Boolean) parameters.get("validee");

        // Only the structure code, paging, label, object types and validation flag are passed;
        // every other filter argument of the search is null.
        return objetsMaquetteApi.rechercherObjetMaquette(
                _structureCode,
                pageable,
                searchLabel,
                null,
                typeObjets,
                null,
                null,
                null,
                null,
                null,
                validated,
                null
        );
    }

    /**
     * Map.of rejects null values, which is why code, label and space label are defaulted to empty
     * strings.
     */
    private Map<String, String> _getSummaryFields(ObjetMaquetteSummary objectSummary)
    {
        return Map.of(
                "id", objectSummary.getId().toString(),
                "code", StringUtils.defaultString(objectSummary.getCode()),
                "libelle", StringUtils.defaultString(objectSummary.getLibelle()),
                "espace", StringUtils.defaultString(objectSummary.getEspaceLibelle()));
    }

    /**
     * Returns import data keyed by Pegase UUID string, either for the requested ids or, when none
     * are given, for every FORMATION matching the current criteria fetched as one unsorted page.
     * Each entry maps attribute names to value lists and also carries 'workflowDescription' and
     * 'children' entries that are consumed later in the run.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Map<String, List<Object>>> getRemoteValues(Map<String, Object> parameters, Logger logger)
    {
        Map<String, Map<String, List<Object>>> results = new LinkedHashMap<>();
        // Ids arrive as a list under getIdColumn(), as built by putIdParameter; a missing entry is
        // treated like an empty list.
        List<String> pegaseSyncCodeValues = (List<String>) parameters.getOrDefault(getIdColumn(), new ArrayList<String>());

        List<String> idValues = new ArrayList<>();

        try
        {
            ObjetsMaquetteExterneApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteExterneApi();
            MaquettesExterneApi maquettesApi = _pegaseApiManager.getMaquettesExterneApi();

            if (!pegaseSyncCodeValues.isEmpty())
            {
                // Use the given pegase ids to get the corresponding details
                idValues.addAll(pegaseSyncCodeValues);
            }
            else
            {
                // Otherwise, search with the current search parameters to get all the pegase ids to import, in a single page
                int offset = 0;
                // With offset 0 and a page size of Integer.MAX_VALUE, page 0 holds every match in
                // a single request.
                int limit = Integer.MAX_VALUE;

                PagedObjetMaquetteSummaries pagedPrograms = _getPagedProgramsSummaries(parameters, offset, limit, null, objetsMaquetteApi);

                for (ObjetMaquetteSummary programDetails : pagedPrograms.getItems())
                {
                    idValues.add(programDetails.getId().toString());
                }
            }

            // The result contains not only the requested models but every descendant object and
            // every generated course list reached through their structures.
            results.putAll(_getObjectDetailsForImport(idValues, objetsMaquetteApi, maquettesApi, logger));

            return results;
        }
        catch (ApiException | IOException e)
        {
            throw new RuntimeException("Error while getting remote values", e);
        }
    }

    /**
     * Reads the structure of each model and walks it from its root. One visited-id set is shared
     * across all models, so an object that appears under several models or parents is fetched and
     * returned only once. The returned map keeps the order in which objects are first reached.
     */
    Map<String, Map<String, List<Object>>> _getObjectDetailsForImport(List<String> idValues, ObjetsMaquetteExterneApi objetsMaquetteApi, MaquettesExterneApi maquettesApi, Logger logger) throws ApiException
    {
        Map<String, Map<String, List<Object>>> results = new LinkedHashMap<>();

        Set<UUID> alreadyHandledObjects = new HashSet<>();

        for (String idValue : idValues)
        {
            // Each id must be a UUID string; otherwise UUID.fromString throws
            // IllegalArgumentException, which getRemoteValues does not catch.
            MaquetteStructure maquette = maquettesApi.lireStructureMaquette(_structureCode, UUID.fromString(idValue));
            ObjetMaquetteStructure racine = maquette.getRacine();

            // The root has no parent structure
            results.putAll(_getObjectDetailsForImport(racine, null, alreadyHandledObjects, objetsMaquetteApi, logger));
        }

        return results;
    }

    /**
     * Depth-first walk: records the item's own data, then the course lists generated for it, then
     * recurses into each next child along with the link leading to it, so a grouping child can
     * read its mandatory flag from that link.
     */
    private Map<String, Map<String, List<Object>>> _getObjectDetailsForImport(ObjetMaquetteStructure item, EnfantsStructure structure, Set<UUID> alreadyHandledObjects, ObjetsMaquetteExterneApi objetsMaquetteApi, Logger logger) throws ApiException
    {
        Map<String, Map<String, List<Object>>> results = new LinkedHashMap<>();

        UUID id = item.getId();
        // Set.add returns false for an id already visited, which skips that object and its whole
        // subtree and also ends any revisiting loop in the structure.
        if (alreadyHandledObjects.add(id))
        {
            // One remote detail call per distinct object.
            ObjetMaquetteDetail detail = objetsMaquetteApi.lireObjetMaquette(_structureCode, id);

            // The 'children' entry added next holds real child UUIDs mixed with generated list ids
            // such as '<uuid>-LIST-O'.
            Map<String, List<Object>> objectData = _getObjectFields(detail, structure, item);
            ComputedChildren children = _computeChildren(item);

            // add 'children' parameter. This will be used after synchronization to set content children
            objectData.put("children", children.childrenIds());

            // Generated course lists are added right after their parent, before any of the
            // parent's descendants.
            results.put(id.toString(), objectData);
            results.putAll(children.newObjects());

            // Children are visited in the computed order: program parts, then courses from the
            // generated lists, then course lists. Children of other kinds are not visited at all.
            for (EnfantsStructure child : children.nextObjects())
            {
                results.putAll(_getObjectDetailsForImport(child.getObjetMaquette(), child, alreadyHandledObjects, objetsMaquetteApi, logger));
            }
        }

        return results;
    }

    /**
     * Computes the children of the given item and returns a {@link ComputedChildren} record containing 3 elements.
     * <ul>
     * <li>The first element is the list of the children ids. If the given item is a program part or a course having course children, the list will contain
     *     the fake ids of the course lists inserted to group these courses.</li>
     * <li>
     * The second element is the map of the course lists to insert between the given item and its course children. The key of this map is the fake id found
     * in the first element.</li>
     * <li>
     * The third element is the next object list to use for recursive call. For instance, if a program part has course lists below it, the course lists will be returned.
     * If the given item is a course list, its courses are returned, ...</li>
     * </ul>
     * 
     * @param item the item containing the children to compute
     * @return a {@link ComputedChildren} record
     */
    private ComputedChildren _computeChildren(ObjetMaquetteStructure item)
    {
        // gather the content type of all children and sort them based on that type
        List<EnfantsStructure> enfants = item.getEnfants();
        
        // first element
        List<Object> childrenIds = new ArrayList<>();
        
        // third element
        List<EnfantsStructure> nextObjects = new ArrayList<>();
        // second element
        Map<String, Map<String, List<Object>>> newObjects = new HashMap<>();
        
        // Program parts keep program-part and course-list children directly, while their course
        // children are regrouped into generated mandatory and optional lists placed between the
        // two groups. For example, a container with children C1 (container), U1 (mandatory course)
        // and L1 (list) yields childrenIds [C1, '<id>-LIST-O', L1] and one new list containing U1.
        if (_isProgramPart(item))
        {
            // first element part 1
            List<EnfantsStructure> programPartChildren = enfants.stream()
                    .filter(e -> _isProgramPart(e.getObjetMaquette()))
                    .toList();
            childrenIds.addAll(programPartChildren.stream()
                    .map(e -> e.getObjetMaquette().getId().toString())
                    .toList());

            // third element part 1
            nextObjects.addAll(programPartChildren);
            
            // second element
            _computeIntermediateLists(item, enfants, childrenIds, nextObjects, newObjects);
            
            // first element part 2
            List<EnfantsStructure> listChildren = enfants.stream()
                    .filter(e -> _isCourseList(e.getObjetMaquette()))
                    .toList();
            childrenIds.addAll(listChildren.stream()
                    .map(e -> e.getObjetMaquette().getId().toString())
                    .toList());

            // third element part 2
            nextObjects.addAll(listChildren);
        }
        else if (_isCourseList(item))
        {
            // A course list keeps only its course children; anything else under it is neither
            // linked nor visited.
            List<EnfantsStructure> courseChildren = enfants.stream()
                    .filter(e -> _isCourse(e.getObjetMaquette()))
                    .toList();
            
            // first element
            childrenIds.addAll(courseChildren.stream()
                    .map(e -> e.getObjetMaquette().getId().toString())
                    .toList());

            // third element
            nextObjects.addAll(courseChildren);
        }
        else if (_isCourse(item))
        {
            // first and second elements
            _computeIntermediateLists(item, enfants, childrenIds, nextObjects, newObjects);
            
            // A course's own courses go into generated lists first, followed by its real course
            // lists; program-part children of a course are ignored.
            List<EnfantsStructure> listChildren = enfants.stream()
                    .filter(e -> _isCourseList(e.getObjetMaquette()))
                    .toList();
            childrenIds.addAll(listChildren.stream()
                    .map(e -> e.getObjetMaquette().getId().toString())
                    .toList());

            // third element
            nextObjects.addAll(listChildren);
        }
        
        // Items of any other content type end up with no children and no recursion.
        return new ComputedChildren(childrenIds, newObjects, nextObjects);
    }
    
    /**
     * Maps a structure item to a Daltalia content type id. Class 'F' forces FORMATION and class
     * 'G' forces GROUPEMENT; otherwise the item type is used. A null type, or one the mapping
     * helper cannot resolve, falls back to course.
     */
    private String _getContentType(ObjetMaquetteStructure item)
    {
        // Class "F" or "G" takes precedence over the item type when mapping to an Daltalia content
        // type.
        String type = item.getType();
        
        // Programs and groupings are identified by their class
        if (item.getClasse().equals("F"))
        {
            type = "FORMATION";
        }
        else if (item.getClasse().equals("G"))
        {
            type = "GROUPEMENT";
        }

        return Optional.ofNullable(type)
                .map(_pegaseSccMappingHelper::getDaltaliaType)
                .orElse("org.daltalia.plugins.odf.Content.course");
    }

    private boolean _isProgramPart(ObjetMaquetteStructure item)
    {
        String contentType = _getContentType(item);
        
        // These three types are handled as program parts, matching the program, subProgram and
        // container mappings in _mappingByContentType.
        if (contentType.equals("org.daltalia.plugins.odf.Content.program") || contentType.equals("org.daltalia.plugins.odf.Content.subProgram") || contentType.equals("org.daltalia.plugins.odf.Content.container"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean _isCourse(ObjetMaquetteStructure item)
    {
        // Because unresolved types fall back to course, any unrecognized item is treated as a
        // course.
        return _getContentType(item).equals("org.daltalia.plugins.odf.Content.course");
    }

    private boolean _isCourseList(ObjetMaquetteStructure item)
    {
        return _getContentType(item).equals("org.daltalia.plugins.odf.Content.courseList");
    }

    /**
     * Mandatory courses are grouped first, so the 'O' list id always precedes the 'F' list id in
     * childrenIds.
     */
    private void _computeIntermediateLists(ObjetMaquetteStructure item, List<EnfantsStructure> enfants, List<Object> childrenIds, List<EnfantsStructure> nextObjects, Map<String, Map<String, List<Object>>> newObjects)
    {
        // First for mandatory courses, if any
        List<EnfantsStructure> courseChildren = enfants.stream()
                .filter(e -> _isCourse(e.getObjetMaquette()) && e.getObligatoire()).toList();
        _computeIntermediateList(item, courseChildren, true, childrenIds, nextObjects, newObjects);
        
        // Then for non mandatory courses, if any
        courseChildren = enfants.stream()
                .filter(e -> _isCourse(e.getObjetMaquette()) && !e.getObligatoire())
                .toList();
        _computeIntermediateList(item, courseChildren, false, childrenIds, nextObjects, newObjects);
    }

    /**
     * Creates at most one generated course list for the given courses. Its data is shaped like a
     * mapped Pegase object, so the inherited import creates and fills it like any other entry.
     */
    private void _computeIntermediateList(ObjetMaquetteStructure item, List<EnfantsStructure> courseChildren, boolean mandatory, List<Object> childrenIds, List<EnfantsStructure> nextObjects, Map<String, Map<String, List<Object>>> newObjects)
    {
        // No list is generated for an empty group, so a parent with only optional courses gets
        // just the 'F' list.
        if(!courseChildren.isEmpty())
        {
            // first element part 1
            String listId = item.getId() + __INSERTED_GROUPEMENT_SUFFIX + (mandatory ? "O" : "F");
            // The id is derived from the parent id and the mandatory flag, for example parent
            // 'abc' and mandatory gives 'abc-LIST-O'. A later run therefore finds the same list
            // content again through its sync code.
            childrenIds.add(listId);

            // Create the maps values of the new inserted element (a course list)
            Map<String, List<Object>> listData = new HashMap<>();
            // The course-list workflow description is what _getOrCreateContent and
            // _transformRemoteValuesCardinality read to choose the content type of this entry.
            listData.put("workflowDescription", List.of(ContentWorkflowDescription.COURSELIST_WF_DESCRIPTION));
            listData.put(getIdField(), List.of(listId));
            // The title is the parent label followed by ' - Liste O' for mandatory courses or ' -
            // Liste F' for the others.
            listData.put("title", List.of(item.getLibelle() + " - Liste " + (mandatory ? "O" : "F")));
            listData.put("obligatoire", List.of(String.valueOf(mandatory)));
            
            // Generated lists never carry a choice range, unlike real groupings, where
            // plageDeChoix is 'true' when Pegase provides one.
            listData.put("plageDeChoix", List.of("false"));
            
            // Children are course UUID strings, which _updateRelations resolves to contents after
            // every entry has been synchronized.
            listData.put("children", courseChildren.stream()
                    .map(e -> e.getObjetMaquette().getId().toString())
                    .collect(Collectors.toList()));

            newObjects.put(listId, listData);

            // third element part 1
            nextObjects.addAll(courseChildren);
        }
    }

    /**
     * Computed children informations. This record contains computed informations about importable or updatable children of the processed content.
     * A program part or a course can contain course children as well as course list or program part children. Daltalia can't manage that type of relations.
     * This is fixed by creating intermediate course lists to insert all courses found, for mandatory and non mandatory courses.
     * 
     * @param childrenIds the ids of elements to set as children. These ids are either real ids, or the ids of inserted intermediate course lists.
     * @param newObjects the inserted intermediate course lists to import.
     * @param nextObjects the children structures, to use for the next recursive method call.
     */
    private record ComputedChildren(List<Object> childrenIds, Map<String, Map<String, List<Object>>> newObjects, List<EnfantsStructure> nextObjects)
    {
        // nothing to add
    }

    /**
     * Builds the remote values of one real object: its workflow description, one single-value list
     * per mapped attribute (null when the Pegase field is missing), and the sync id.
     */
    private Map<String, List<Object>> _getObjectFields(ObjetMaquetteDetail objectDetails, EnfantsStructure structure, ObjetMaquetteStructure item)
    {
        Map<String, List<Object>> result = new HashMap<>();

        String contentTypeId = _getContentType(item);

        // The workflow description travels with the values so later steps know the content type,
        // workflow, initial action and validation action.
        ContentWorkflowDescription wfDescription = ContentWorkflowDescription.getByContentType(contentTypeId);
        result.put("workflowDescription", List.of(wfDescription));
        
        Map<String, String> contentTypeMapping = _mappingByContentType.get(contentTypeId);

        Map<String, Object> fields = _getFields(objectDetails, structure);

        for (String attribute : contentTypeMapping.keySet())
        {
            String jsonKey = contentTypeMapping.get(attribute);

            Object value = fields.get(jsonKey);
            // A null is stored instead of omitting the key, so every mapped attribute is present
            // in the map.
            result.put(attribute, (value != null ? List.of(value) : null));
        }

        // The sync id is set after the mapping loop, so it is always the detail UUID.
        result.put(getIdField(), List.of(objectDetails.getId().toString()));

        return result;
    }

    /**
     * Flattens the detail into one map keyed by the names used as mapping values. Which keys exist
     * depends on the descriptor subtype and on whether syllabus and SISE descriptors are present.
     * Text values are trimmed, and blank text becomes null.
     */
    private Map<String, Object> _getFields(ObjetMaquetteDetail objectDetails, EnfantsStructure structure)
    {
        Map<String, Object> fields = new HashMap<>();

        fields.put("id", objectDetails.getId().toString());
        fields.put("code", StringUtils.trimToNull(objectDetails.getCode()));

        DescripteursObjetMaquette descripteursObjetMaquette = objectDetails.getDescripteursObjetMaquette();
        
        String libelle = StringUtils.trimToNull(descripteursObjetMaquette.getLibelle());
        fields.put("libelle", libelle);
        fields.put("libelleLong", StringUtils.trimToNull(descripteursObjetMaquette.getLibelleLong()));

        // At most one of the three descriptor subtypes contributes; any other subtype adds only
        // id, code, libelle and libelleLong.
        if (descripteursObjetMaquette instanceof DescripteursFormation)
        {
            DescripteursFormation descripteursFormation = (DescripteursFormation) descripteursObjetMaquette;
            fields.put("ects", descripteursFormation.getEcts());
            fields.put("orgUnit", StringUtils.trimToNull(descripteursFormation.getStructurePrincipale()));
        }
        else if (descripteursObjetMaquette instanceof DescripteursGroupement)
        {
            DescripteursGroupement descripteursGroupement = (DescripteursGroupement) descripteursObjetMaquette;

            // The mandatory flag comes from the parent link rather than the object. Because each
            // object is visited once, a grouping reached through two links keeps the flag of the
            // first one.
            fields.put("obligatoire", String.valueOf(structure.getObligatoire()));

            PlageDeChoix plageDeChoix = descripteursGroupement.getPlageDeChoix();
            // Without a choice range, plageDeChoix, plageMin and plageMax stay absent, and
            // _getObjectFields sets their attributes to null.
            if (plageDeChoix != null)
            {
                fields.put("plageDeChoix", "true");
                fields.put("plageMin", descripteursGroupement.getPlageDeChoix().getMin());
                fields.put("plageMax", descripteursGroupement.getPlageDeChoix().getMax());
            }
        }
        else if (descripteursObjetMaquette instanceof DescripteursObjetFormation)
        {
            DescripteursObjetFormation descripteursObjetFormation = (DescripteursObjetFormation) descripteursObjetMaquette;

            fields.put("ects", descripteursObjetFormation.getEcts());
            fields.put("orgUnit", StringUtils.trimToNull(descripteursObjetFormation.getStructurePrincipale()));
            fields.put("capaciteAccueil", descripteursObjetFormation.getCapaciteAccueil());
            
            // The trimmed type nomenclature code feeds the nature, period and courseType mappings.
            String type = _getNomenclature(descripteursObjetFormation.getType());
            fields.put("typeObjetFormation", type);
        }

        // Syllabus fields are optional; when the syllabus is null, every syllabus-backed attribute
        // is set to null.
        DescripteursSyllabus syllabus = objectDetails.getDescripteursSyllabus();
        if (syllabus != null)
        {
            fields.put("langueEnseignement", StringUtils.trimToNull(syllabus.getLangueEnseignement()));
            fields.put("description", StringUtils.trimToNull(syllabus.getDescription()));
            fields.put("bibliographie", StringUtils.trimToNull(syllabus.getBibliographie()));
            fields.put("autresInformations", StringUtils.trimToNull(syllabus.getAutresInformations()));
            fields.put("ouvertureALaMobiliteEntrante", syllabus.getOuvertureALaMobiliteEntrante());
            fields.put("objectif", StringUtils.trimToNull(syllabus.getObjectif()));
            fields.put("prerequisPedagogique", StringUtils.trimToNull(syllabus.getPrerequisPedagogique()));
            // Assessment methods exist only on the training-object syllabus subtype.
            if (syllabus instanceof DescripteursObjetFormationSyllabus)
            {
                DescripteursObjetFormationSyllabus objetFormationSyllabus = (DescripteursObjetFormationSyllabus) syllabus;
                fields.put("modalitesEvaluation", objetFormationSyllabus.getModalitesEvaluation());
            }
        }

        // Only the SISE part of the survey descriptors is null-checked; when it is absent, the
        // five SISE codes stay unset.
        DescripteursSise sise = objectDetails.getDescripteursEnquete().getDescripteursSise();
        if (sise != null)
        {
            fields.put("codeTypeDiplome", _getNomenclature(sise.getTypeDiplome()));
            fields.put("codeMention", _getNomenclature(sise.getMention()));
            fields.put("codeNiveauDiplome", _getNomenclature(sise.getNiveauDiplome()));
            fields.put("codeChampFormation", _getNomenclature(sise.getChampFormation()));
            fields.put("codeDomaineFormation", _getNomenclature(sise.getDomaineFormation()));
        }

        return fields;
    }

    /**
     * Returns the trimmed code, or null for a missing nomenclature or a blank code.
     */
    private String _getNomenclature(Nomenclature nomenclature)
    {
        return nomenclature != null ? StringUtils.trimToNull(nomenclature.getCode()) : null;
    }

    /**
     * Imports one Pegase model and every object below it. forceImport is true, so missing contents
     * are created even when the collection normally synchronizes existing contents only.
     */
    @Override
    public List<ModifiableContent> importContent(String idValue, Map<String, Object> importParams, Logger logger) throws Exception
    {
        Map<String, Object> parameters = putIdParameter(idValue);
        return _importOrSynchronizeContents(parameters, true, logger);
    }

    @Override
    public void synchronizeContent(ModifiableContent content, Logger logger) throws Exception
    {
        // Reads the sync code stored by _getOrCreateContent.
        String idValue = (String) content.getValue(this.getIdField());
        Map<String, Object> parameters = putIdParameter(idValue);
        // Runs the same flow as importContent with the stored id, so the structure read for that
        // id is resynchronized and missing contents in it may be created; the returned list is
        // discarded.
        _importOrSynchronizeContents(parameters, true, logger);
    }

    /**
     * Wraps the inherited run with per-run state. The four collections are created here, filled by
     * the callbacks during the superclass run, consumed by _updateRelations and
     * _updateWorkflowStatus, and reset to null in finally. Relations are set only once every
     * content of the run exists, and validation runs last. The observer is resumed with the
     * synchronized ids even when the run fails midway.
     */
    @Override
    protected List<ModifiableContent> _importOrSynchronizeContents(Map<String, Object> searchParams, boolean forceImport, Logger logger, ContainerProgressionTracker progressionTracker)
    {
        // Initialize state variables
        _importedContents = new HashMap<>();
        _synchronizedContents = new HashSet<>();
        _updatedRelationContents = new HashSet<>();
        _contentsChildren = new HashMap<>();
        
        try
        {
            // Suspend CDM-FR observer
            _cdmfrHandler.suspendCDMFRObserver();
            
            // Execute synchronization
            List<ModifiableContent> contents = super._importOrSynchronizeContents(searchParams, forceImport, logger, progressionTracker);
            
            // Update relations between contents from SCC
            _updateRelations(logger);
            
            // Validate contents
            _updateWorkflowStatus(logger);
            
            return contents;
        }
        finally
        {
            // Unsuspend CDM-FR observer
            _cdmfrHandler.unsuspendCDMFRObserver(_synchronizedContents);
            
            // Clear state variables
            _importedContents = null;
            _synchronizedContents = null;
            _updatedRelationContents = null;
            _contentsChildren = null;
        }
    }

    /**
     * Finds the content with this sync id whose type is named by the workflow description, in the
     * given language and current catalog. When it is missing and creation is allowed, the method
     * creates it, sets its collection and sync id, and records it with its validation action for
     * _updateWorkflowStatus.
     */
    protected ModifiableContent _getOrCreateContent(String lang, String idValue, Map<String, List<Object>> remoteValues, boolean forceImport, Logger logger) throws Exception
    {
        ContentWorkflowDescription wfDescription = (ContentWorkflowDescription) remoteValues.get("workflowDescription").get(0);
        ModifiableContent content = _getContent(lang, idValue, wfDescription.getContentType());

        if (content == null && (forceImport || !synchronizeExistingContentsOnly()))
        {
            // The title is the first non-empty string value of 'title', or the sync id when none
            // exists.
            String contentTitle = (String) Optional.of(remoteValues)
                    .map(v -> v.get("title"))
                    .map(Collection::stream)
                    .orElseGet(Stream::empty)
                    .filter(String.class::isInstance)
                    .map(String.class::cast)
                    .filter(StringUtils::isNotEmpty)
                    .findFirst()
                    .orElse(idValue);
            // The name is built from prefix, title and language, for example the filtered form of
            // '<prefix>-<title>-fr'.
            String contentName = NameHelper.filterName(_contentPrefix + "-" + contentTitle + "-" + lang);

            Map<String, Object> inputs = new HashMap<>();
            String catalog = getCatalog();
            // The catalog input is passed only when a catalog name is known.
            if (catalog != null)
            {
                inputs.put(AbstractCreateODFContentFunction.CONTENT_CATALOG_KEY, catalog);
            }

            Map<String, Object> resultMap = _contentWorkflowHelper.createContent(wfDescription.getWorkflowName(), wfDescription.getInitialActionId(), contentName, contentTitle, new String[] {wfDescription.getContentType()}, null, lang, inputs);
            // A reported error is counted but does not stop the method; the content is still taken
            // from the result when present.
            if ((boolean) resultMap.getOrDefault("error", false))
            {
                _nbError++;
            }

            content = (ModifiableContent) resultMap.get(Content.class.getName());
            if (content != null)
            {
                // The collection property and sync id are saved immediately, so later queries in
                // the same run, such as those in _updateRelations, can find this content by its
                // code.
                _sccHelper.updateSCCProperty(content, getId());

                content.setValue(this.getIdField(), idValue);
                content.saveChanges();

                // Only contents created in this run are queued for validation; existing contents
                // keep their workflow state.
                _importedContents.put(content.getId(), wfDescription.getValidationActionId());

                _nbCreatedContents++;
            }
        }

        return content;
    }

    /**
     * Returns the first content matching the non-strict query, or null. The catalog condition
     * added in _getExpressionsList keeps contents from other catalogs out.
     */
    protected ModifiableContent _getContent(String lang, String syncCode, String contentType)
    {
        String xPathQuery = _getContentPathQuery(lang, syncCode, contentType, false);

        DaltaliaObjectIterable<ModifiableContent> contents = _resolver.query(xPathQuery);
        if (contents.getSize() > 0)
        {
            return contents.iterator().next();
        }

        return null;
    }

    /**
     * Any exception from lookup, creation or synchronization is counted and logged instead of
     * rethrown, and yields an empty result.
     */
    protected Optional<ModifiableContent> _importOrSynchronizeContent(String idValue, String lang, Map<String, List<Object>> remoteValues, boolean forceImport, Logger logger)
    {
        try
        {
            ModifiableContent content = _getOrCreateContent(lang, idValue, remoteValues, forceImport, logger);

            if (content != null)
            {
                return Optional.of(_synchronizeContent(content, remoteValues, logger));
            }
        }
        catch (Exception e)
        {
            _nbError++;
            logger.error("An error occurred while importing or synchronizing content", e);
        }

        return Optional.empty();
    }

    /**
     * After the inherited synchronization, stores the child codes per content id for
     * _updateRelations. Codes from several passes over the same content accumulate in one
     * insertion-ordered set without duplicates.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected ModifiableContent _synchronizeContent(ModifiableContent content, Map<String, List<Object>> remoteValues, Logger logger) throws Exception
    {
        super._synchronizeContent(content, remoteValues, logger);

        // Other tasks
        if (remoteValues.containsKey("children"))
        {
            // Save children of the content for later
            Set<String> children = _contentsChildren.computeIfAbsent(content.getId(), __ -> new LinkedHashSet<>());
            children.addAll((List<String>) (List<?>) remoteValues.get("children"));
        }

        return content;
    }

    /**
     * Marks every filled content as synchronized in this run. This set decides which related ids
     * _updateRelations passes as not synchronized, and it is handed to the CDM-FR observer on
     * resume.
     */
    @Override
    protected boolean _fillContent(Map<String, List<Object>> remoteValues, ModifiableContent content, Map<String, Object> additionalParameters, boolean create, Logger logger) throws Exception
    {
        _synchronizedContents.add(content.getId());
        return super._fillContent(remoteValues, content, additionalParameters, create, logger);
    }

    /**
     * Contents are handled in the single configured ODF program language.
     */
    public List<String> getLanguages()
    {
        return List.of(_odfLang);
    }

    /**
     * Adds a catalog equality to the inherited lookup expressions, so a content with a given
     * Pegase id is looked up only within the current catalog.
     */
    @Override
    protected List<Expression> _getExpressionsList(String lang, String idValue, String contentType, boolean forceStrictCheck)
    {
        List<Expression> expList = super._getExpressionsList(lang, idValue, contentType, forceStrictCheck);
        String catalog = getCatalog();
        if (catalog != null)
        {
            expList.add(new StringExpression("catalog", Expression.Operator.EQ, catalog));
        }

        return expList;
    }

    /**
     * Ignores the content type supplied by the caller and uses the one from the entry's workflow
     * description, because one run mixes programs, containers, course lists and courses. Without a
     * description, null is passed on.
     */
    @Override
    protected Map<String, Object> _transformRemoteValuesCardinality(Map<String, List<Object>> remoteValues, String obsoleteContentTypeId)
    {
        String realContentTypeId = (String) Optional.of(remoteValues)
                .map(v -> v.get("workflowDescription"))
                .map(l -> l.get(0))
                .map(ContentWorkflowDescription.class::cast)
                .map(ContentWorkflowDescription::getContentType)
                .orElse(null);
        
        return super._transformRemoteValuesCardinality(remoteValues, realContentTypeId);
    }

    /**
     * For each content that received child codes, resolves each code to a content of this
     * collection in the parent's catalog and language, groups the found ids by the relation
     * attribute fitting the parent and child types, and then edits the parent. Missing or
     * incompatible children are logged and skipped.
     */
    private void _updateRelations(Logger logger)
    {
        for (String contentId : _contentsChildren.keySet())
        {
            WorkflowAwareContent content = (WorkflowAwareContent) _resolver.resolveById(contentId);
            Set<String> childrenCodes = _contentsChildren.get(contentId);

            String contentLanguage = content.getLanguage();
            String contentCatalog = (String) content.getValue("catalog");

            Map<String, Set<String>> childrenByAttributeName = new HashMap<>();

            for (String childCode : childrenCodes)
            {
                // Restricting the query to this collection, catalog and language means a matching
                // code from another collection, catalog or language is ignored.
                Expression expression = new AndExpression(
                        _sccHelper.getCollectionExpression(this.getId()),
                        new StringExpression(this.getIdField(), Expression.Operator.EQ, childCode),
                        new StringExpression("catalog", Expression.Operator.EQ, contentCatalog),
                        new LanguageExpression(Expression.Operator.EQ, contentLanguage));
                String xPathQuery = ContentQueryHelper.getContentXPathQuery(expression);

                // Retrieve content related to its code
                ModifiableContent childContent = (ModifiableContent) _resolver.query(xPathQuery).stream().findFirst().orElse(null);

                // A child can be missing, for example when its own import failed during this run.
                if (childContent == null)
                {
                    logger.warn("Content with code '{}' in {} on catalog '{}' was not found in the repository to update relations with content [{}] '{}' ({}).",
                            childCode, contentLanguage, contentCatalog, content.getValue(this.getIdField()), content.getTitle(), contentCatalog);
                    continue;
                }

                // The attribute depends on the runtime types of both contents, not on the Pegase
                // structure.
                String attributesName = _getChildAttributeName(content, childContent);

                if (attributesName != null)
                {
                    // The new content can be added to the relation
                    Set<String> children = childrenByAttributeName.computeIfAbsent(attributesName, __ -> new LinkedHashSet<>());
                    children.add(childContent.getId());
                }
                else
                {
                    logger.warn("The child content [{}] '{}' of type '{}' is not compatible with parent content [{}] '{}' of type '{}'.",
                            childCode, childContent.getTitle(), childContent.getTypes()[0], content.getValue(this.getIdField()), content.getTitle(), content.getTypes()[0]);
                }
            }

            _updateRelations(content, childrenByAttributeName, logger);
        }
    }

    /**
     * Course under course list uses 'courses'; course list under course uses 'courseLists';
     * program part under a traversable program part uses 'childProgramParts'. Any other pair
     * returns null and the child is reported as incompatible.
     */
    private String _getChildAttributeName(Content parentContent, Content childContent)
    {
        if (childContent instanceof Course && parentContent instanceof CourseList)
        {
            return "courses";
        }
        if (parentContent instanceof Course && childContent instanceof CourseList)
        {
            return "courseLists";
        }
        else if (parentContent instanceof TraversableProgramPart && childContent instanceof ProgramPart)
        {
            return "childProgramParts";
        }

        return null;
    }

    /**
     * Merges the found children into the parent's existing relation values, keeping existing links
     * and their order and appending new ids, then saves those attributes through a workflow edit.
     * Ids not synchronized in this run are passed to _editContent separately.
     */
    private void _updateRelations(WorkflowAwareContent content, Map<String, Set<String>> contentRelationsByAttribute, Logger logger)
    {
        // The view limits the edit to the relation attributes being changed.
        View view = View.of(content.getModel(), contentRelationsByAttribute.keySet().toArray(new String[contentRelationsByAttribute.size()]));

        Map<String, Object> values = new HashMap<>();
        for (String attributeName : contentRelationsByAttribute.keySet())
        {
            // Links already present are kept, so this step only ever adds links.
            List<String> attributeValue = _getContentAttributeValue(content, attributeName);

            // Add the synchronized children not already in the relation
            contentRelationsByAttribute.get(attributeName).stream()
                .filter(id -> !attributeValue.contains(id))
                .forEach(attributeValue::add);

            values.put(attributeName, attributeValue.toArray(new String[attributeValue.size()]));
        }

        // Collects related ids that were not filled during this run, for example children already
        // linked elsewhere that this run did not touch.
        Set<String> notSynchronizedContentIds = contentRelationsByAttribute.values().stream()
                .flatMap(Collection::stream)
                .filter(id -> !_synchronizedContents.contains(id))
                .collect(Collectors.toSet());

        try
        {
            _editContent(content, Optional.of(view), values, Map.of(), false, notSynchronizedContentIds, logger);
        }
        catch (WorkflowException e)
        {
            // A workflow failure is counted and logged, and the remaining parents are still
            // processed.
            _nbError++;
            logger.error("The content '{}' cannot be links edited (workflow action)", content, e);
        }
    }

    /**
     * Reads a relation attribute as a list of linked content ids; an unset attribute gives an
     * empty list, to which the caller appends.
     */
    @SuppressWarnings("unchecked")
    private List<String> _getContentAttributeValue(Content content, String attributeName)
    {
        return (List<String>) Optional.of(attributeName)
                .map(content::<ContentValue[]>getValue)
                .map(Stream::of)
                .orElseGet(Stream::empty)
                .map(ContentValue::getContentId)
                .collect(Collectors.toList());
    }

    /**
     * When validation after import is enabled, runs the stored validation action on each content
     * created in this run. An action id of zero or less skips the content.
     */
    private void _updateWorkflowStatus(Logger logger)
    {
        if (validateAfterImport())
        {
            for (String contentId : _importedContents.keySet())
            {
                WorkflowAwareContent content = (WorkflowAwareContent) _resolver.resolveById(contentId);

                Integer validationActionId = _importedContents.get(contentId);
                if (validationActionId > 0)
                {
                    validateContent(content, validationActionId, logger);
                }
            }
        }
    }

    public boolean handleRightAssignmentContext()
    {
        return false;
    }
    
    /**
     * Sets the semester period before the inherited common operations run on each content.
     */
    @Override
    public ContentSynchronizationResult additionalCommonOperations(ModifiableContent content, Map<String, Object> additionalParameters, Logger logger)
    {
        _setPeriod(content);
        
        return super.additionalCommonOperations(content, additionalParameters, logger);
    }
    
    /**
     * Only containers whose nature reference entry has the code 'semestre' get a period. The
     * period is derived from the title and stored as the external value of 'period' when a
     * matching Period table entry exists.
     */
    private void _setPeriod(ModifiableContent content)
    {
        // Set the period of semester containers from their title
        if (content instanceof Container)
        {
            Container container = (Container) content;
            
            if ("semestre".equals(_resolver.<Content> resolveById(container.getNature()).getValue("code")))
            {
                String period = _getPeriodFromTitle(content);
                
                if (period != null)
                {
                    OdfReferenceTableEntry entry = _refTableHelper.getItemFromCode("odf-enumeration.Period", period);
                    if (entry != null)
                    {
                        content.setExternalValue("period", entry.getId());
                    }
                }
            }
        }
    }

    /**
     * Tests semesters 1 to 6 in order and returns the first match as 's1' to 's6', or null when
     * none matches. Matching is a case-insensitive substring check, so 'Semestre 3' gives s3,
     * while a title containing both 'S1' and 'Semestre 2' gives s1 because earlier semesters are
     * tested first.
     */
    private String _getPeriodFromTitle(Content content)
    {
        String period = null;
        
        // Match Semestre 1 to Semestre 6 (or S1 to S6) in the title
        String title = content.getTitle();
        if (StringUtils.containsIgnoreCase(title, "Semestre 1") || StringUtils.containsIgnoreCase(title, "S1"))
        {
            period = "s1";
        }
        else if (StringUtils.containsIgnoreCase(title, "Semestre 2") || StringUtils.containsIgnoreCase(title, "S2"))
        {
            period = "s2";
        }
        else if (StringUtils.containsIgnoreCase(title, "Semestre 3") || StringUtils.containsIgnoreCase(title, "S3"))
        {
            period = "s3";
        }
        else if (StringUtils.containsIgnoreCase(title, "Semestre 4") || StringUtils.containsIgnoreCase(title, "S4"))
        {
            period = "s4";
        }
        else if (StringUtils.containsIgnoreCase(title, "Semestre 5") || StringUtils.containsIgnoreCase(title, "S5"))
        {
            period = "s5";
        }
        else if (StringUtils.containsIgnoreCase(title, "Semestre 6") || StringUtils.containsIgnoreCase(title, "S6"))
        {
            period = "s6";
        }
        
        return period;
    }
}
