/*
 * Validates an ODF program tree before export to Pégase, then creates or updates that tree as
 * Pégase maquette objects. The check path walks every item depth-first and records findings in the
 * ExportReport. It validates the sync UUID and the code format and looks for missing mandatory
 * attributes; only for the root program does it also search Pégase for an existing formation. The
 * export path first creates or updates the formation and then every descendant, which builds a
 * tree of PegaseChildWithChildren records. Only after that does it detach and re-attach
 * parent–child links, depth-first. Each modification call needs the ETag read right after the
 * preceding call on the same API client.
 */
package org.daltalia.plugins.odfsync.pegase.ws.structure;

import fr.pcscol.pegase.odf.ApiException;
import fr.pcscol.pegase.odf.api.ObjetsMaquetteApi;
import fr.pcscol.pegase.odf.model.Contexte;
import fr.pcscol.pegase.odf.model.CreerFormationRequest;
import fr.pcscol.pegase.odf.model.CreerGroupementRequest;
import fr.pcscol.pegase.odf.model.CreerObjetFormationRequest;
import fr.pcscol.pegase.odf.model.CreerObjetMaquetteRequest;
import fr.pcscol.pegase.odf.model.DescripteursAglae;
import fr.pcscol.pegase.odf.model.DescripteursEnqueteRequest;
import fr.pcscol.pegase.odf.model.DescripteursFormationRequest;
import fr.pcscol.pegase.odf.model.DescripteursFormationSyllabus;
import fr.pcscol.pegase.odf.model.DescripteursGroupementRequest;
import fr.pcscol.pegase.odf.model.DescripteursObjetFormationRequest;
import fr.pcscol.pegase.odf.model.DescripteursObjetFormationSyllabus;
import fr.pcscol.pegase.odf.model.DescripteursObjetMaquetteRequest;
import fr.pcscol.pegase.odf.model.DescripteursSiseRequest;
import fr.pcscol.pegase.odf.model.DescripteursSyllabus;
import fr.pcscol.pegase.odf.model.Enfant;
import fr.pcscol.pegase.odf.model.EnfantsStructure;
import fr.pcscol.pegase.odf.model.MaquetteStructure;
import fr.pcscol.pegase.odf.model.ObjetMaquetteDetail;
import fr.pcscol.pegase.odf.model.ObjetMaquetteStructure;
import fr.pcscol.pegase.odf.model.ObjetMaquetteSummary;
import fr.pcscol.pegase.odf.model.Pageable;
import fr.pcscol.pegase.odf.model.PagedObjetMaquetteSummaries;
import fr.pcscol.pegase.odf.model.PlageDeChoix;
import fr.pcscol.pegase.odf.model.TypeObjetMaquette;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.data.RichText;
import org.daltalia.cms.data.RichTextHelper;
import org.daltalia.cms.repository.Content;
import org.daltalia.odf.ODFHelper;
import org.daltalia.odf.ProgramItem;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.courselist.CourseList.ChoiceType;
import org.daltalia.odf.program.AbstractProgram;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.ProgramPart;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.plugins.odfsync.export.AbstractExportStructure;
import org.daltalia.plugins.odfsync.export.ExportReport;
import org.daltalia.plugins.odfsync.export.ExportReport.ExportStatus;
import org.daltalia.plugins.odfsync.pegase.ws.PegaseApiManager;
import org.daltalia.plugins.odfsync.pegase.ws.PegaseExportException;
import org.daltalia.plugins.odfsync.pegase.ws.PegaseHelper;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.data.UnknownDataException;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.i18n.I18nizableText;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.commons.lang3.StringUtils;

/**
 * This component checks and exports the structure of an ODF program to Pégase.
 */
public class PegaseProgramStructure extends AbstractExportStructure implements Component, Initializable
{
    /** The role */
    public static final String ROLE = PegaseProgramStructure.class.getName();
    
    /**
     * Attribute holding the readable Pégase code; it is used for lookups only when no sync code is
     * set, and it is always sent as the code on creation.
     */
    private static final String __CODE_PEGASE_ATTRIBUTE_NAME = "pegaseCode";
    /**
     * The whole value must be 3 to 30 characters taken from uppercase letters, digits and hyphens:
     * "LIC-INFO" matches, "lic-info" fails on case and "AB" fails on length.
     */
    private static final Pattern __CODE_PATTERN = Pattern.compile("^[A-Z0-9\\-]{3,30}$");
    /**
     * Attribute holding the Pégase UUID of the item; when present it takes precedence over the
     * code in every lookup of an existing object.
     */
    private static final String __PEGASE_SYNC_CODE = "pegaseSyncCode";
    private static final String __ECTS_DATA_PATH = "ects";
    /**
     * Descriptor type sent for a SubProgram; year and semester containers use the two constants
     * below.
     */
    private static final String __PARCOURS_TYPE_ID = "PARCOURS-TYPE";
    private static final String __ANNEE_TYPE_ID = "ANNEE";
    private static final String __SEMESTRE_TYPE_ID = "SEMESTRE";
    // Mandatory attributes for the export, by content type
    private static final Map<String, Set<String>> __MANDATORY_ATTRIBUTES_BY_CONTENT_TYPE = new HashMap<>();
    
    /**
     * Only the first declared type of a content is looked up in this map, and types without an
     * entry get no mandatory-attribute check.
     */
    static
    {
        __MANDATORY_ATTRIBUTES_BY_CONTENT_TYPE.put("org.daltalia.plugins.odf.Content.program", Set.of("educationKind"));
        __MANDATORY_ATTRIBUTES_BY_CONTENT_TYPE.put("org.daltalia.plugins.odf.Content.course", Set.of("courseType"));
    }
    
    /**
     * Helpers looked up in service(); every Pégase call obtains its API object from
     * _pegaseApiManager at the moment of the call.
     */
    private PegaseApiManager _pegaseApiManager;
    private ODFHelper _odfHelper;
    private RichTextHelper _richTextHelper;
    private PegaseHelper _pegaseHelper;
    
    /**
     * When false, checkProgram and createProgram throw UnsupportedOperationException, and
     * _structureCode and _trustDaltalia keep their defaults of null and false.
     */
    private boolean _isActive;
    private String _structureCode;
    /**
     * When true, _detachChildren also removes Pégase links to children absent from the current
     * export; when false, those links are kept.
     */
    private boolean _trustDaltalia;
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        // The parent's services are set up first, so inherited helpers such as
        // getContainerNatureCode can use them.
        super.service(manager);
        
