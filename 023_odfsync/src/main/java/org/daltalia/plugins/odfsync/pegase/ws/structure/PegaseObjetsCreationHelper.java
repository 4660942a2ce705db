package org.daltalia.plugins.odfsync.pegase.ws.structure;

import fr.pcscol.pegase.odf.ApiException;
import fr.pcscol.pegase.odf.api.ObjetsMaquetteApi;
import fr.pcscol.pegase.odf.model.CreerGroupementRequest;
import fr.pcscol.pegase.odf.model.CreerObjetFormationRequest;
import fr.pcscol.pegase.odf.model.CreerObjetMaquetteRequest;
import fr.pcscol.pegase.odf.model.DescripteursAglae;
import fr.pcscol.pegase.odf.model.DescripteursEnqueteRequest;
import fr.pcscol.pegase.odf.model.DescripteursGroupementRequest;
import fr.pcscol.pegase.odf.model.DescripteursObjetFormationRequest;
import fr.pcscol.pegase.odf.model.DescripteursObjetFormationSyllabus;
import fr.pcscol.pegase.odf.model.DescripteursObjetMaquetteRequest;
import fr.pcscol.pegase.odf.model.DescripteursSiseRequest;
import fr.pcscol.pegase.odf.model.DescripteursSyllabus;
import fr.pcscol.pegase.odf.model.EnfantRequest;
import fr.pcscol.pegase.odf.model.FormatEnseignement;
import fr.pcscol.pegase.odf.model.FormatsEnseignementRequest;
import fr.pcscol.pegase.odf.model.ModaliteEnseignementNomenclature;
import fr.pcscol.pegase.odf.model.ObjetMaquetteDetail;
import fr.pcscol.pegase.odf.model.PlageDeChoix;
import fr.pcscol.pegase.odf.model.TypeHeureNomenclature;
import fr.pcscol.pegase.odf.model.TypeObjetMaquette;
import fr.pcscol.pegase.odf.ref.model.DiplomeSise;
import fr.pcscol.pegase.odf.ref.model.ModaliteEnseignement;
import fr.pcscol.pegase.odf.ref.model.TypeHeure;
import fr.pcscol.pegase.odf.ref.model.TypeObjetFormation;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.data.RichText;
import org.daltalia.cms.data.RichTextHelper;
import org.daltalia.cms.data.holder.group.impl.DefaultModifiableIndexableRepeater;
import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.ModifiableContent;
import org.daltalia.odf.ODFHelper;
import org.daltalia.odf.ProgramItem;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.coursepart.CoursePart;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.program.AbstractProgram;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.odf.program.TraversableProgramPart;
import org.daltalia.plugins.odfsync.export.ExportHelper;
import org.daltalia.plugins.odfsync.export.ExportReport;
import org.daltalia.plugins.odfsync.pegase.PegaseHelper;
import org.daltalia.plugins.odfsync.pegase.ws.PegaseApiManager;
import org.daltalia.plugins.odfsync.pegase.ws.PegaseExportException;
import org.daltalia.plugins.odfsync.pegase.ws.PegaseExportHelper;
import org.daltalia.plugins.odfsync.pegase.ws.PegaseMutualiseHelper;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper for export in Pegase.
 */
public class PegaseObjetsCreationHelper extends AbstractLogEnabled implements Component, Serviceable
{
    /** The role */
    public static final String ROLE = PegaseObjetsCreationHelper.class.getName();
    
    /** The Pegase's parcours type id */
    protected static final String PARCOURS_TYPE_ID = "PARCOURS-TYPE";
    
    private DaltaliaObjectResolver _resolver;
    private PegaseApiManager _pegaseApiManager;
    private ODFHelper _odfHelper;
    private RichTextHelper _richTextHelper;
    private PegaseExportHelper _pegaseExportHelper;
    private ExportHelper _exportHelper;
    private PegaseMutualiseHelper _pegaseMutualiseHelper;
    private PegaseHelper _pegaseHelper;
    
    @Override
    public void service(ServiceManager manager) throws ServiceException 
    { 
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _pegaseApiManager = (PegaseApiManager) manager.lookup(PegaseApiManager.ROLE);
        _odfHelper = (ODFHelper) manager.lookup(ODFHelper.ROLE);
        _richTextHelper = (RichTextHelper) manager.lookup(RichTextHelper.ROLE);
        _pegaseExportHelper = (PegaseExportHelper) manager.lookup(PegaseExportHelper.ROLE);
        _exportHelper = (ExportHelper) manager.lookup(ExportHelper.ROLE);
        _pegaseMutualiseHelper = (PegaseMutualiseHelper) manager.lookup(PegaseMutualiseHelper.ROLE);
        _pegaseHelper = (PegaseHelper) manager.lookup(PegaseHelper.ROLE);
    }
    
    /**
     * Init the attribute of the given creerObjetMaquetteRequest 
     * @param creerObjetMaquetteRequest the request to initialize
     * @param typeObjetMaquette the targeted typeObjetMaquette
     * @param mutualise boolean indicating if the object must be mutualised
     * @param content the Daltalia content associated with the object to init the request
     * @throws PegaseExportException when the spaceId cannot be retrieved
     */
    public void initCreerObjetMaquetteRequest(CreerObjetMaquetteRequest creerObjetMaquetteRequest, TypeObjetMaquette typeObjetMaquette, Boolean mutualise, Content content) throws PegaseExportException
    {
        // A content without "pegaseCode" sends a null code.
        creerObjetMaquetteRequest.setCode((String) content.getValue("pegaseCode"));
        creerObjetMaquetteRequest.setTypeObjetMaquette(typeObjetMaquette);
        creerObjetMaquetteRequest.setEspaceId(_pegaseExportHelper.getEspaceId());
        creerObjetMaquetteRequest.setMutualise(mutualise);
    }

    /**
     * Create a child object
     * @param pegaseId the corresponding identifier, generated by Pegase
     * @param mandatory boolean indicating if it's an mandatory child or not
     * @return the PegaseChild instance
     */
    protected EnfantRequest createPegaseChild(UUID pegaseId, boolean mandatory)
    {
        EnfantRequest pegaseChild = new EnfantRequest();
        // The id string set here is also the key used in the children maps.
        pegaseChild.setId(pegaseId.toString());
        pegaseChild.setObligatoire(mandatory);
        return pegaseChild;
    }