        _odfHelper = (ODFHelper) manager.lookup(ODFHelper.ROLE);
        _pegaseApiManager = (PegaseApiManager) manager.lookup(PegaseApiManager.ROLE);
        _richTextHelper = (RichTextHelper) manager.lookup(RichTextHelper.ROLE);
        _pegaseHelper = (PegaseHelper) manager.lookup(PegaseHelper.ROLE);
    }
    
    @Override
    public void initialize() throws Exception
    {
        // Configuration is read only here, so a value changed later takes effect only after the
        // component is initialized again.
        _isActive = (boolean) Config.getInstance().getValue("pegase.activate", true, false);
        if (_isActive)
        {
            // The structure code is sent with every Pégase request and is also used to resolve the
            // space id through PegaseHelper.
            _structureCode = (String) Config.getInstance().getValue("pegase.structure.code");
            _trustDaltalia = (boolean) Config.getInstance().getValue("pegase.trust", true, false);
        }
    }
    
    /**
     * The ETag comes from the headers of the latest response held by the API client, so this must
     * be called right after the request whose version is needed and before any other call on that
     * client.
     */
    private String _getEtag(ObjetsMaquetteApi objetsMaquetteApi)
    {
        List<String> etags = objetsMaquetteApi.getApiClient().getResponseHeaders().get("ETag");
        // A fixed fallback is used when the response has no ETag header or an empty one.
        String etag = "1";
        if (etags != null && !etags.isEmpty())
        {
            // Only the first value is used when the header repeats.
            etag = etags.get(0);
        }
        
        return etag;
    }
    
    /**
     * page is the page index, taille the page size and tri the sort list; callers start at page 0
     * and pass an empty sort list.
     */
    private Pageable _getPageable(int page, int taille, List<String> tri)
    {
        Pageable pageable = new Pageable();
        pageable.setPage(page);
        pageable.setTaille(taille);
        pageable.setTri(tri);
        return pageable;
    }
    
    @Override
    public void checkProgram(Program program, ExportReport report)
    {
        // The guard runs before any report change, so an inactive configuration leaves the report
        // untouched.
        if (!_isActive)
        {
            throw new UnsupportedOperationException("Pégase is not active in the configuration, you cannot check the program for the export.");
        }
        
        try
        {
            // A PegaseExportException anywhere in the walk stops it, so items not yet visited are
            // not checked; the report is then set to ERROR and nothing is rethrown.
            _checkProgramItem(program, report);
        }
        catch (PegaseExportException e)
        {
            report.setStatus(ExportStatus.ERROR);
            getLogger().error("An error occured while checking the program", e);
        }
    }
    
    /**
     * The walk keeps no visited set, so an item reachable through two parents is checked, and
     * reported, once for each path.
     */
    private void _checkProgramItem(ProgramItem programItem, ExportReport report) throws PegaseExportException
    {
        // Every ProgramItem is cast to Content, since the checks read attributes and definitions
        // through Content.
        _checkAttributes((Content) programItem, report);
        
        List<ProgramItem> children = _odfHelper.getChildProgramItems(programItem);
        for (ProgramItem child : children)
        {
            _checkProgramItem(child, report);
        }
    }
    
    private void _checkAttributes(Content content, ExportReport report) throws PegaseExportException
    {
        // Program is tested first because a Program is also a ProgramItem; only the root program
        // triggers Pégase searches, and other items get the local format check.
        if (content instanceof Program)
        {
            _checkPegaseCodesForProgram(content, report);
        }
        else if (content instanceof ProgramItem)
        {
            _checkPegaseCodes(content, report);
        }
        
        // For example, a course whose first type is the course type must have courseType set, or a
        // mandatory-field message with its label is added.
        String contentType = content.getTypes()[0];
        Set<String> mandatoryAttributes = __MANDATORY_ATTRIBUTES_BY_CONTENT_TYPE.getOrDefault(contentType, Set.of());
        
        for (String attribute : mandatoryAttributes)
        {
            if (!content.hasValue(attribute))
            {
                _addMandatoryDataPathAndReport(content, attribute, report);
            }
        }
    }

    /**
     * The two flags choose one of four paths. For example, sync code "not-a-uuid" with code
     * "LIC-INFO" reports the sync code as invalid and then searches Pégase by code only.
     */
    private void _checkPegaseCodesForProgram(Content content, ExportReport report) throws PegaseExportException
    {
        // syncCode stays null when the attribute is absent or cannot be parsed, and
        // hasValidSyncCode follows it.
        UUID syncCode = null;
        boolean hasValidSyncCode = false;
        if (content.hasValue(__PEGASE_SYNC_CODE))
        {
            syncCode = _getUuidIfValid((String) content.getValue(__PEGASE_SYNC_CODE));
            hasValidSyncCode = syncCode != null;
            if (!hasValidSyncCode)
            {
                // An invalid value is reported but checking continues, so the code attribute is
                // still evaluated and may be used alone.
                report.addInvalidDataPath(content, new I18nizableText("plugin.odf-sync", "PLUGINS_ODF_SYNC_EXPORT_PEGASE_INVALID_SYNC_CODE"));
            }
        }
        
        boolean hasValidPegaseCode = false;
        if (content.hasValue(__CODE_PEGASE_ATTRIBUTE_NAME))
        {
            hasValidPegaseCode = _isValidPegaseCode((String) content.getValue(__CODE_PEGASE_ATTRIBUTE_NAME));
            if (!hasValidPegaseCode)
            {
                report.addInvalidDataPath(content, new I18nizableText("plugin.odf-sync", "PLUGINS_ODF_SYNC_EXPORT_PEGASE_INVALID_CODE"));
            }
        }
        
        if (hasValidSyncCode && hasValidPegaseCode)
        {
            // If both a uuid and a code are known, the uuid will act as the strongest filter
            _checkProgramCoherenceWithTwoCodes((String) content.getValue(__CODE_PEGASE_ATTRIBUTE_NAME), syncCode, report);
        }
        else if (hasValidSyncCode && !hasValidPegaseCode)
        {
            // The returned summary is ignored here; only the status the lookup writes to the
            // report matters.
            _getProgramAndcheckCoherenceForUUID(syncCode, report);
        }
        else if (!hasValidSyncCode && hasValidPegaseCode)
        {
            // Only the code is usable, so the search runs on the code and reports conflicts;
            // finding nothing leaves the status unchanged.
            _checkProgramCoherenceByCode((String) content.getValue(__CODE_PEGASE_ATTRIBUTE_NAME), report);
        }
        else
        {
            // no valid code for this program
            _addMandatoryPegaseCodeAndReport(content, report);
        }
    }

    /**
     * The UUID lookup runs first and may already set the status. If it returns a formation whose
     * Pégase code differs from the local one (local "LIC-A", Pégase "LIC-B"), the program is
     * reported as non-editable.
     */
    private void _checkProgramCoherenceWithTwoCodes(String pegaseCode, UUID pegaseSyncCode, ExportReport report) throws PegaseExportException
    {
        ObjetMaquetteSummary programFound = _getProgramAndcheckCoherenceForUUID(pegaseSyncCode, report);
        if (programFound != null)
        {
            // Skips a second write when the UUID lookup already set this status; when it failed
            // with ERROR, programFound is null and nothing here runs.
            if (!ExportStatus.NON_EDITABLE_PROGRAM_ALREADY_EXISTS.equals(report.getStatus()))
            {
                if (!pegaseCode.equals(programFound.getCode()))
                {
                    report.setStatus(ExportStatus.NON_EDITABLE_PROGRAM_ALREADY_EXISTS);
                }
            }
        }
    }
    
    /**
     * Searches the structure's space for the sync UUID on page 0 with size 10. Exactly one hit is
     * returned, and if it is not an unvalidated FORMATION the status is also set. Zero hits,
     * several hits or a failure return null, after setting NON_EDITABLE_PROGRAM_ALREADY_EXISTS for
     * the first two or ERROR for a failure.
     */
    private ObjetMaquetteSummary _getProgramAndcheckCoherenceForUUID(UUID syncCode, ExportReport report) throws PegaseExportException
    {
        try
        {
            ObjetsMaquetteApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi();
            // The UUID is passed in the list argument where the code search passes List.of(), and
            // the code argument is null, so only the sync code filters the results.
            PagedObjetMaquetteSummaries pagedObjetMaquetteSummaries = objetsMaquetteApi.rechercherObjetMaquette(_structureCode, _getPageable(0, 10, List.of()), null, _pegaseHelper.getEspaceId(_structureCode).toString(), List.of(), null, null, List.of(syncCode), null, null, null, null, null, null, null);
            // getTotalElements counts every match, not only those on the requested page, so
            // several matches fall to the else branch.
            if (pagedObjetMaquetteSummaries.getTotalElements() == 1L)
            {
                ObjetMaquetteSummary objetMaquetteSummary = pagedObjetMaquetteSummaries.getItems().get(0);
                // Boolean.TRUE.equals treats a null validation flag as not validated.
                if (TypeObjetMaquette.FORMATION.equals(objetMaquetteSummary.getTypeObjetMaquette()) && !Boolean.TRUE.equals(objetMaquetteSummary.getValideInAnyContexte()))
                {
                    return objetMaquetteSummary;
                }
                else
                {
                    report.setStatus(ExportStatus.NON_EDITABLE_PROGRAM_ALREADY_EXISTS);
                    return objetMaquetteSummary;
                }
            }
            else
            {
                report.setStatus(ExportStatus.NON_EDITABLE_PROGRAM_ALREADY_EXISTS);
            }
        }
        catch (IOException | ApiException e)
        {
            // we can't check if the program both the code and the uuid exist
            report.setStatus(ExportStatus.ERROR);
            // The failure is logged with the UUID and the status is already ERROR; null is
            // returned so callers skip the code comparison.
            getLogger().warn("Une erreur est survenue lors la recherche de l'élément de code de synchronization Pégase '{}' pour vérifier son existance préalable dans Pégase", syncCode, e);
        }
        
        return null;
    }

    /**
     * Unlike the UUID lookup, zero results leave the status unchanged, because a new formation can
     * then be created with this code. One result that is not an editable FORMATION, or several
     * results, marks the program non-editable.
     */
    private void _checkProgramCoherenceByCode(String pegaseCode, ExportReport report) throws PegaseExportException
    {
        try
        {
            ObjetsMaquetteApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi();
            PagedObjetMaquetteSummaries pagedObjetMaquetteSummaries = objetsMaquetteApi.rechercherObjetMaquette(_structureCode, _getPageable(0, 10, List.of()), pegaseCode, _pegaseHelper.getEspaceId(_structureCode).toString(), List.of(), null, null, List.of(), null, null, null, null, null, null, null);
            Long numberOfResults = pagedObjetMaquetteSummaries.getTotalElements();
            // With exactly one hit the status changes only when its type is not FORMATION or it is
            // validated in some context.
            if (numberOfResults == 1L)
            {
                ObjetMaquetteSummary objetMaquetteSummary = pagedObjetMaquetteSummaries.getItems().get(0);
                if (!TypeObjetMaquette.FORMATION.equals(objetMaquetteSummary.getTypeObjetMaquette()) || Boolean.TRUE.equals(objetMaquetteSummary.getValideInAnyContexte()))
                {
                    report.setStatus(ExportStatus.NON_EDITABLE_PROGRAM_ALREADY_EXISTS);
                }
            }
            else if (numberOfResults > 1L)
            {
                report.setStatus(ExportStatus.NON_EDITABLE_PROGRAM_ALREADY_EXISTS);
            }
        }
        catch (IOException | ApiException e)
        {
            // we can't check if the program both the code and the uuid exist
            report.setStatus(ExportStatus.ERROR);
            getLogger().warn("Une erreur est survenue lors la recherche de l'élément de code de synchronization Pégase '{}' pour vérifier son existance préalable dans Pégase", pegaseCode, e);
        }
    }

    /**
     * Non-root items are checked only for format, with no Pégase call. The mandatory message
     * appears when neither a parsable UUID nor a code matching the pattern is present, for example
     * sync code "abc" together with code "AB".
     */
    private void _checkPegaseCodes(Content content, ExportReport report)
    {
        if (!(content.hasValue(__PEGASE_SYNC_CODE) && _getUuidIfValid((String) content.getValue(__PEGASE_SYNC_CODE)) != null)
               && !(content.hasValue(__CODE_PEGASE_ATTRIBUTE_NAME) && _isValidPegaseCode((String) content.getValue(__CODE_PEGASE_ATTRIBUTE_NAME))))
        {
            _addMandatoryPegaseCodeAndReport(content, report);
        }
    }
    
    /**
     * Any parse failure yields null instead of an exception, including a value that is not in the
     * 8-4-4-4-12 hexadecimal form.
     */
    private UUID _getUuidIfValid(String uuidToCheck)
    {
        try
        {
            return UUID.fromString(uuidToCheck);
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * Callers pass a value only after hasValue succeeds, and matches() requires the entire string
     * to fit the pattern.
     */
    private boolean _isValidPegaseCode(String attribute)
    {
        return __CODE_PATTERN.matcher(attribute).matches();
    }
    
    /**
     * The message uses the field label from the content's model definition rather than the raw
     * attribute name.
     */
    private void _addMandatoryDataPathAndReport(Content content, String dataPath, ExportReport report)
    {
        I18nizableText invalidMessage = new I18nizableText("plugin.odf-sync", "PLUGINS_ODF_SYNC_EXPORT_PEGASE_MANDATORY_FIELD", Map.of("fieldName", content.getDefinition(dataPath).getLabel()));
        report.addInvalidDataPath(content, invalidMessage);
    }
    
    /**
     * A single message names both code fields, because either one is enough to identify the item
     * in Pégase.
     */
    private void _addMandatoryPegaseCodeAndReport(Content content, ExportReport report)
    {
        I18nizableText invalidMessage = new I18nizableText("plugin.odf-sync", "PLUGINS_ODF_SYNC_EXPORT_PEGASE_MANDATORY_FIELDS", Map.of("fieldName", content.getDefinition(__PEGASE_SYNC_CODE).getLabel(), "secondFieldName", content.getDefinition(__CODE_PEGASE_ATTRIBUTE_NAME).getLabel()));
        report.addInvalidDataPath(content, invalidMessage);
    }
    
    /**
     * Collects the item and all its descendants, each once, so createProgram can set the report
     * total.
     */
    private Set<ProgramItem> _getAllChildrenProgramItems(ProgramItem programItem)
    {
        return _getAllChildrenProgramItems(programItem, new HashSet<>());
    }
    
    private Set<ProgramItem> _getAllChildrenProgramItems(ProgramItem programItem, Set<ProgramItem> allChildrenProgramItems)
    {
        // The item is added before its children are visited, so a shared descendant is counted
        // once and the contains check skips it on later paths.
        allChildrenProgramItems.add(programItem);
        
        for (ProgramItem child : _odfHelper.getChildProgramItems(programItem))
        {
            if (!allChildrenProgramItems.contains(child))
            {
                allChildrenProgramItems.addAll(_getAllChildrenProgramItems(child, allChildrenProgramItems));
            }
        }
        
        return allChildrenProgramItems;
    }
    
    /**
     * The three wrappers below fix the expected maquette type, so a Pégase object of another type
     * is treated as a conflict.
     */
    private ObjetMaquetteAndEtagIfExists _getPegaseProgramIfAlreadyExists(Program program, ExportReport report) throws PegaseExportException
    {
        return _getPegaseObjetMaquetteDetailIfAlreadyExists(program, TypeObjetMaquette.FORMATION, report);
    }

    private ObjetMaquetteAndEtagIfExists _getPegaseObjetFormationIfAlreadyExists(Content content, ExportReport report) throws PegaseExportException
    {
        return _getPegaseObjetMaquetteDetailIfAlreadyExists(content, TypeObjetMaquette.OBJET_FORMATION, report);
    }

    private ObjetMaquetteAndEtagIfExists _getPegaseGroupIfAlreadyExists(Content content, ExportReport report) throws PegaseExportException
    {
        return _getPegaseObjetMaquetteDetailIfAlreadyExists(content, TypeObjetMaquette.GROUPEMENT, report);
    }
    
    /**
     * The sync code takes precedence. When it is set, the object is read directly by UUID, and a
     * wrong type or a failed read throws. Otherwise the code is searched. When neither attribute
     * is set, a record holding two nulls is returned, which callers take to mean the object must
     * be created.
     */
    private ObjetMaquetteAndEtagIfExists _getPegaseObjetMaquetteDetailIfAlreadyExists(Content content, TypeObjetMaquette type, ExportReport report) throws PegaseExportException
    {
        try
        {
            if (content.hasValue(__PEGASE_SYNC_CODE))
            {
                String id = (String)content.getValue(__PEGASE_SYNC_CODE);

                try
                {
                    ObjetsMaquetteApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi();
                    // The read succeeds only when an object with this UUID exists in the
                    // structure; its ETag is read right after, for the next modification.
                    ObjetMaquetteDetail objetMaquetteFound = objetsMaquetteApi.lireObjetMaquette(_structureCode, UUID.fromString(id));
                    
                    if (!type.equals(objetMaquetteFound.getTypeObjetMaquette()))
                    {
                        throw new PegaseExportException("Erreur lors de l'export de " + content.getTitle() + ". Un élément avec l'identifiant Pégase existe déjà et n'est pas mutualisable ou modifiable");
                    }
                    else
                    {
                        return new ObjetMaquetteAndEtagIfExists(objetMaquetteFound, _getEtag(objetsMaquetteApi));
                    }
                }
                catch (ApiException e)
                {
                    throw new PegaseExportException("Un code de synchronisation ('" + id + "') Pégase a été entré pour l'élément "+ content.getTitle() + " mais aucun élément ne correspond à ce code dans Pégase.", e);
                }
            }
            else if (content.hasValue(__CODE_PEGASE_ATTRIBUTE_NAME))
            {
                String pegaseCode = (String)content.getValue(__CODE_PEGASE_ATTRIBUTE_NAME);
                return _getObjetMaquetteDetailFromPaged(content, pegaseCode, type, report);
            }
        }
        catch (ApiException | IOException e)
        {
            // API or I/O failures from the code search are wrapped with the content title.
            throw new PegaseExportException("Une erreur est survenue en essayant de récupérer un élément déjà existant pour l'élément '" + content.getTitle() + "'.", e);
        } 
        
        return new ObjetMaquetteAndEtagIfExists(null, null);
    }

    /**
     * The first request asks for page 0 with size Integer.MAX_VALUE. When it holds no exact match,
     * each page index from 0 to getTotalPages() minus 1 is requested again with the same size and
     * scanned; with one page, that is one more request for page 0.
     */
    private ObjetMaquetteAndEtagIfExists _getObjetMaquetteDetailFromPaged(Content content, String pegaseCode, TypeObjetMaquette type, ExportReport report) throws ApiException, IOException, PegaseExportException
    {
        // retrieving it with the code
        PagedObjetMaquetteSummaries pagedObjetsMaquetteFound = _pegaseApiManager.getObjetsMaquetteApi().rechercherObjetMaquette(_structureCode, _getPageable(0, Integer.MAX_VALUE, List.of()), pegaseCode, _pegaseHelper.getEspaceId(_structureCode).toString(), List.of(), null, null, List.of(), null, false, false, false, null, null, null);
        ObjetMaquetteAndEtagIfExists objetMaquetteFound = _lookForObjetMaquetteInPage(content, pagedObjetsMaquetteFound, pegaseCode, type, report);
        if (objetMaquetteFound != null)
        {
            return objetMaquetteFound;
        }
        else
        {
            // looking on each other page to see if the object has been found
            for (int page = 0; page < pagedObjetsMaquetteFound.getTotalPages(); page++)
            {
                objetMaquetteFound = _lookForObjetMaquetteInPage(content, page, Integer.MAX_VALUE, pegaseCode, type, report);
                if (objetMaquetteFound != null)
                {
                    return objetMaquetteFound;
                }
            }
        }
        
        return new ObjetMaquetteAndEtagIfExists(null, null);
    }

    private ObjetMaquetteAndEtagIfExists _lookForObjetMaquetteInPage(Content content, int page, int taille, String pegaseCode, TypeObjetMaquette type, ExportReport report) throws ApiException, IOException, PegaseExportException
    {
        PagedObjetMaquetteSummaries pagedObjetsMaquetteFound = _pegaseApiManager.getObjetsMaquetteApi().rechercherObjetMaquette(_structureCode, _getPageable(page, taille, List.of()), pegaseCode, _pegaseHelper.getEspaceId(_structureCode).toString(), List.of(), null, null, List.of(), null, false, false, false, null, null, null);
        return _lookForObjetMaquetteInPage(content, pagedObjetsMaquetteFound, pegaseCode, type, report);
    }
    
    /**
     * Only items whose code equals pegaseCode exactly count, and the first such item decides. If
     * it is an unvalidated object of the expected type, its full detail and ETag are read. Any
     * other type, or a validated object, marks the report ERROR with ELEMENT_ALREADY_EXIST and
     * throws.
     */
    private ObjetMaquetteAndEtagIfExists _lookForObjetMaquetteInPage(Content content, PagedObjetMaquetteSummaries pagedObjetsMaquetteFound, String pegaseCode, TypeObjetMaquette type, ExportReport report) throws ApiException, IOException, UnknownDataException, DaltaliaRepositoryException, PegaseExportException
    {
        List<ObjetMaquetteSummary> items = pagedObjetsMaquetteFound.getItems();
        // A null item list behaves like an empty page and produces the record of two nulls.
        if (items != null)
        {
            for (ObjetMaquetteSummary objetMaquette : items)
            {
                if (pegaseCode.equals(objetMaquette.getCode()))
                {
                    if (objetMaquette.getTypeObjetMaquette().equals(type) && !Boolean.TRUE.equals(objetMaquette.getValideInAnyContexte()))
                    {
                        ObjetsMaquetteApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi();
                        return new ObjetMaquetteAndEtagIfExists(objetsMaquetteApi.lireObjetMaquette(_structureCode, objetMaquette.getId()), _getEtag(objetsMaquetteApi));
                    }
                    else
                    {
                        report.updateExportReport(ExportReport.ExportStatus.ERROR, ExportReport.ProblemTypes.ELEMENT_ALREADY_EXIST);
                        throw new PegaseExportException("Erreur lors de l'export de " + content.getTitle() + ". Un élément avec l'identifiant ou le code Pégase existe déjà et n'est pas mutualisable ou modifiable");
                    }
                }
            }
        }
        
        return new ObjetMaquetteAndEtagIfExists(null, null);
    }
    
    /**
     * Fills the fields shared by every creation request. The code always comes from the code
     * attribute, which is null when only a sync code is set.
     */
    private void _initCreerObjetMaquetteRequest(CreerObjetMaquetteRequest creerObjetMaquetteRequest, TypeObjetMaquette typeObjetMaquette, Boolean mutualise, Content content) throws PegaseExportException
    {
        creerObjetMaquetteRequest.setCode((String) content.getValue(__CODE_PEGASE_ATTRIBUTE_NAME));
        creerObjetMaquetteRequest.setTypeObjetMaquette(typeObjetMaquette);
        creerObjetMaquetteRequest.setEspaceId(_pegaseHelper.getEspaceId(_structureCode));
        // The mutualise flag of a new object follows its parent: false for the formation and its
        // direct children, and the parent's own flag further down.
        creerObjetMaquetteRequest.setMutualise(mutualise);
    }
    
    /**
     * Builds the link payload sent by ajouterEnfant: the child's Pégase id as a string and whether
     * the child is mandatory.
     */
    private Enfant _createPegaseChild(UUID pegaseId, boolean mandatory)
    {
        Enfant pegaseChild = new Enfant();
        pegaseChild.setId(pegaseId.toString());
        pegaseChild.setObligatoire(mandatory);
        return pegaseChild;
    }
    
    /**
     * The whole Pégase tree is created or updated first and linked only afterwards. Any exception
     * ends the export, marks the report ERROR and is logged, and nothing is rethrown to the
     * caller.
     */
    @Override
    public void createProgram(Program program, ExportReport report)
    {
        if (!_isActive)
        {
            throw new UnsupportedOperationException("Pégase is not active in the configuration, you cannot import or synchronize a program in Pégase.");
        }
        
        // The total includes the program itself, and each shared descendant counts once.
        int nbTotal = _getAllChildrenProgramItems(program).size();
        report.setNbTotal(nbTotal);
        
        try
        {
            ObjetMaquetteDetail pegaseProgram = _createOrUpdateProgram(program, report);
            // The program counts as exported once its formation exists in Pégase, before any child
            // is processed.
            report.addElementExported(program);
            
            List<ProgramPart> children = program.getProgramPartChildren();
            Map<String, PegaseChildWithChildren> childrenToLink = new HashMap<>();

            for (ProgramPart child : children)
            {
                // Top-level children get parentMutualise false, since the formation is created
                // non-mutualised.
                PegaseChildWithChildren enfant = _createChild((Content) child, false, report);
                if (enfant != null)
                {
                    // The map is keyed by Pégase id, so two children resolving to the same object
                    // keep only the last one.
                    childrenToLink.put(enfant.pegaseChild().getId(), enfant);
                }
            }
            
            // Links are changed only after every descendant exists in Pégase, so every id in the
            // map is valid when it is attached.
            _detachAndAttachAllChildren(program, pegaseProgram.getId(), childrenToLink, report);
            
        }
        catch (Exception e)
        {
            report.updateStatus(ExportReport.ExportStatus.ERROR);
            getLogger().error("Une erreur est survenue lors de l'export de la formation '{}' ({}) dans Pégase", program.getTitle(), program.getId(), e);
        }
    }

    /**
     * With no existing formation, one is created; otherwise its descriptors are updated with the
     * ETag read during the lookup. Any failure, including a conflict raised by the lookup, marks
     * the report ERROR with API_ERROR and is wrapped.
     */
    private ObjetMaquetteDetail _createOrUpdateProgram(Program program, ExportReport report) throws PegaseExportException
    {
        try
        {
            ObjetMaquetteAndEtagIfExists objetMaquetteAndEtagIfExists = _getPegaseProgramIfAlreadyExists(program, report);
            ObjetMaquetteDetail objetMaquetteDetailFound = objetMaquetteAndEtagIfExists.objetMaquetteDetail();
            
            if (objetMaquetteDetailFound == null)
            {
                return _createProgram(program);
            }
            else
            {
                String etag = objetMaquetteAndEtagIfExists.etag();
                return _updateProgram(program, objetMaquetteDetailFound, etag);
            }
        }
        catch (Exception e)
        {
            report.updateExportReport(ExportReport.ExportStatus.ERROR, ExportReport.ProblemTypes.API_ERROR);
            throw new PegaseExportException("Une erreur est survenue lors de la création ou modification de la formation dans Pégase", e);
        }
    }

    /**
     * Creates a non-mutualised FORMATION with its main descriptors, then sends the survey and
     * syllabus descriptors, starting from the ETag of the creation response.
     */
    private ObjetMaquetteDetail _createProgram(Program program) throws ApiException, IOException, PegaseExportException
    {
        ObjetsMaquetteApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi();
        
        CreerFormationRequest creerFormationRequest = new CreerFormationRequest();
        _initCreerObjetMaquetteRequest(creerFormationRequest, TypeObjetMaquette.FORMATION, false, program);
        creerFormationRequest.setDescripteursObjetMaquette(_getDescripteursFormationRequest(program));
        
        ObjetMaquetteDetail programCreated = objetsMaquetteApi.creerObjetMaquette(_structureCode, creerFormationRequest);
        String etag = _getEtag(objetsMaquetteApi);
        return _updateDescripteurProgram(program, programCreated.getId(), etag, objetsMaquetteApi);
    }
    
    /**
     * Each modification needs the ETag of the current version: the lookup's ETag is used first,
     * then the one read right after that call.
     */
    private ObjetMaquetteDetail _updateProgram(Program program, ObjetMaquetteDetail objetMaquetteDetailFound, String etag) throws IOException, ApiException, PegaseExportException
    {
        ObjetsMaquetteApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi();
        DescripteursFormationRequest descripteursFormationRequest = _getDescripteursFormationRequest(program);
        UUID pegaseProgramId = objetMaquetteDetailFound.getId();
        
        objetsMaquetteApi.modifierDescripteursObjetMaquette(_structureCode, pegaseProgramId, etag, descripteursFormationRequest);
        return _updateDescripteurProgram(program, pegaseProgramId, _getEtag(objetsMaquetteApi), objetsMaquetteApi);
    }

    /**
     * The survey call uses the given ETag. The syllabus call does not reuse it; it looks the
     * object up again and uses the ETag read then.
     */
    private ObjetMaquetteDetail _updateDescripteurProgram(AbstractProgram program, UUID pegaseId, String etag, ObjetsMaquetteApi objetsMaquetteApi) throws ApiException, IOException, PegaseExportException
    {
        _updateDescripteursEnqueteFormation(program, pegaseId, etag, objetsMaquetteApi);
        return _updateDescripteursSyllabus(program, pegaseId, TypeObjetMaquette.FORMATION, new DescripteursFormationSyllabus());
    }

    /**
     * Labels are cut to 50 and 150 characters: a 70-character title gives a 50-character libelle
     * and the full title as libelleLong.
     */
    private DescripteursFormationRequest _getDescripteursFormationRequest(Program program)
    {
        DescripteursFormationRequest descripteursFormationRequest = new DescripteursFormationRequest();
        String programTitle = program.getTitle();
        descripteursFormationRequest.setLibelle(StringUtils.truncate(programTitle, 50));
        descripteursFormationRequest.setLibelleLong(StringUtils.truncate(programTitle, 150));
        descripteursFormationRequest.setEcts(_getEctsFromContent(program));
        // educationKind is mapped to its Pégase code by PegaseHelper; the check step requires it
        // for programs.
        descripteursFormationRequest.setType(_pegaseHelper.getPegaseCodeForField(program, "educationKind"));
        return descripteursFormationRequest;
    }
    
    /**
     * Description comes from "description", or from "presentation" when "description" is absent.
     * Each text is cut to 2000 characters, and fields without a value are left unset.
     */
    private ObjetMaquetteDetail _updateDescripteursSyllabus(Content content, UUID pegaseProgramId, TypeObjetMaquette type, DescripteursSyllabus descripteursSyllabus) throws ApiException, IOException, PegaseExportException
    {
        ObjetsMaquetteApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi();
        
        String description = null;
        if (content.hasValue("description"))
        {
            description = _richTextHelper.richTextToString((RichText) content.getValue("description"));
        }
        else if (content.hasValue("presentation"))
        {
            description = _richTextHelper.richTextToString((RichText) content.getValue("presentation"));
        }
        
        if (description != null)
        {
            descripteursSyllabus.setDescription(StringUtils.truncate(description, 2000));
        }

        if (content.hasValue("objectives"))
        {
            descripteursSyllabus.setObjectif(StringUtils.truncate(_richTextHelper.richTextToString((RichText) content.getValue("objectives")), 2000));
        }
        
        if (content.hasValue("neededPrerequisite"))
        {
            descripteursSyllabus.setPrerequisPedagogique(StringUtils.truncate(_richTextHelper.richTextToString((RichText) content.getValue("neededPrerequisite")), 2000));
        }
        
        // A new ExportReport is passed, so any status this lookup writes stays out of the caller's
        // report.
        ObjetMaquetteAndEtagIfExists objetMaquetteExistingAndEtag = _getPegaseObjetMaquetteDetailIfAlreadyExists(content, type, new ExportReport(content));
        // there is always an object in Pégase at this point
        
        return objetsMaquetteApi.modifierDescripteursSyllabusObjetMaquette(_structureCode, pegaseProgramId, objetMaquetteExistingAndEtag.etag(), descripteursSyllabus);
    }
    
    /**
     * Six SISE fields are mapped to Pégase codes. For the domain only the first value is used, and
     * AGLAE grant eligibility is always sent as false.
     */
    private ObjetMaquetteDetail _updateDescripteursEnqueteFormation(AbstractProgram program, UUID pegaseProgramId, String etag, ObjetsMaquetteApi objetsMaquetteApi) throws ApiException
    {
        DescripteursSiseRequest descripteursSiseRequest = new DescripteursSiseRequest();
        descripteursSiseRequest.setTypeDiplome(_pegaseHelper.getPegaseCodeForField(program, "degree"));
        descripteursSiseRequest.setNiveauDiplomeSise(_pegaseHelper.getPegaseCodeForField(program, "educationLevel"));
        descripteursSiseRequest.setNiveauDiplome(_pegaseHelper.getPegaseCodeForField(program, "rncpLevel")); 
        descripteursSiseRequest.setDomaineFormation(_pegaseHelper.getPegaseCodeForFirstValue(program, "domain"));
        descripteursSiseRequest.setMention(_pegaseHelper.getPegaseCodeForField(program, "mention"));
        descripteursSiseRequest.setChampFormation(_pegaseHelper.getPegaseCodeForField(program, "programField"));
        
        DescripteursEnqueteRequest descripteursEnqueteRequest = new DescripteursEnqueteRequest();
        descripteursEnqueteRequest.setDescripteursSise(descripteursSiseRequest);
        DescripteursAglae descripteursAglae = new DescripteursAglae();
        descripteursAglae.setHabilitePourBoursesAglae(false);
        descripteursEnqueteRequest.setDescripteursAglae(descripteursAglae);
        
        return objetsMaquetteApi.modifierDescripteursEnqueteObjetMaquette(_structureCode, pegaseProgramId, etag, descripteursEnqueteRequest);
    }

    /**
     * A Double becomes a BigDecimal through BigDecimal.valueOf, so 30.0 stays 30.0. A referenced
     * content has its "code" parsed as a number, so "30" gives 30.0. A missing reference, a
     * non-numeric code or any other value type gives null, and the ECTS field is then not filled.
     */
    private BigDecimal _getEctsFromContent(Content content)
    {
        if (content.hasValue(__ECTS_DATA_PATH))
        {
            Object value = content.getValue(__ECTS_DATA_PATH);
            if (value instanceof Double ects)
            {
                return BigDecimal.valueOf(ects);
            }
            else if (value instanceof ContentValue contentValue)
            {
                try
                {
                    return contentValue.getContentIfExists().map(c -> c.<String>getValue("code")).map(Double::parseDouble).map(BigDecimal::valueOf).orElse(null);
                }
                catch (NumberFormatException e)
                {
                    // Only a parse failure reaches this log; the method then falls through and
                    // returns null.
                    getLogger().debug("The ects value '{}' is not a double, therefore, it is not compatible with Pégase ects and will not be exported", contentValue);
                }
            }
        }
        return null;
    }
    
    /**
     * Dispatches on the content type: year and semester containers and sub programs become objets
     * de formation, courses use their first courseType as type, and course lists become
     * groupements. Anything else returns null and is left out of its parent's links.
     */
    private PegaseChildWithChildren _createChild(Content content, boolean parentMutualise, ExportReport report)
    {
        boolean success = true;
        try
        {
            if (content instanceof Container container)
            {
                return _createOFFromContainer(container, parentMutualise, report);
            }
            else if (content instanceof SubProgram subProgram)
            {
                return _createObjetFormationAndChildren(subProgram, __PARCOURS_TYPE_ID, parentMutualise, report);
            }
            else if (content instanceof Course course)
            {
                return _createObjetFormationAndChildren(course, _pegaseHelper.getPegaseCodeForFirstValue(course, "courseType"), parentMutualise, report);
            }
            else if (content instanceof CourseList)
            {
                return _createGroupFromCourseList((CourseList) content, parentMutualise, report);
            }
        }
        catch (Exception ex)
        {
            // A failure is logged and null is returned, so this child and its subtree are not
            // linked while sibling processing continues.
            success = false;
            getLogger().error("Erreur lors de l'export de l'élément '{}'", content.getTitle(), ex);
        }
        finally
        {
            // success stays true when null is returned without an exception, such as for a
            // container of another nature, so that content is still added as exported.
            if (success)
            {
                report.addElementExported(content);
            }
        }
        
        return null;
    }

    /**
     * Only natures "annee" and "semestre" are exported; any other container returns null, and none
     * of its descendants are created.
     */
    private PegaseChildWithChildren _createOFFromContainer(Container container, boolean parentMutualise, ExportReport report) throws PegaseExportException, IOException, ApiException
    {
        String type = null;
        String natureCode = getContainerNatureCode(container);
        boolean isYear = "annee".equals(natureCode);
        boolean isSemester = "semestre".equals(natureCode);
        
        if (isYear || isSemester)
        {
            // export container as Objet de Formation if it is one of the default types
            type = isYear ? __ANNEE_TYPE_ID : __SEMESTRE_TYPE_ID;
            return _createObjetFormationAndChildren(container, type, parentMutualise, report);
        }
        
        return null;
    }

    /**
     * The order is fixed: the object exists and has its syllabus before its children are created,
     * and the children's links are only recorded for the later attach step. Objets de formation
     * are always attached as mandatory.
     */
    private PegaseChildWithChildren _createObjetFormationAndChildren(Content content, String type, boolean parentMutualise, ExportReport report) throws IOException, PegaseExportException, ApiException
    {
        ObjetMaquetteDetail objetMaquetteDetailCreated = _createOrUpdateObjetFormation(content, type, parentMutualise, report);
        _updateDescripteursSyllabus(content, objetMaquetteDetailCreated.getId(), TypeObjetMaquette.OBJET_FORMATION, new DescripteursObjetFormationSyllabus());
        
        ChildrenToAttachForObjectRequest childrenToAttach = _createChildrenIfAny(content, objetMaquetteDetailCreated, report);
        
        UUID objetMaquetteDetailCreatedId = objetMaquetteDetailCreated.getId();
        return new PegaseChildWithChildren(_createPegaseChild(objetMaquetteDetailCreatedId, true), childrenToAttach);
    }
    
    /**
     * The object is updated in place when it is found through its sync code or code, and created
     * otherwise; any failure becomes API_ERROR in the report.
     */
    private ObjetMaquetteDetail _createOrUpdateObjetFormation(Content content, String type, boolean parentMutualise, ExportReport report) throws PegaseExportException
    {
        try
        {
            ObjetMaquetteAndEtagIfExists objetMaquetteAndEtagIfExists = _getPegaseObjetFormationIfAlreadyExists(content, report);
            ObjetMaquetteDetail objetMaquetteDetail = objetMaquetteAndEtagIfExists.objetMaquetteDetail();
            
            if (objetMaquetteDetail != null)
            {
                return _updateObjetFormation(objetMaquetteAndEtagIfExists, content, type, parentMutualise, report);
            }
            else
            {
                return _createObjetFormation(content, type, parentMutualise, report);
            }
        }
        catch (Exception e)
        {
            report.updateExportReport(ExportReport.ExportStatus.ERROR, ExportReport.ProblemTypes.API_ERROR);
            throw new PegaseExportException("Une erreur est survenue lors de la récupération de l'objet Pégase déjà existant", e);
        }
    }
    
    /**
     * Only an OPTIONAL list is attached as non-mandatory, and only a CHOICE list carries a choice
     * range; with min 1 and no max the range is 1 to 1.
     */
    private PegaseChildWithChildren _createGroupFromCourseList(CourseList courseList, boolean parentMutualise, ExportReport report) throws PegaseExportException
    {
        ChoiceType type = courseList.getType();
        boolean mandatory = !ChoiceType.OPTIONAL.equals(type);
        
        PlageDeChoix plageDeChoix = ChoiceType.CHOICE.equals(type) ? _buildPlageDeChoix(courseList) : null;
        
        ObjetMaquetteDetail objetMaquetteDetailCreated = _createOrUpdateGroup(courseList, parentMutualise, plageDeChoix, report);
        
        ChildrenToAttachForObjectRequest childrenToAttach = _createChildrenIfAny(courseList, objetMaquetteDetailCreated, report);
        
        UUID objetMaquetteDetailCreatedId = objetMaquetteDetailCreated.getId();
        return new PegaseChildWithChildren(_createPegaseChild(objetMaquetteDetailCreatedId, mandatory), childrenToAttach);
    }

    /**
     * Same lookup-then-update-or-create flow as for objets de formation, using the GROUPEMENT
     * type.
     */
    private ObjetMaquetteDetail _createOrUpdateGroup(CourseList courseList, boolean parentMutualise, PlageDeChoix plageDeChoix, ExportReport report) throws PegaseExportException
    {
        try
        {
            ObjetMaquetteAndEtagIfExists objetMaquetteAndEtagIfExists = _getPegaseGroupIfAlreadyExists(courseList, report);
            ObjetMaquetteDetail objetMaquetteDetail = objetMaquetteAndEtagIfExists.objetMaquetteDetail();
            
            if (objetMaquetteDetail != null)
            {
                return _updateGroup(objetMaquetteAndEtagIfExists, courseList, parentMutualise, plageDeChoix, report);
            }
            else
            {
                return _createGroup(courseList, parentMutualise, plageDeChoix, report);
            }
        }
        catch (Exception e)
        {
            report.updateExportReport(ExportReport.ExportStatus.ERROR, ExportReport.ProblemTypes.API_ERROR);
            throw new PegaseExportException("Une erreur est survenue lors de la récupération de l'objet Pégase déjà existant", e);
        }
    }
    
    /**
     * For a list that is not CHOICE, a null choice range is set in the update request.
     */
    private ObjetMaquetteDetail _updateGroup(ObjetMaquetteAndEtagIfExists objetMaquetteAndEtagIfExists, Content content, boolean parentMutualise, PlageDeChoix plageDeChoix, ExportReport report) throws PegaseExportException, IOException
    {
        DescripteursGroupementRequest descripteursGroupementRequest = new DescripteursGroupementRequest();
        String label = content.getTitle();
        descripteursGroupementRequest.setLibelle(StringUtils.truncate(label, 50));
        descripteursGroupementRequest.setLibelleLong(StringUtils.truncate(label, 150));
        descripteursGroupementRequest.setPlageDeChoix(plageDeChoix);
        
        return _updateObjetMaquette(objetMaquetteAndEtagIfExists, content, parentMutualise, descripteursGroupementRequest, report);
    }

    /**
     * The choice range is set only when present; labels and code are filled in
     * _createObjetMaquette.
     */
    private ObjetMaquetteDetail _createGroup(CourseList courseList, boolean parentMutualise, PlageDeChoix plageDeChoix, ExportReport report) throws PegaseExportException
    {
        DescripteursGroupementRequest descripteursGroupementRequest = new DescripteursGroupementRequest();
        if (plageDeChoix != null)
        {
            descripteursGroupementRequest.setPlageDeChoix(plageDeChoix);
        }
        CreerGroupementRequest creerGroupementRequest = new CreerGroupementRequest();
        return _createObjetMaquette(courseList, TypeObjetMaquette.GROUPEMENT, parentMutualise, descripteursGroupementRequest, creerGroupementRequest, report);
    }
    
    /**
     * Children are created with the new object's mutualise flag as their parentMutualise. Content
     * that is not a ProgramItem gets an empty child map.
     */
    private ChildrenToAttachForObjectRequest _createChildrenIfAny(Content content, ObjetMaquetteDetail objetMaquetteDetailCreated, ExportReport report) throws UnknownDataException, DaltaliaRepositoryException
    {
        Map<String, PegaseChildWithChildren> children = new HashMap<>();
        
        if (content instanceof ProgramItem programItem)
        {
            children = _createAllChildren(_odfHelper.getChildProgramItems(programItem), objetMaquetteDetailCreated.getMutualise(), report);
        }
        
        return new ChildrenToAttachForObjectRequest(content, objetMaquetteDetailCreated.getId(), children);
    }
    
    /**
     * Mirrors the loop in createProgram: failed or skipped children are dropped, and entries are
     * keyed by Pégase id.
     */
    private Map<String, PegaseChildWithChildren> _createAllChildren(List<ProgramItem> programItem, boolean parentMutualise, ExportReport report)
    {
        Map<String, PegaseChildWithChildren> children = new HashMap<>();
        for (ProgramItem childContent : programItem)
        {
            PegaseChildWithChildren child = _createChild((Content) childContent, parentMutualise, report);
            if (child != null)
            {
                children.put(child.pegaseChild().getId(), child);
            }
        }
        
        return children;    
    }
    
    /**
     * All detachments, depth-first, happen before any attachment, so each child is re-added with
     * its current mandatory flag.
     */
    private void _detachAndAttachAllChildren(Content content, UUID pegaseParentID, Map<String, PegaseChildWithChildren> children, ExportReport report) throws PegaseExportException
    {
        try
        {
            Map<String, PegaseChildWithChildren> childrenToCheck = Map.copyOf(children);
            
            _detachChildren(content, pegaseParentID, children, report);
            for (PegaseChildWithChildren childToAttach : childrenToCheck.values())
            {
                if (!children.containsValue(childToAttach))
                {
                    // for objects that are no longer in the map, their own children are still attached
                    ChildrenToAttachForObjectRequest childrenToAttach = childToAttach.childrenToAttachRequest();
                    _attachAllChildren(childrenToAttach.parentContent(), childrenToAttach.parentId(), childrenToAttach.children(), report);
                }
            }
            
            _attachAllChildren(content, pegaseParentID, children, report);
        }
        catch (Exception e)
        {
            // Any failure in detaching or attaching becomes a PegaseExportException, which
            // createProgram turns into an ERROR status.
            throw new PegaseExportException("Une erreur est survenue lors de l'attachement des enfants de la formation '" + content.getTitle() + "'");
        }
    }
    
    /**
     * Detaches depth-first: the descendants' links are handled before this parent's own links. A
     * child that is about to be re-attached is always detached so it can be added again with its
     * current obligatoire flag. Any other attached child is removed only when pegase.trust is set.
     * Without it, links Daltalia does not know about are kept.
     */
    private void _detachChildren(Content content, UUID pegaseParentObjectId, Map<String, PegaseChildWithChildren> children, ExportReport report) throws UnknownDataException, DaltaliaRepositoryException, PegaseExportException
    {
        try
        {
            // we must detach all children recursively first
            for (PegaseChildWithChildren childToAttach : children.values())
            {
                ChildrenToAttachForObjectRequest childrenToAttach = childToAttach.childrenToAttachRequest();
                _detachChildren(childrenToAttach.parentContent(), childrenToAttach.parentId(), childrenToAttach.children(), report);
            }
            
            // The root of the parent's maquette structure lists the children currently attached in
            // Pégase.
            MaquetteStructure structureMaquetteParent = _pegaseApiManager.getMaquettesApi().lireStructureMaquette(_structureCode, pegaseParentObjectId);
            ObjetMaquetteStructure parentRacine = structureMaquetteParent.getRacine();
            
            List<EnfantsStructure> childrenAlreadyAttached = parentRacine.getEnfants();
            if (childrenAlreadyAttached != null)
            {
                for (EnfantsStructure child : childrenAlreadyAttached)
                {
                    UUID childId = child.getObjetMaquette().getId();
                    String stringChildId = childId.toString();

                    // Keys are UUID strings, so the attached child's id is compared through
                    // toString.
                    if (children.keySet().contains(stringChildId))
                    {
                        // we must detach all existing children first
                        _pegaseApiManager.getObjetsMaquetteApi().retirerEnfant(_structureCode, pegaseParentObjectId, childId, null);
                    }
                    else if (_trustDaltalia)
                    {
                        // if we do not trust, we only want to delete the synchronized ones
                        try
                        {
                            // A failure on an untracked child marks this content with an ERROR and
                            // is logged, but the loop goes on with the other children.
                            _pegaseApiManager.getObjetsMaquetteApi().retirerEnfant(_structureCode, pegaseParentObjectId, childId, null);
                        }
                        catch (ApiException e)
                        {
                            report.updateExportReport(ExportReport.ExportStatus.ERROR, ExportReport.ProblemTypes.API_ERROR, content);
                            getLogger().warn("L'enfant de code Pégase '{}' de l'élément '{}' n'a pas pu être détaché dans Pégase", child.getId(), content.getTitle(), e);
                        }
                        
                    }
                }
            }
        }
        catch (ApiException e)
        {
            // A failed structure read or a failed detach of a tracked child only adds a WARN; the
            // rest of this parent's links are skipped, and the attach step still runs.
            report.updateExportReport(ExportReport.ExportStatus.WARN, ExportReport.ProblemTypes.API_ERROR, content);
            getLogger().warn("Les liens avec les enfants de l'élément '{}' n'ont pas pu être traités car les enfants depuis Pégase n'ont pas pu être récupérés.", content.getTitle(), e);
        }
        catch (Exception e)
        {
            throw new PegaseExportException("Erreur lors de l'attachement des enfants de l'élément " + content.getTitle() + ".", e);
        }
    }
    
    /**
     * Attaches bottom-up: each child's own descendants are linked before the child is linked to
     * this parent. A failed link adds a WARN with LINKS_MISSING and does not stop the others.
     */
    private void _attachAllChildren(Content content, UUID pegaseParentId, Map<String, PegaseChildWithChildren> children, ExportReport report) throws UnknownDataException, DaltaliaRepositoryException, PegaseExportException, IOException
    {
        if (!children.isEmpty())
        {
            // first we add all recursive children
            for (PegaseChildWithChildren childToAttach : children.values())
            {
                ChildrenToAttachForObjectRequest childrenToAttach = childToAttach.childrenToAttachRequest();
                _attachAllChildren(childrenToAttach.parentContent(), childrenToAttach.parentId(), childrenToAttach.children(), report);
            }
            
            // then direct children
            for (PegaseChildWithChildren child : children.values())
            {
                Enfant pegaseChildToAttach = child.pegaseChild();
                try
                {
                    // The child's mutualise state is adjusted before linking, using the reading
                    // shown in _changeMutualiseIfNecessary.
                    _changeMutualiseIfNecessary(UUID.fromString(pegaseChildToAttach.getId()), pegaseParentId);
                    
                    _pegaseApiManager.getObjetsMaquetteApi().ajouterEnfant(_structureCode, pegaseParentId, pegaseChildToAttach);
                }
                catch (ApiException ex)
                {
                    report.updateExportReport(ExportReport.ExportStatus.WARN, ExportReport.ProblemTypes.LINKS_MISSING, content);
                    getLogger().warn("Une erreur est survenue lors de l'attachement de l'enfant ({}) à l'élément ({}) dans Pégase", pegaseChildToAttach.getId(), content.getTitle(), ex);
                }
            }
        }
    }
    
    /**
     * The child and its subtree are made mutualised only when the child is not mutualised and has
     * exactly one context whose chemin holds more than one UUID, the last of which is not this
     * parent. For example, chemin [formation, year1] with parent semester2 triggers it, while
     * parent year1, or a one-element chemin, leaves the child unchanged.
     */
    private ObjetMaquetteAndEtagIfExists _changeMutualiseIfNecessary(UUID childId, UUID parentID) throws IOException, ApiException
    {
        ObjetsMaquetteApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi();
        
        ObjetMaquetteDetail childObjetMaquetteDetail = objetsMaquetteApi.lireObjetMaquette(_structureCode, childId);
        String etag = _getEtag(objetsMaquetteApi);
        ObjetMaquetteAndEtagIfExists objetMaquetteAndEtagIfExists = new ObjetMaquetteAndEtagIfExists(childObjetMaquetteDetail, etag);
        
        List<Contexte> contextes = childObjetMaquetteDetail.getContextes();
        if (!childObjetMaquetteDetail.getMutualise() && contextes.size() == 1)
        {
            List<UUID> chemins = contextes.get(0).getChemin();
            int numberOfChemins = chemins.size();
            if (numberOfChemins > 1 && !parentID.equals(chemins.get(numberOfChemins - 1)))
            {
                return _makeHierarchyMutualised(objetMaquetteAndEtagIfExists);
            }
        }
        
        return objetMaquetteAndEtagIfExists;
    }
    
    /**
     * Descendants are made mutualised before this object: each child is read again for a fresh
     * ETag and handled recursively. A leaf goes straight to rendreMutualise with the ETag it was
     * given.
     */
    private ObjetMaquetteAndEtagIfExists _makeHierarchyMutualised(ObjetMaquetteAndEtagIfExists objetMaquetteAndEtagIfExists) throws ApiException, IOException
    {
        ObjetMaquetteDetail objetMaquetteDetail = objetMaquetteAndEtagIfExists.objetMaquetteDetail();
        ObjetsMaquetteApi objetsMaquetteApi = null;
        
        if (objetMaquetteDetail.getEnfants().size() != 0)
        {

            MaquetteStructure structureMaquetteParent = _pegaseApiManager.getMaquettesApi().lireStructureMaquette(_structureCode, objetMaquetteDetail.getId());
            objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi();
            ObjetMaquetteStructure racine = structureMaquetteParent.getRacine();
            
            List<EnfantsStructure> children = racine.getEnfants();
            for (EnfantsStructure child : children)
            {
                ObjetMaquetteDetail childObjetMaquette = objetsMaquetteApi.lireObjetMaquette(_structureCode, child.getObjetMaquette().getId());
                _makeHierarchyMutualised(new ObjetMaquetteAndEtagIfExists(childObjetMaquette, _getEtag(objetsMaquetteApi)));
            }
        }
        else
        {
            objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi();
        }
        
        // The returned record holds the updated detail and the ETag read right after this call.
        objetMaquetteDetail = objetsMaquetteApi.rendreMutualise(_structureCode, objetMaquetteDetail.getId(), objetMaquetteAndEtagIfExists.etag());
        return new ObjetMaquetteAndEtagIfExists(objetMaquetteDetail, _getEtag(objetsMaquetteApi));
    }
    
    /**
     * Labels are cut to 50 and 150 characters, and type and ECTS are sent again, so edits made
     * locally overwrite the Pégase values.
     */
    private ObjetMaquetteDetail _updateObjetFormation(ObjetMaquetteAndEtagIfExists objetMaquetteAndEtagIfExists, Content content, String type, boolean parentMutualise, ExportReport report) throws PegaseExportException, IOException
    {
        DescripteursObjetFormationRequest descripteursObjetFormationRequest = new DescripteursObjetFormationRequest();
        String label = content.getTitle();
        descripteursObjetFormationRequest.setLibelle(StringUtils.truncate(label, 50));
        descripteursObjetFormationRequest.setLibelleLong(StringUtils.truncate(label, 150));
        descripteursObjetFormationRequest.setType(type);
        descripteursObjetFormationRequest.setEcts(_getEctsFromContent(content));
        
        return _updateObjetMaquette(objetMaquetteAndEtagIfExists, content, parentMutualise, descripteursObjetFormationRequest, report);
    }

    /**
     * Under a mutualised parent the subtree is mutualised first, and the ETag from that step
     * replaces the lookup's one. A failed Pégase call marks ELEMENT_NOT_EXPORTED, while I/O errors
     * propagate to the caller's catch.
     */
    private ObjetMaquetteDetail _updateObjetMaquette(ObjetMaquetteAndEtagIfExists objetMaquetteAndEtagIfExists, Content content, boolean parentMutualise, DescripteursObjetMaquetteRequest descObjetMaquette, ExportReport report) throws PegaseExportException, IOException
    {
        try
        {
            ObjetMaquetteAndEtagIfExists objetMaquetteAndEtagIfExistsMutualised = objetMaquetteAndEtagIfExists;
            if (parentMutualise)
            {
                objetMaquetteAndEtagIfExistsMutualised = _makeHierarchyMutualised(objetMaquetteAndEtagIfExists);
            }
            
            ObjetMaquetteDetail objetMaquetteDetailFound = objetMaquetteAndEtagIfExistsMutualised.objetMaquetteDetail();
            ObjetsMaquetteApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi();
            
            ObjetMaquetteDetail objetMaquetteDetail = objetsMaquetteApi.modifierDescripteursObjetMaquette(_structureCode, objetMaquetteDetailFound.getId(), objetMaquetteAndEtagIfExistsMutualised.etag(), descObjetMaquette);
            return objetMaquetteDetail;
        }
        catch (ApiException e)
        {
            report.updateExportReport(ExportReport.ExportStatus.ERROR, ExportReport.ProblemTypes.ELEMENT_NOT_EXPORTED);
            throw new PegaseExportException("L'élément " + content.getTitle() + " n'a pas pu être exportée car sa modification dans Pégase a posé un problème", e);
        }
    }

    /**
     * Only type and ECTS are set here; code, labels and mutualise flag are added by
     * _createObjetMaquette.
     */
    private ObjetMaquetteDetail _createObjetFormation(Content content, String type, boolean parentMutualise, ExportReport report) throws PegaseExportException
    {
        DescripteursObjetFormationRequest descripteursObjetFormationRequest = new DescripteursObjetFormationRequest();
        descripteursObjetFormationRequest.setType(type);
        descripteursObjetFormationRequest.setEcts(_getEctsFromContent(content));
        CreerObjetFormationRequest creerObjetFormationRequest = new CreerObjetFormationRequest();
        return _createObjetMaquette(content, TypeObjetMaquette.OBJET_FORMATION, parentMutualise, descripteursObjetFormationRequest, creerObjetFormationRequest, report);
    }
    
    /**
     * I/O failures are reported as API_ERROR and Pégase rejections as ELEMENT_NOT_EXPORTED; both
     * are rethrown wrapped. The creation ETag is not kept, since later updates look the object up
     * again.
     */
    private ObjetMaquetteDetail _createObjetMaquette(Content content, TypeObjetMaquette typeObjetMaquette, boolean parentMutualise, DescripteursObjetMaquetteRequest descripteursObjetMaquetteRequest, CreerObjetMaquetteRequest creerObjetMaquetteRequest, ExportReport report) throws PegaseExportException
    {
        try
        {
            ObjetsMaquetteApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi();
            _initCreerObjetMaquetteRequest(creerObjetMaquetteRequest, typeObjetMaquette, parentMutualise, content);
            
            String label = content.getTitle();
            descripteursObjetMaquetteRequest.setLibelle(StringUtils.truncate(label, 50));
            descripteursObjetMaquetteRequest.setLibelleLong(StringUtils.truncate(label, 150));
            
            creerObjetMaquetteRequest.setDescripteursObjetMaquette(descripteursObjetMaquetteRequest);
            ObjetMaquetteDetail objetMaquetteDetail = objetsMaquetteApi.creerObjetMaquette(_structureCode, creerObjetMaquetteRequest);
            
            return objetMaquetteDetail;
        }
        catch (IOException e)
        {
            report.updateExportReport(ExportReport.ExportStatus.ERROR, ExportReport.ProblemTypes.API_ERROR);
            throw new PegaseExportException("Une erreur est survenue lors de la création de l'objet Pégase", e);
        }
        catch (ApiException e)
        {
            report.updateExportReport(ExportReport.ExportStatus.ERROR, ExportReport.ProblemTypes.ELEMENT_NOT_EXPORTED);
            throw new PegaseExportException("L'élément " + content.getTitle() + " n'a pas pu être exporté dû à un problème rencontré avec Pégase", e);
        }
    }

    private PlageDeChoix _buildPlageDeChoix(CourseList courseList)
    {
        PlageDeChoix plageDeChoix = new PlageDeChoix();
        
        // A missing minimum becomes 0, and a missing maximum takes the minimum, so min 2 with no
        // max gives the range 2 to 2. Both values are narrowed to int.
        Long min = (Long) courseList.getValueOrDefault("min", 0L);
        plageDeChoix.setMin(min.intValue());
        
        Long max = (Long) courseList.getValueOrDefault("max", min);
        plageDeChoix.setMax(max.intValue());
        
        return plageDeChoix;
    }
    
    /**
     * Object containing a {@link ObjetMaquetteDetail} object and an etag string
     * @param objetMaquetteDetail The found object if exist
     * @param etag The etag returned by Pégase
     */
    protected static record ObjetMaquetteAndEtagIfExists(ObjetMaquetteDetail objetMaquetteDetail, String etag) { }
    
    /**
     * Record containing data to attach a children to a parent
     * @param parentContent the content of the parent
     * @param parentId the id of the parent from Pégase
     * @param children the list of child of the parent
     */
    protected static record ChildrenToAttachForObjectRequest(Content parentContent, UUID parentId, Map<String, PegaseChildWithChildren> children) { }
    
    /**
     * Record containing a child from Pégase and the data for the attachement afterwards
     * @param pegaseChild the child (from Pégase)
     * @param childrenToAttachRequest the data of the child's children to attach them after the attachement of their parent
     */
    protected static record PegaseChildWithChildren(Enfant pegaseChild, ChildrenToAttachForObjectRequest childrenToAttachRequest)
    {
    
    }
}