    /**
     * Update descripteursSyllabus for Groupement and object fomation
     * @param content the Daltalia content associated with the object to init the DescripteursSyllabus
     * @param pegaseProgramId Pegase ID of the program
     * @param type the desired type of the objectMaquette
     * @param descripteursSyllabus the filled DescripteursSyllabus specifiic to the type of objectMaquette
     *  
     * @throws IOException when there is a problem with the IO
     * @throws ApiException when there is a problem with the Api
     * @throws PegaseExportException when the RichText could not be parsed
     * 
     * @return the updated objetMaquetteDetail and it's etag
     */
    public PegaseExportHelper.ObjetMaquetteAndEtagIfExists updateDescripteursSyllabus(Content content, UUID pegaseProgramId, TypeObjetMaquette type, DescripteursSyllabus descripteursSyllabus, Map<String, Object> inheritableValues) throws IOException, ApiException, PegaseExportException
    {
        // The description is preferred. The presentation is used only when there is no
        // description.
        String description = null;
        if (content.hasValue("description"))
        {
            description =  _richTextHelper.richTextToString((RichText) content.getValue("description"));
        }
        else if (content.hasValue("presentation"))
        {
            description =  _richTextHelper.richTextToString((RichText) content.getValue("presentation"));
        }
        if (description != null)
        {
            // Syllabus texts are cut to 2000 characters before sending.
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
        
        // The existing object is fetched only for its current etag, which the modify call sends.
        // Problems noted during this lookup go to a report built here, not to the caller's report.
        PegaseExportHelper.ObjetMaquetteAndEtagIfExists objetMaquetteExistingAndEtag = _pegaseExportHelper.getPegaseObjetMaquetteDetailIfAlreadyExists(content, type, new ExportReport(content));
        
        ObjetsMaquetteApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi();
        ObjetMaquetteDetail objetMaquetteDetailUpdated = objetsMaquetteApi.modifierDescripteursSyllabusObjetMaquette(_pegaseHelper.getStructureCode(), pegaseProgramId, objetMaquetteExistingAndEtag.etag(), descripteursSyllabus);
        
        // The returned etag is the one the API client holds right after the modify call, so later
        // updates of the same object can chain on it.
        return new PegaseExportHelper.ObjetMaquetteAndEtagIfExists(objetMaquetteDetailUpdated, _pegaseExportHelper.getEtag(objetsMaquetteApi));
    }
    
    /**
     * Create the hierarchy of object -> group/object formation -> children
     * @param programItem the ProgramItem
     * @param children the map that will contains (id, childWithChildrenToAttach)
     * @param inheritableValues the map of inheritable values
     * @param report the ExportReport for this content
     */
    public void createChildrenRecursively(ProgramItem programItem, Map<String, PegaseProgramStructure.PegaseChildWithChildren> children, Map<String, Object> inheritableValues, ExportReport report)
    {
        // The flag drives the finally block: the item is recorded as exported only when no
        // exception escaped, and the return in the catch still runs the finally with the flag
        // false. A MANDATORY course list is also recorded as exported, although no Pegase object
        // is created for it.
        boolean success = true;
        // creation doesn't return value if there was a problem, we log it before
        try
        {
            PegaseProgramStructure.PegaseChildWithChildren child = null;

            if (programItem instanceof Container container)
            {
                child = createOFFromContainer(container, inheritableValues, report); 
            }
            else if (programItem instanceof SubProgram subProgram)
            {
                child = createOFFromSubProgram(subProgram, inheritableValues, report);
            }
            else if (programItem instanceof Course course)
            {
                child = createOFFromCourse(course, inheritableValues, report);
            }
            else if (programItem instanceof CourseList courseList)
            {
                // Test if we need to create an actual group in Pegase, or flatten its children instead
                CourseList.ChoiceType type = courseList.getType();
                // MANDATORY lists get no group of their own. Their children are put straight into
                // the parent's map, so they become direct children of the enclosing object.
                if (CourseList.ChoiceType.MANDATORY.equals(type))
                {
                    // Flatten
                    children.putAll(createAllChildren(_odfHelper.getChildProgramItems(courseList), inheritableValues, report));
                }
                else // Create the courseList
                {
                    child = createGroupFromCourseList(courseList, inheritableValues, report);
                }
            }
            
            if (child != null)
            {
                // The map is keyed by the Pegase id string. A second child that resolves to the
                // same Pegase object replaces the earlier entry rather than adding a duplicate.
                children.put(child.pegaseChild().getId(), child);
            }
        }
        catch (Exception ex)
        {
            // A failure skips this item and its whole subtree but is not rethrown, so the siblings
            // in the caller's loop are still exported. The log line and the report status are the
            // only trace.
            success = false;
            getLogger().error("Erreur lors de l'export de l'élément '{}'", ((Content) programItem).getTitle(), ex);
            return;
        }
        finally 
        {
            if (success)
            {
                report.addElementExported((Content) programItem);
            }
        }
    }
    
    /**
     * Create a OF for a container
     * @param container the container that corresponds to the OF to create
     * @param inheritableValues the map of inheritable values
     * @param report the ExportReport for this content
     * @return the objetMaquette detail of the OF or it's etag
     * @throws IOException when there is a problem with the IO
     * @throws ApiException when there is a problem with the Api
     * @throws PegaseExportException 
     */
    protected PegaseProgramStructure.PegaseChildWithChildren createOFFromContainer(Container container, Map<String, Object> inheritableValues, ExportReport report) throws IOException, ApiException, PegaseExportException
    {   
        DescripteursObjetFormationRequest descripteursObjetFormationRequest = new DescripteursObjetFormationRequest();
    
        Optional<Boolean> distanceLearning = _pegaseExportHelper.getDistanceLearning(container, "distanceLearning");
        if (distanceLearning.isPresent())
        {
            descripteursObjetFormationRequest.setTeleEnseignement(distanceLearning.get());
        }
        
        // Containers take their Pegase type from the mapping of their "nature" field.
        String type = _pegaseExportHelper.getPegaseCodeForField(container, "nature", TypeObjetFormation.class.getSimpleName());
        
        // Order matters because each modify call sends the etag returned by the previous step. The
        // steps run as create/update, then syllabus, then enquete, each using the etag produced
        // just before it.
        PegaseExportHelper.ObjetMaquetteAndEtagIfExists objetMaquetteDetailAndEtag = initObjetFormation(container, type, descripteursObjetFormationRequest, inheritableValues, report);

        ObjetMaquetteDetail objetMaquetteDetail = objetMaquetteDetailAndEtag.objetMaquetteDetail();
        // Only the id of the result is used afterwards, so the etag of this last update is not
        // carried further.
        objetMaquetteDetail = updateDescripteursEnquete(container, objetMaquetteDetail.getId(), inheritableValues, objetMaquetteDetailAndEtag.etag());

        return createPegaseWithChildrenObject(objetMaquetteDetail, container, inheritableValues, report);
    }

    
    /**
     * Create a OF for a subProgram
     * @param subProgram the subProgram that corresponds to the OF to create
     * @param inheritableValues the map of inheritable values
     * @param report the ExportReport for this content
     * @return the objetMaquette detail of the OF or it's etag
     * @throws IOException when there is a problem with the IO
     * @throws ApiException when there is a problem with the Api
     * @throws PegaseExportException
     */
    protected PegaseProgramStructure.PegaseChildWithChildren createOFFromSubProgram(SubProgram subProgram, Map<String, Object> inheritableValues, ExportReport report) throws IOException, ApiException, PegaseExportException 
    {
        DescripteursObjetFormationRequest descripteursObjetFormationRequest = new DescripteursObjetFormationRequest();
        
        Optional<Boolean> distanceLearning = _pegaseExportHelper.getDistanceLearning(subProgram, "distanceLearning");
        if (distanceLearning.isPresent())
        {
            descripteursObjetFormationRequest.setTeleEnseignement(distanceLearning.get());
        }

        // Subprograms are always sent with the fixed parcours type, never a type read from the
        // content.
        PegaseExportHelper.ObjetMaquetteAndEtagIfExists objetMaquetteDetailAndEtag = initObjetFormation(subProgram, PARCOURS_TYPE_ID, descripteursObjetFormationRequest, inheritableValues, report);

        ObjetMaquetteDetail objetMaquetteDetail = objetMaquetteDetailAndEtag.objetMaquetteDetail();
        objetMaquetteDetail = updateDescripteursEnquete(subProgram, objetMaquetteDetail.getId(), inheritableValues, objetMaquetteDetailAndEtag.etag());
        
        return createPegaseWithChildrenObject(objetMaquetteDetail, subProgram, inheritableValues, report);
    }
    
    /**
     * Create a OF for a course
     * @param course the course that corresponds to the OF to create
     * @param inheritableValues the map of inheritable values
     * @param report the ExportReport for this content
     * @return the objetMaquette detail of the OF or it's etag
     * @throws IOException when there is a problem with the IO
     * @throws ApiException when there is a problem with the Api
     * @throws PegaseExportException 
     */
    protected PegaseProgramStructure.PegaseChildWithChildren createOFFromCourse(Course course, Map<String, Object> inheritableValues, ExportReport report) throws IOException, ApiException, PegaseExportException
    {
        DescripteursObjetFormationRequest descripteursObjetFormation = new DescripteursObjetFormationRequest();
        
        // The internship flag is set only when the course type id resolves to an existing content.
        // Otherwise the field is left unset.
        String natureId = course.getCourseType();
        if (StringUtils.isNotBlank(natureId) && _resolver.hasDaltaliaObjectForId(natureId))
        {
            Content nature = (Content) _resolver.resolveById(natureId);
            Boolean isInternship = (Boolean) nature.getValueOrDefault("isInternship");
            descripteursObjetFormation.setStage(isInternship);
        }
        
        Optional<Boolean> distanceLearning = _pegaseExportHelper.getDistanceLearning(course, "formofteachingMethod");
        if (distanceLearning.isPresent())
        {
            // The boolean is recorded in the values passed down to this course's child items, not
            // only set on this object.
            inheritableValues.put("distanceLearningBooleanValue", distanceLearning.get());
            descripteursObjetFormation.setTeleEnseignement(distanceLearning.get());
        }
        
        String formOfTeachingId = course.getFormOfTeachingMethod();
        if (StringUtils.isNotBlank(formOfTeachingId))
        {
            // Only a non-blank Pegase code is recorded, so a course without a mapped modality
            // leaves any inherited code in place for its course parts.
            String distanceLearningPegaseCode = _pegaseExportHelper.getPegaseCodeForField(course, "formofteachingMethod", ModaliteEnseignement.class.getSimpleName());
            if (StringUtils.isNotBlank(distanceLearningPegaseCode))
            {
                inheritableValues.put("distanceLearningPegaseCode", distanceLearningPegaseCode);
            }
        }

        // Only the first course type value is mapped to a Pegase type.
        String courseType = _pegaseExportHelper.getPegaseCodeForFirstValue(course, "courseType", TypeObjetFormation.class.getSimpleName());
        PegaseExportHelper.ObjetMaquetteAndEtagIfExists objetMaquetteDetailAndEtag = initObjetFormation(course, courseType, descripteursObjetFormation, inheritableValues, report);
        // Formats are updated after the syllabus step because the update needs the etag that step
        // returned.
        objetMaquetteDetailAndEtag = updateFormatsEnseignement(course, objetMaquetteDetailAndEtag, inheritableValues);
        
        return createPegaseWithChildrenObject(objetMaquetteDetailAndEtag.objetMaquetteDetail(), course, inheritableValues, report);
    }
    
    /**
     * Update the FormatsEnseignement for an object maquette
     * @param course the course that corresponds to the object maquette to update
     * @param objetMaquetteDetailAndEtag the object maquette and it's etag
     * @param inheritableValues the map of inheritable values
     * @return the objetMaquette detail of the OF or it's etag
     * @throws IOException when there is a problem with the IO
     * @throws ApiException when there is a problem with the Api
     */
    protected PegaseExportHelper.ObjetMaquetteAndEtagIfExists updateFormatsEnseignement(Course course, PegaseExportHelper.ObjetMaquetteAndEtagIfExists objetMaquetteDetailAndEtag, Map<String, Object> inheritableValues) throws IOException, ApiException
    {   
        List<CoursePart> courseParts = course.getCourseParts();
        // With no course parts, no call is made and the given detail and etag are returned
        // unchanged.
        if (courseParts.isEmpty())
        {
            return objetMaquetteDetailAndEtag;
        }

        FormatsEnseignementRequest formatsEnseignementRequest = new FormatsEnseignementRequest();
        formatsEnseignementRequest.setStructuresPorteuse(getStructurePorteuses(course));

        List<FormatEnseignement> formatsEnseignements = new ArrayList<>();
        for (CoursePart coursePart : courseParts)
        {
            FormatEnseignement formatEnseignement = new FormatEnseignement();

            formatEnseignement.setTypeHeure(getTypeHeureNomenclature(coursePart));
            
            // Pegase receives minutes: 1.5 hours is sent as 90.0.
            formatEnseignement.setVolumeHoraire(BigDecimal.valueOf(coursePart.getNumberOfHours() * 60.));

            ModaliteEnseignementNomenclature modalite = getModaliteEnseignementNomenclature(coursePart, inheritableValues);
            if (modalite != null)
            {
                formatEnseignement.setModalite(modalite);
            }
            
            // One group is assumed when the course part does not set "groupsToOpen".
            int groupNumber = 1;
            if (coursePart.hasValue("groupsToOpen"))
            {
                groupNumber = ((Long) coursePart.getValue("groupsToOpen")).intValue();
            }
            formatEnseignement.setNombreTheoriqueDeGroupes(groupNumber);
            
            // The split threshold is only sent when the norm defines a maximum size for this
            // course part's nature.
            Long groupSizeThreshold = getGroupThreshold(coursePart);
            if (groupSizeThreshold != null)
            {
                formatEnseignement.setSeuilDedoublement(groupSizeThreshold.intValue());
            }
            
            formatsEnseignements.add(formatEnseignement);
        }
        
        formatsEnseignementRequest.setFormatsEnseignement(formatsEnseignements);

        ObjetsMaquetteApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi();
        ObjetMaquetteDetail objetMaquetteDetailUpdated = objetsMaquetteApi.modifierFormatsEnseignementObjetMaquette(
                _pegaseHelper.getStructureCode(), objetMaquetteDetailAndEtag.objetMaquetteDetail().getId(), objetMaquetteDetailAndEtag.etag(), formatsEnseignementRequest);
        return new PegaseExportHelper.ObjetMaquetteAndEtagIfExists(objetMaquetteDetailUpdated, _pegaseExportHelper.getEtag(objetsMaquetteApi));
    }
    
    /**
     * Get the list of structure porteuses (as Pegase ids) for this course
     * @param course the course
     * @return a list of ids
     */
    protected List<String> getStructurePorteuses(Course course)
    {
        // Org units that no longer exist or are not OrgUnit contents are dropped. A failed UAI
        // lookup is logged and dropped too, so the list can be shorter than the references, or
        // empty.
        ContentValue[] parentsOrgUnits = (ContentValue[]) course.getValue("parentOrgunits");

        return Arrays.stream(parentsOrgUnits)
            .map(ContentValue::getContentIfExists)
            .flatMap(Optional::stream)
            .filter(OrgUnit.class::isInstance)
            .map(OrgUnit.class::cast)
            .map(orgUnit -> orgUnit.getUAICode())
            .map(uaiCode -> {
                try
                {
                    return _pegaseExportHelper.getStructureIdByUAICode(uaiCode);
                }
                catch (ApiException | IOException e)
                {
                    getLogger().warn("Une erreur est survenue lors de la récupération de la structure Pégase à partir du code UAI '{}'", uaiCode, e);
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .toList();
    }
    
    /**
     * Get the group size threshold according to the course part
     * @param coursePart the course part
     * @return the threshold value, or null
     */
    protected Long getGroupThreshold(CoursePart coursePart)
    {
        if (coursePart.hasValue("norme"))
        {
            ContentValue normeValue = (ContentValue) coursePart.getValue("norme");
            // A norm reference whose content no longer exists gives no threshold.
            ModifiableContent norme = (ModifiableContent) normeValue.getContentIfExists().orElse(null);
            
            if (norme != null && norme.hasValue("groupEffectives"))
            {
                // Check configured effectives
                String coursePartNature = coursePart.getNature();
                @SuppressWarnings("unchecked")
                Optional<Long> effectifMax = ((DefaultModifiableIndexableRepeater) norme.getValue("groupEffectives")).getEntries().stream()
                    .filter(entry -> coursePartNature.equals(((ContentValue) entry.getValue("natureEnseignement")).getContentId()))
                    .map(entry -> (Long) entry.getValue("effectifMax"))
                    .findFirst();
                if (effectifMax.isPresent())
                {
                    return effectifMax.get();
                }
            }
        }
        return null;
    }
    
    /**
     * Get the TypeHeureNomenclature object for a course part
     * @param coursePart the course part
     * @return the TypeHeureNomenclature object
     */
    protected TypeHeureNomenclature getTypeHeureNomenclature(CoursePart coursePart)
    {
        TypeHeureNomenclature typeHeureNomenclature = new TypeHeureNomenclature();
        typeHeureNomenclature.setType("TypeHeure");
        typeHeureNomenclature.setCode(_pegaseExportHelper.getPegaseCodeForField(coursePart, "nature", TypeHeure.class.getSimpleName()));
        // The consumption date is the day of the export, so each export sends a new date.
        typeHeureNomenclature.setDateConsommation(LocalDate.now());
        return typeHeureNomenclature;
    }
    
    /**
     * Get the ModaliteEnseignementNomenclature object for a course part
     * @param coursePart the course part
     * @param inheritableValues inheritableValues
     * @return the ModaliteEnseignementNomenclature object, or null
     */
    protected ModaliteEnseignementNomenclature getModaliteEnseignementNomenclature(CoursePart coursePart, Map<String, Object> inheritableValues)
    {
        // The course part's own teaching modality wins. Otherwise the modality recorded by the
        // enclosing course is used, and with neither no modality is sent.
        String distanceLearningPegaseCode = _pegaseExportHelper.getPegaseCodeForField(coursePart, "formofteachingMethod", ModaliteEnseignement.class.getSimpleName());
        if (StringUtils.isBlank(distanceLearningPegaseCode))
        {
            distanceLearningPegaseCode = (String) inheritableValues.get("distanceLearningPegaseCode");
        }
        
        if (StringUtils.isNotBlank(distanceLearningPegaseCode))
        {
            ModaliteEnseignementNomenclature typeHeureNomenclature = new ModaliteEnseignementNomenclature();
            typeHeureNomenclature.setType("ModaliteEnseignement");
            typeHeureNomenclature.setCode(distanceLearningPegaseCode);
            typeHeureNomenclature.setDateConsommation(LocalDate.now());
            return typeHeureNomenclature;
        }
        return null;
    }
    
    /**
     * Init an object formation
     * @param content the Daltalia content
     * @param type the desired type for the object formation
     * @param descripteursObjetFormationRequest the base descripteursObjetFormationRequest that will be filled and updated 
     * @param inheritableValues the map of inheritable values
     * @param report the ExportReport for this content
     * @return the objetMaquetteDetail of the OF or it's etag
     * @throws IOException when there is a problem with the IO
     * @throws ApiException when there is a problem with the Api
     * @throws PegaseExportException
     */
    protected PegaseExportHelper.ObjetMaquetteAndEtagIfExists initObjetFormation(Content content, String type, DescripteursObjetFormationRequest descripteursObjetFormationRequest, Map<String, Object> inheritableValues, ExportReport report) throws IOException, ApiException, PegaseExportException
    {
        ObjetMaquetteDetail objetMaquetteDetailCreated = _createOrUpdateObjetFormation(content, type, descripteursObjetFormationRequest, inheritableValues, report);

        // The syllabus is written with the id of the object just created or updated. Its result
        // carries the etag that the next update step needs.
        return updateDescripteursSyllabus(content, objetMaquetteDetailCreated.getId(), TypeObjetMaquette.OBJET_FORMATION, new DescripteursObjetFormationSyllabus(), inheritableValues);
    }
    
    /**
     * Create a pegase child with children objects
     * @param objetMaquetteDetail the objetMaquetteDetail of the referred course/program
     * @param content the Daltalia content to create
     * @param inheritableValues the map of inheritable values
     * @param report the ExportReport for this content
     * @return a PegaseChildWithChildrenToAttach
     * @throws IOException when there is a problem with the IO
     * @throws ApiException when there is a problem with the Api
     * @throws PegaseExportException
     */
    protected PegaseProgramStructure.PegaseChildWithChildren createPegaseWithChildrenObject(ObjetMaquetteDetail objetMaquetteDetail, Content content, Map<String, Object> inheritableValues, ExportReport report) throws IOException, ApiException, PegaseExportException
    {
        PegaseProgramStructure.ChildrenToAttachForObjectRequest childrenToAttach = createChildrenIfAny(content, objetMaquetteDetail, inheritableValues, report);
        // Objects formation are always attached as mandatory children. Only groups vary.
        return new PegaseProgramStructure.PegaseChildWithChildren(createPegaseChild(objetMaquetteDetail.getId(), true), childrenToAttach);
    }
    
    /**
     * Create or update an object maquette of type OF
     * @param content the Daltalia content
     * @param type the desired type of the objet maquette
     * @param descripteursObjetFormationRequest the descripteursObjetFormation to initialize and fullfill specifically
     * @param inheritableValues the map of inheritable values
     * @param report the ExportReport for this content
     * @return the objetMaquetteDetail of the OF or it's etag
     * @throws PegaseExportException
     */
    protected ObjetMaquetteDetail _createOrUpdateObjetFormation(Content content, String type, DescripteursObjetFormationRequest descripteursObjetFormationRequest, Map<String, Object> inheritableValues, ExportReport report) throws PegaseExportException 
    {
        try
        {
            // An object already known in Pegase is updated in place; otherwise a new one is
            // created.
            PegaseExportHelper.ObjetMaquetteAndEtagIfExists objetMaquetteAndEtagIfExists = _pegaseExportHelper.getPegaseObjetFormationIfAlreadyExists(content, report);
            ObjetMaquetteDetail objetMaquetteDetail = objetMaquetteAndEtagIfExists.objetMaquetteDetail();
            if (objetMaquetteDetail != null)
            {
                return updateObjetFormation(objetMaquetteAndEtagIfExists, content, type, descripteursObjetFormationRequest, inheritableValues, report);
            }
            else
            {
                return createObjetFormation(content, type, descripteursObjetFormationRequest, inheritableValues, report);
            }
        }
        catch (Exception e)
        {
            // Any failure is caught here, including a PegaseExportException that the create or
            // update path already reported. The report is then updated again with API_ERROR, and
            // the cause is wrapped once more.
            report.updateExportReport(ExportReport.ExportStatus.ERROR, ExportReport.ProblemTypes.API_ERROR);
            throw new PegaseExportException("Une erreur est survenue lors de la récupération de l'objet Pégase déjà existant", e);
        }
    }
    
    /**
     * Create or update a group from a courseList
     * @param courseList the courseList
     * @param inheritableValues the map of inheritable values
     * @param report the ExportReport for this content
     * @return the objetMaquette detail of the Groupement or it's etag
     * @throws PegaseExportException
     */
    protected PegaseProgramStructure.PegaseChildWithChildren createGroupFromCourseList(CourseList courseList, Map<String, Object> inheritableValues, ExportReport report) throws PegaseExportException
    {
        CourseList.ChoiceType type = courseList.getType();
        // Only OPTIONAL lists are attached as non-mandatory children. CHOICE lists are mandatory
        // and also carry a choice range, while other types get no range.
        boolean mandatory = !CourseList.ChoiceType.OPTIONAL.equals(type);
        PlageDeChoix plageDeChoix = CourseList.ChoiceType.CHOICE.equals(type) ? buildPlageDeChoix(courseList) : null;
        
        ObjetMaquetteDetail objetMaquetteDetailCreated = createOrUpdateGroup(courseList, plageDeChoix, inheritableValues, report);
        
        PegaseProgramStructure.ChildrenToAttachForObjectRequest childrenToAttach = createChildrenIfAny(courseList, objetMaquetteDetailCreated, inheritableValues, report);
        
        UUID objetMaquetteDetailCreatedId = objetMaquetteDetailCreated.getId();
        return new PegaseProgramStructure.PegaseChildWithChildren(createPegaseChild(objetMaquetteDetailCreatedId, mandatory), childrenToAttach);
    }

    /**
     * Create or update a group
     * @param courseList the course list
     * @param plageDeChoix PlageDeChoix instance
     * @param inheritableValues the map of inheritable values
     * @param report the ExportReport for this content
     * @return the objetMaquette detail of the Groupement or it's etag
     * @throws PegaseExportException 
     */
    protected ObjetMaquetteDetail createOrUpdateGroup(CourseList courseList, PlageDeChoix plageDeChoix, Map<String, Object> inheritableValues, ExportReport report) throws PegaseExportException 
    {
        try
        {
            PegaseExportHelper.ObjetMaquetteAndEtagIfExists objetMaquetteAndEtagIfExists = _pegaseExportHelper.getPegaseGroupIfAlreadyExists(courseList, report);
            ObjetMaquetteDetail objetMaquetteDetail = objetMaquetteAndEtagIfExists.objetMaquetteDetail();
            if (objetMaquetteDetail != null)
            {
                return updateGroup(objetMaquetteAndEtagIfExists, courseList, plageDeChoix, inheritableValues, report);
            }
            else
            {
                return createGroup(courseList, plageDeChoix, inheritableValues, report);
            }
        }
        catch (Exception e)
        {
            // Same rule as for objects formation: any failure from lookup, update or create is
            // reported again as API_ERROR and rewrapped.
            report.updateExportReport(ExportReport.ExportStatus.ERROR, ExportReport.ProblemTypes.API_ERROR);
            throw new PegaseExportException("Une erreur est survenue lors de la récupération de l'objet Pégase déjà existant", e);
        }
    }
    
    /**
     * Update a group
     * @param objetMaquetteAndEtagIfExists an instance that contains the objetMaquetteDetail and the associated etag 
     * @param content the Daltalia content
     * @param plageDeChoix PlageDeChoix instance
     * @param inheritableValues the map of inheritable values
     * @param report the ExportReport for this content
     * @return the objetMaquette detail of the Groupement or it's etag
     * @throws IOException when there is a problem with the IO
     * @throws PegaseExportException if there is a problem with the Api
     */
    protected ObjetMaquetteDetail updateGroup(PegaseExportHelper.ObjetMaquetteAndEtagIfExists objetMaquetteAndEtagIfExists, Content content, PlageDeChoix plageDeChoix, Map<String, Object> inheritableValues, ExportReport report) throws IOException, PegaseExportException 
    {
        DescripteursGroupementRequest descripteursGroupementRequest = new DescripteursGroupementRequest();
        
        String label = content.getTitle();
        String shortLabel = (String) content.getValue("shortLabel");
        // A blank short label falls back to the title. For example, a 200-character title with no
        // short label gives its first 50 characters as libelle and its first 150 as libelleLong.
        shortLabel = StringUtils.isNotBlank(shortLabel) ? shortLabel : label;
        descripteursGroupementRequest.setLibelle(StringUtils.truncate(shortLabel, 50));
        descripteursGroupementRequest.setLibelleLong(StringUtils.truncate(label, 150));
        // Unlike creation, an update always sends the range, so a null range is sent as is when
        // the list is not a CHOICE list.
        descripteursGroupementRequest.setPlageDeChoix(plageDeChoix);
        
        return updateObjetMaquette(objetMaquetteAndEtagIfExists, content, descripteursGroupementRequest, inheritableValues, report);
    }
    
    /**
     * Create a group
     * @param courseList the course list
     * @param plageDeChoix PlageDeChoix instance
     * @param inheritableValues the map of inheritable values
     * @param report the ExportReport for this content
     * @return the objetMaquette detail of the Groupement or it's etag
     * @throws PegaseExportException 
     */
    protected ObjetMaquetteDetail createGroup(CourseList courseList, PlageDeChoix plageDeChoix, Map<String, Object> inheritableValues, ExportReport report) throws PegaseExportException 
    {
        DescripteursGroupementRequest descripteursGroupementRequest = new DescripteursGroupementRequest();
        // A null range is left unset on creation.
        if (plageDeChoix != null)
        {
            descripteursGroupementRequest.setPlageDeChoix(plageDeChoix);
        }
        CreerGroupementRequest creerGroupementRequest = new CreerGroupementRequest();
        return createObjetMaquette(courseList, TypeObjetMaquette.GROUPEMENT, descripteursGroupementRequest, creerGroupementRequest, inheritableValues, report);
    }
    
    /**
     * Create or update children of an object maquette, if any 
     * @param content the content
     * @param objetMaquetteDetailCreated the associated objetMaquetteDetail of the content
     * @param inheritableValues the map of inheritable values
     * @param report the ExportReport for this content
     * @return an instance of ChildrenToAttach
     */
    protected PegaseProgramStructure.ChildrenToAttachForObjectRequest createChildrenIfAny(Content content, ObjetMaquetteDetail objetMaquetteDetailCreated, Map<String, Object> inheritableValues, ExportReport report) 
    {
        Map<String, PegaseProgramStructure.PegaseChildWithChildren> children = new HashMap<>();
        
        if (content instanceof ProgramItem programItem)
        {
            // The flag stored here is this object's own Pegase state. It is read when the children
            // are created or updated, in createObjetMaquette and updateObjetMaquette.
            inheritableValues.put("mutualise", objetMaquetteDetailCreated.getMutualise());
            
            children = createAllChildren(_odfHelper.getChildProgramItems(programItem), inheritableValues, report);
        }
        
        // Content that is not a ProgramItem yields an empty children map but still carries this
        // object's id.
        return new PegaseProgramStructure.ChildrenToAttachForObjectRequest(content, objetMaquetteDetailCreated.getId(), children);
    }

    /**
     * Create all the children of a program item
     * @param programItems the {@link ProgramItem} items (children)
     * @param parentsInheritableValues the values that can be used to create the child but are hard coded in the parent
     * @param report the ExportReport
     *
     * @return Map with the children instance with their objetMaquetteDetail mapped by child ID
     */
    protected Map<String, PegaseProgramStructure.PegaseChildWithChildren> createAllChildren(List<ProgramItem> programItems, Map<String, Object> parentsInheritableValues, ExportReport report) 
    {
        Map<String, PegaseProgramStructure.PegaseChildWithChildren> children = new HashMap<>();
        for (ProgramItem childContent : programItems)
        {
            // Each child gets its own copy of the inherited values. Values it records (structure
            // code, SISE code and level, mutualise, teaching modality) therefore reach only its
            // own descendants, never its siblings or its parent.
            Map<String, Object> inheritableValues = new HashMap<>(parentsInheritableValues);
            createChildrenRecursively(childContent, children, inheritableValues, report);
        }
        return children;
    }

    private String _getOrSetStructureCode(Content content, Map<String, Object> inheritableValues)
    {
        // The item's own structure code wins and is recorded for its descendants. When it is
        // blank, the nearest ancestor's code is used, which may be null if no ancestor had one.
        String structureCode = _pegaseExportHelper.getStructureCode((ProgramItem) content);
        if (StringUtils.isNotBlank(structureCode))
        {
            inheritableValues.put("structureCode", structureCode);
        }
        else
        {
            structureCode = (String) inheritableValues.get("structureCode");
        }
        return structureCode;
    }
    
    /**
     * Update an object formation
     * @param objetMaquetteAndEtagIfExists an instance that contains the objetMaquetteDetail and the associated etag 
     * @param content the Daltalia content
     * @param type the desired type for the object formation
     * @param descripteursObjetFormationRequestBase the base descripteursObjetFormationRequest that will be filled and updated 
     * @param inheritableValues the map of inheritable values
     * @param report the ExportReport for this content
     * @return the objetMaquetteDetail of the OF or it's etag
     * @throws IOException when there is a problem with the IO
     * @throws PegaseExportException 
     */
    protected ObjetMaquetteDetail updateObjetFormation(PegaseExportHelper.ObjetMaquetteAndEtagIfExists objetMaquetteAndEtagIfExists, Content content, String type, DescripteursObjetFormationRequest descripteursObjetFormationRequestBase, Map<String, Object> inheritableValues, ExportReport report) throws IOException, PegaseExportException
    {
        // A null base is allowed and replaced by an empty request.
        DescripteursObjetFormationRequest descripteursObjetFormationRequest = descripteursObjetFormationRequestBase != null ? descripteursObjetFormationRequestBase : new DescripteursObjetFormationRequest();

        String label = content.getTitle();
        String shortLabel = (String) content.getValue("shortLabel");
        shortLabel = StringUtils.isNotBlank(shortLabel) ? shortLabel : label;
        descripteursObjetFormationRequest.setLibelle(StringUtils.truncate(shortLabel, 50));
        descripteursObjetFormationRequest.setLibelleLong(StringUtils.truncate(label, 150));
        descripteursObjetFormationRequest.setType(type);
        descripteursObjetFormationRequest.setEcts(_pegaseExportHelper.getEctsFromContent(content));
        // Reading the structure code also records it for descendants when the content has its own.
        descripteursObjetFormationRequest.setStructurePrincipale(_getOrSetStructureCode(content, inheritableValues));

        return updateObjetMaquette(objetMaquetteAndEtagIfExists, content, descripteursObjetFormationRequest, inheritableValues, report);
    }
    
    /**
     * Update an object maquette
     * @param objetMaquetteAndEtagIfExists the existing objetMaquetteDetail and its etag
     * @param content the content linked to the object to update
     * @param descripteursObjetMaquetteRequest the informations to update as a base (at least statuses)
     * @param inheritableValues the map of inheritable values
     * @param report the ExportReport for this content
     * @return the updated objetMaquetteDetail and it's etag
     * @throws IOException when there is a problem with the IO
     * @throws PegaseExportException 
     */
    protected ObjetMaquetteDetail updateObjetMaquette(PegaseExportHelper.ObjetMaquetteAndEtagIfExists objetMaquetteAndEtagIfExists, Content content, DescripteursObjetMaquetteRequest descripteursObjetMaquetteRequest, Map<String, Object> inheritableValues, ExportReport report) throws IOException, PegaseExportException
    {
        try
        {
            PegaseExportHelper.ObjetMaquetteAndEtagIfExists objetMaquetteAndEtagIfExistsMutualised = objetMaquetteAndEtagIfExists;
            // A missing key means the item has no exported parent yet, and the object is treated
            // as not mutualised.
            Boolean parentMutualise = inheritableValues.containsKey("mutualise") ? (Boolean)inheritableValues.get("mutualise") : false;
            
            if (parentMutualise)
            {
                // When the parent is mutualised, the existing hierarchy is made mutualised first.
                // The detail and etag returned by that step are what the modify call uses.
                objetMaquetteAndEtagIfExistsMutualised = _pegaseMutualiseHelper.makeHierarchyMutualised(objetMaquetteAndEtagIfExists);
            }
            
            ObjetMaquetteDetail objetMaquetteDetailFound = objetMaquetteAndEtagIfExistsMutualised.objetMaquetteDetail();
            ObjetsMaquetteApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi(); 
            ObjetMaquetteDetail objetMaquetteDetail = objetsMaquetteApi.modifierDescripteursObjetMaquette(_pegaseHelper.getStructureCode(), objetMaquetteDetailFound.getId(), objetMaquetteAndEtagIfExistsMutualised.etag(), descripteursObjetMaquetteRequest);
            return objetMaquetteDetail;
        } 
        catch (ApiException e)
        {
            report.updateExportReport(ExportReport.ExportStatus.ERROR, ExportReport.ProblemTypes.ELEMENT_NOT_EXPORTED);
            throw new PegaseExportException("L'élément " + content.getTitle() + " n'a pas pu être exportée car sa modification dans Pégase a posé un problème", e);
        }
    }
    
    /**
     * Create an object formation
     * @param content the Daltalia content
     * @param type the desired type for the object formation
     * @param descripteursObjetFormationRequest the descripteursObjetFormation to fullfill
     * @param report the ExportReport for this content
     * @param inheritableValues the map of inheritable values
     * @return the objetMaquetteDetail of the OF or it's etag
     * @throws PegaseExportException
     */
    protected ObjetMaquetteDetail createObjetFormation(Content content, String type, DescripteursObjetFormationRequest descripteursObjetFormationRequest, Map<String, Object> inheritableValues, ExportReport report) throws PegaseExportException
    {
        // Labels are not set here because createObjetMaquette fills them for every created object.
        descripteursObjetFormationRequest.setType(type);
        descripteursObjetFormationRequest.setEcts(_pegaseExportHelper.getEctsFromContent(content));
        descripteursObjetFormationRequest.setStructurePrincipale(_getOrSetStructureCode(content, inheritableValues));
            
        CreerObjetFormationRequest creerObjetFormationRequest = new CreerObjetFormationRequest();
        return createObjetMaquette(content, TypeObjetMaquette.OBJET_FORMATION, descripteursObjetFormationRequest, creerObjetFormationRequest, inheritableValues, report);
    }
    
    /**
     * Create an object maquette
     * @param content the content linked to the object to create  
     * @param typeObjetMaquette the targeted type of the objet maquette 
     * @param descripteursObjetMaquetteRequest the informations to create as a base (at least statuses)
     * @param creerObjetMaquetteRequest the creerObjetMaquetteRequest already init, using {@link #initCreerObjetMaquetteRequest(CreerObjetMaquetteRequest, TypeObjetMaquette, Boolean, Content)} and filled
     * @param inheritableValues the map of inheritable values
     * @param report the ExportReport for this content
     * @return the corresponding objectMaquetteDetail
     * @throws PegaseExportException 
     *  
     */
    protected ObjetMaquetteDetail createObjetMaquette(Content content, TypeObjetMaquette typeObjetMaquette, DescripteursObjetMaquetteRequest descripteursObjetMaquetteRequest, CreerObjetMaquetteRequest creerObjetMaquetteRequest, Map<String, Object> inheritableValues, ExportReport report) throws PegaseExportException 
    {
        try
        {
            // A new object is mutualised exactly when its parent was. With no parent flag in the
            // map, it is created not mutualised.
            Boolean parentMutualise = inheritableValues.containsKey("mutualise") ? (Boolean)inheritableValues.get("mutualise") : false;
            
            initCreerObjetMaquetteRequest(creerObjetMaquetteRequest, typeObjetMaquette, parentMutualise, content);
            
            String label = content.getTitle();
            String shortLabel = (String) content.getValue("shortLabel");
            shortLabel = StringUtils.isNotBlank(shortLabel) ? shortLabel : label;
            // Same label rule as on update: the short label falls back to the title and is cut to
            // 50, while the title is cut to 150.
            descripteursObjetMaquetteRequest.setLibelle(StringUtils.truncate(shortLabel, 50));
            descripteursObjetMaquetteRequest.setLibelleLong(StringUtils.truncate(label, 150));
            creerObjetMaquetteRequest.setDescripteursObjetMaquette(descripteursObjetMaquetteRequest);
            
            ObjetsMaquetteApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi();
            // The structure code sent with the call is the global one from PegaseHelper, not the
            // per-item structure principale set in the descriptors.
            ObjetMaquetteDetail objetMaquetteDetail = objetsMaquetteApi.creerObjetMaquette(_pegaseHelper.getStructureCode(), creerObjetMaquetteRequest);
            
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
    
    /**
     * Create the base information for the descripteursEnquete for object maquette
     * @param traversableProgramPart the {@link TraversableProgramPart} item
     * @param inheritableValues the map of inheritable values
     * @return the DescripteursSiseRequest
     */
    public DescripteursSiseRequest createBaseDescripteurSiseRequest(TraversableProgramPart traversableProgramPart, Map<String, Object> inheritableValues)
    {
        DescripteursSiseRequest descripteursSiseRequest = new DescripteursSiseRequest();
        
        String siseCode = null;
        
        // Only programs read their own SISE code. Every other part uses the code recorded by the
        // nearest program above it.
        if (traversableProgramPart instanceof AbstractProgram)
        {
            siseCode = _pegaseExportHelper.getPegaseCodeForField((Content) traversableProgramPart, "siseCode", DiplomeSise.class.getSimpleName());
            if (StringUtils.isNotBlank(siseCode))
            {
                // Only a non-blank program code is passed down, so an unmapped program keeps the
                // code inherited from above.
                inheritableValues.put("siseCode", siseCode);
            }
        }
        
        if (StringUtils.isBlank(siseCode))
        {
            siseCode = (String) inheritableValues.get("siseCode");
        }
        
        descripteursSiseRequest.setCodeDiplomeSise(siseCode);

        String siseLevel = null;
        if (traversableProgramPart instanceof Container container)
        {
            // The SISE level is only read from containers whose nature code is "annee". It is the
            // rest of the period code after "annee": "annee2" gives "2". A period code without
            // "annee" gives an empty string, and the level then falls back to the inherited one.
            if ("annee".equals(_exportHelper.getContainerNatureCode(container)))
            {
                String periodId = container.getPeriod();
                siseLevel = (String) Optional.ofNullable((Content) _resolver.resolveById(periodId))
                        .map(period -> (String) period.getValue("code"))
                        .map(periodCode -> StringUtils.substringAfter(periodCode, "annee"))
                        .orElse(null);
                
                // Only a non-blank level is passed down, so a container with an unusable period
                // does not hide its ancestor's level from its descendants.
                if (StringUtils.isNotBlank(siseLevel))
                {
                    inheritableValues.put("siseLevel", siseLevel);
                }
            }
        }
        
        if (StringUtils.isBlank(siseLevel))
        {
            siseLevel = (String) inheritableValues.get("siseLevel");
        }
        
        descripteursSiseRequest.setNiveauDiplomeSise(siseLevel);
        
        return descripteursSiseRequest;
    }
    
    /**
     * Update descripteursEnquete
     * @param programItem the ProgramItem
     * @param pegaseObjectId Pégase Id of the object to update
     * @param inheritableValues the map of inheritable values
     * @param etag the last etag of the object to update
     * 
     * @throws ApiException when there is a problem with the Api
     * @throws IOException when there is a problem with the IO
     * @return the updated objetMaquetteDetail
     */
    protected ObjetMaquetteDetail updateDescripteursEnquete(TraversableProgramPart programItem, UUID pegaseObjectId, Map<String, Object> inheritableValues, String etag) throws ApiException, IOException
    {
        DescripteursSiseRequest descripteursSiseRequest = createBaseDescripteurSiseRequest(programItem, inheritableValues);
        
        DescripteursEnqueteRequest descripteursEnqueteRequest = new DescripteursEnqueteRequest();
        
        descripteursEnqueteRequest.setDescripteursSise(descripteursSiseRequest);
        
        DescripteursAglae descripteursAglae = new DescripteursAglae();
        // AGLAE scholarship eligibility is always sent as false, whatever the content holds.
        descripteursAglae.setHabilitePourBoursesAglae(false);
        descripteursEnqueteRequest.setDescripteursAglae(descripteursAglae);
        
        ObjetsMaquetteApi objetsMaquetteApi = _pegaseApiManager.getObjetsMaquetteApi();
        return objetsMaquetteApi.modifierDescripteursEnqueteObjetMaquette(_pegaseHelper.getStructureCode(), pegaseObjectId, etag, descripteursEnqueteRequest);
    }
    
    /**
     * Get the plage de choix (min, max) of the given courseList
     * 
     * @param courseList the course list to read
     * @return the PlageDeChoix instance
     */
    protected PlageDeChoix buildPlageDeChoix(CourseList courseList)
    {
        PlageDeChoix plageDeChoix = new PlageDeChoix();
        // The minimum defaults to 0 and the maximum defaults to the minimum. For example, min 2
        // with no max gives the range 2..2, and neither value set gives 0..0.
        Long min = (Long) courseList.getValueOrDefault("min", 0L);
        // The stored values are Long, and intValue keeps only the low 32 bits of out-of-range
        // values.
        plageDeChoix.setMin(min.intValue());
        Long max = (Long) courseList.getValueOrDefault("max", min);
        plageDeChoix.setMax(max.intValue());
        return plageDeChoix;
    }
}
