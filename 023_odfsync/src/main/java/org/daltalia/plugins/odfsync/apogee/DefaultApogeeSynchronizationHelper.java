/*
 * Copies values from remote items into the metadata of local contents, such as programs, courses,
 * course lists, subprograms, containers and org units. Each synchronizeXxxFields or
 * synchronizeXxxOrgUnits method reads fields from a remote item. Some values pass through the code
 * converter, falling back to the raw value. Each value goes to a typed synchronizeXxxMetadata
 * method, and the returned booleans are ORed into one change flag. The typed methods ask the
 * content type whether a metadata is synchronized: if so they write the copy named metadataName +
 * "_remote", otherwise they write the local value directly. Org units are found locally or
 * imported through a lazily looked-up sync manager, and service must run first because every
 * method uses the fields it fills.
 */
package org.daltalia.plugins.odfsync.apogee;

import com.opensymphony.workflow.WorkflowException;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.cms.repository.Content;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.odf.contenttype.ODFContentType;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.courselist.CourseList.ChoiceType;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.plugins.odfsync.ODFSyncManager;
import org.daltalia.plugins.odfsync.RemoteItem;
import org.daltalia.plugins.odfsync.SynchronizationReport;
import org.daltalia.plugins.odfsync.apogee.CodeConversionHelper.ConversionCodes;
import org.daltalia.plugins.odfsync.apogee.item.ApogeeContainerRemoteItem;
import org.daltalia.plugins.odfsync.apogee.item.ApogeeCourseListRemoteItem;
import org.daltalia.plugins.odfsync.apogee.item.ApogeeCourseRemoteItem;
import org.daltalia.plugins.odfsync.apogee.item.ApogeeOrgUnitRemoteItem;
import org.daltalia.plugins.odfsync.apogee.item.ApogeeProgramRemoteItem;
import org.daltalia.plugins.odfsync.apogee.item.ApogeeSubProgramRemoteItem;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.metadata.ModifiableRichText;
import org.daltalia.plugins.repository.metadata.UnknownMetadataException;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * {@link ApogeeSynchronizationHelper} default implementation
 */
public class DefaultApogeeSynchronizationHelper implements ApogeeSynchronizationHelper, Serviceable
{
    /** The code converter */
    protected CodeConversionHelper _codeHelper;
    /** The DAO to access Apogee database */
    protected ApogeeDAO _apogeeDAO;
    /** The content type extension point */
    protected ContentTypeExtensionPoint _cTypeEP;
    /** The daltalia object resolver */
    protected DaltaliaObjectResolver _resolver;
    
    /** The service manager */
    protected ServiceManager _smanager;
    /**
     * Unlike the other dependencies, this is not filled by service; it stays null until the first
     * getODFSyncManager call looks it up.
     */
    private ODFSyncManager _syncManager;
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        // The manager is kept so getODFSyncManager can do its lookup later. The four lookups below
        // fill fields that the sync methods dereference without null checks, so service must
        // complete before any of them is called.
        _smanager = manager;
        _codeHelper = (CodeConversionHelper) manager.lookup(CodeConversionHelper.ROLE);
        _apogeeDAO = (ApogeeDAO) manager.lookup(ApogeeDAO.ROLE);
        _cTypeEP = (ContentTypeExtensionPoint) manager.lookup(ContentTypeExtensionPoint.ROLE);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }
    
    /**
     * Returns the cached sync manager, looking it up on the first call only. A ServiceException is
     * wrapped in an unchecked RuntimeException, so callers need not declare it.
     */
    protected ODFSyncManager getODFSyncManager() throws RuntimeException
    {
        if (_syncManager == null)
        {
            try
            {
                _syncManager = (ODFSyncManager) _smanager.lookup(ODFSyncManager.ROLE);
            }
            catch (ServiceException e)
            {
                throw new RuntimeException("Unable to get teh ODF synchronization manager", e);
            }
        }
        return _syncManager;
    }

    @Override
    public boolean synchronizeProgramFields(Program program, ApogeeProgramRemoteItem remoteProgram, SynchronizationReport report, Logger logger, boolean importMode)
    {
        boolean hasChanges = false;
        // Only this first call assigns plainly. Later lines put the call before "|| hasChanges",
        // so every field is still synchronized after a change is found; with the operands swapped,
        // short-circuiting would skip the remaining calls once hasChanges is true.
        hasChanges = synchronizeStringMetadata(program, "title", remoteProgram.getVdiTitle(), importMode);
        hasChanges = synchronizeStringMetadata(program, "mention", remoteProgram.getMention(), importMode) || hasChanges;
        hasChanges = synchronizeStringMetadata(program, "speciality", remoteProgram.getSpeciality(), importMode) || hasChanges;
        hasChanges = synchronizeStringMetadata(program, "ects", remoteProgram.getCredits(), importMode) || hasChanges;
        hasChanges = synchronizeStringMetadata(program, "duration", remoteProgram.getDuration(), importMode) || hasChanges;
        // map remote values to codes, falling back to the remote value
        
        String degree = remoteProgram.getType();
        // The code helper maps a remote value to a local code. When it returns null or empty, the
        // raw remote value is stored instead. For example, a remote type "X" with no mapping is
        // stored as "X", while one mapped to "Y" is stored as "Y".
        String degreeCode = _codeHelper.getCode(ConversionCodes.DEGREE, degree);
        hasChanges = synchronizeStringMetadata(program, "degree", StringUtils.isNotEmpty(degreeCode) ? degreeCode : degree, importMode) || hasChanges;
        
        String domain = remoteProgram.getCodDomain();
        String domainCode = _codeHelper.getCode(ConversionCodes.DOMAIN, domain);
        hasChanges = synchronizeStringMetadata(program, "domain", StringUtils.isNotEmpty(domainCode) ? domainCode : domain, importMode) || hasChanges;

        String level = remoteProgram.getLevel();
        String levelCode = _codeHelper.getCode(ConversionCodes.LEVEL, level);
        hasChanges = synchronizeStringMetadata(program, "educationLevel", StringUtils.isNotEmpty(levelCode) ? levelCode : level, importMode) || hasChanges;

        String ndi = remoteProgram.getCodNdi();
        String ndiCode = _codeHelper.getCode(ConversionCodes.EDUCATION_TYPE, ndi);
        hasChanges = synchronizeStringMetadata(program, "educationKind", StringUtils.isNotEmpty(ndiCode) ? ndiCode : ndi, importMode) || hasChanges;
        
        String discipline = remoteProgram.getCodDiscipline();
        String disciplineCode = _codeHelper.getCode(ConversionCodes.DISCIPLINE, discipline);
        // Whether siseCode holds one value or many comes from the content type's metadata
        // definition, so the same converted or raw value is stored either as a one-element array
        // or as a single string.
        if (_isMultiple(program, "siseCode"))
        {
            hasChanges = synchronizeStringArrayMetadata(program, "siseCode", StringUtils.isNotEmpty(disciplineCode) ? new String[] {disciplineCode} : new String[] {discipline}, importMode) || hasChanges;
        }
        else
        {
            hasChanges = synchronizeStringMetadata(program, "siseCode", StringUtils.isNotEmpty(disciplineCode) ? disciplineCode : discipline, importMode) || hasChanges;
        }
        
        // fetch education modalities and ADD elements from Apogee
        Map<String, String> params = new HashMap<>();
        // The dip and vdi pair identifies the program in both DAO queries that follow, and the
        // same map is passed to each.
        params.put("dip", remoteProgram.getDip());
        params.put("vdi", remoteProgram.getVdi());
        List<Integer> modalities = _apogeeDAO.getEducationModality(params);
        // A null list means no query result and leaves formofteachingOrg untouched. An empty list
        // instead reaches synchronizeModalities and stores an empty array.
        if (modalities != null)
        {
            hasChanges = synchronizeModalities(program, modalities, importMode) || hasChanges;
        }
        
        Map<String, Object> addElements = _apogeeDAO.getAddElements(params);
        if (addElements != null)
        {
            try
            {
                hasChanges = synchronizeADDElements(program, addElements, importMode) || hasChanges;
            }
            catch (UnsupportedEncodingException e)
            {
                // An encoding failure is reported and does not stop the method. hasChanges keeps
                // its earlier value for this step, even if rich texts written before the exception
                // were already modified.
                report.error("Les ADD éléments n'ont pu être synchronisés", e); 
            }
        }
        
        return hasChanges;
    }
    
    @Override
    public boolean synchronizeCourseFields(Course course, ApogeeCourseRemoteItem remoteCourse, SynchronizationReport report, Logger logger, boolean importMode) throws DaltaliaRepositoryException
    {
        boolean hasChanges = false;
        
        // Both codes receive the same remote value on every run, and these setters do not count
        // toward the returned change flag.
        course.setElpCode(remoteCourse.getElpCode());
        course.setCdmCode(remoteCourse.getElpCode());
        hasChanges = synchronizeStringMetadata(course, "title", remoteCourse.getTitle(), importMode) || hasChanges;
        hasChanges = synchronizeStringMetadata(course, "ects", remoteCourse.getCrdElp(), importMode) || hasChanges;

        hasChanges = synchronizeStringMetadata(course, "totalDurationOfCM", remoteCourse.getNbrVolCM(), importMode) || hasChanges;
        hasChanges = synchronizeStringMetadata(course, "totalDurationOfTD", remoteCourse.getNbrVolTD(), importMode) || hasChanges;
        hasChanges = synchronizeStringMetadata(course, "totalDurationOfTP", remoteCourse.getNbrVolTP(), importMode) || hasChanges;
        
        String hours = remoteCourse.getNbrVolElp();
        // The volume and its unit code are joined with a space, so "24" and "H" become "24 H". An
        // empty volume yields "", which synchronizeStringMetadata ignores, so the stored value is
        // kept.
        hasChanges = synchronizeStringMetadata(course, "nbHours", StringUtils.isNotEmpty(hours) ? hours + " " + remoteCourse.getVolElpCode() : "", importMode) || hasChanges;

        String period = remoteCourse.getPelCode();
        String periodCode = _codeHelper.getCode(ConversionCodes.TEACHING_TERM, period);
        // Same code-or-raw fallback as the program fields, applied with the teaching-term
        // conversion table.
        hasChanges = synchronizeStringMetadata(course, "teachingTerm", StringUtils.isNotEmpty(periodCode) ? periodCode : period, importMode) || hasChanges;
        
        hasChanges = synchronizeStringMetadata(course, "maxNumberOfStudents", remoteCourse.getStudentNbrMax(), importMode) || hasChanges;
        
        String place = remoteCourse.getLibLieElp();
        String placeCode = _codeHelper.getCode(ConversionCodes.PLACE, place);
        // teachingLocation is only touched when there is a code or a raw place to store. It is
        // always written as a one-element array, preferring the converted code.
        if (StringUtils.isNotEmpty(placeCode) || StringUtils.isNotEmpty(place))
        {
            hasChanges = synchronizeStringArrayMetadata(course, "teachingLocation", StringUtils.isNotEmpty(placeCode) ? new String[] {placeCode} : new String[] {place}, importMode) || hasChanges;
        }
        
        return hasChanges;
    }
    
    @Override
    public boolean synchronizeOrgUnitFields(OrgUnit orgUnit, ApogeeOrgUnitRemoteItem remoteOU, SynchronizationReport report, Logger logger, boolean importMode) throws DaltaliaRepositoryException
    {
        boolean hasChanges = false;
        
        // The first call assigns plainly; the next two use the call-first OR form so each field is
        // synchronized.
        hasChanges = synchronizeStringMetadata(orgUnit, "title", remoteOU.getTitle(), importMode);
        hasChanges = synchronizeStringMetadata(orgUnit, "codeUAI", remoteOU.getCodRneCmp(), importMode) || hasChanges;
        hasChanges = synchronizeStringMetadata(orgUnit, "acronym", remoteOU.getAcronym(), importMode) || hasChanges;
        
        return hasChanges;
    }
    
    @Override
    public boolean synchronizeContainerFields(Container container, ApogeeContainerRemoteItem remoteContainer, SynchronizationReport report, Logger logger, boolean importMode) throws DaltaliaRepositoryException
    {
        boolean hasChanges = false;
        
        // Only the title and ECTS credits are synchronized for a container.
        hasChanges = synchronizeStringMetadata(container, "title", remoteContainer.getTitle(), importMode);
        hasChanges = synchronizeStringMetadata(container, "ects", remoteContainer.getCrdElp(), importMode) || hasChanges;
        
        return hasChanges;
    }
    
    @Override
    public boolean synchronizeSubProgramFields(SubProgram subProgram, ApogeeSubProgramRemoteItem remoteSubProgram, SynchronizationReport report, Logger logger, boolean importMode) throws DaltaliaRepositoryException
    {
        boolean hasChanges = false;
        
        // The subprogram title comes from the VET title and its credits from the ECTS field.
        hasChanges = synchronizeStringMetadata(subProgram, "title", remoteSubProgram.getVetTitle(), importMode);
        hasChanges = synchronizeStringMetadata(subProgram, "ects", remoteSubProgram.getEcts(), importMode) || hasChanges;
        
        return hasChanges;
    }

    @Override
    public boolean synchronizeProgramJointOrgUnits(Program program, ApogeeProgramRemoteItem remoteProgram, SynchronizationReport report, Logger logger, boolean importMode) throws DaltaliaRepositoryException
    {
        Map<String, String> params = new HashMap<>();
        params.put("dip", remoteProgram.getDip());
        params.put("vdi", remoteProgram.getVdi());
        
        // jointOrgUnit stores the names returned by getLibEtb, not content ids, in the order the
        // DAO returns them. A null list returns false without touching the metadata. An empty list
        // stores an empty array.
        List<ApogeeOrgUnitRemoteItem> orgUnits = _apogeeDAO.getProgramAssociatedOrgUnits(params);
        if (orgUnits != null)
        {
            String[] joinOu = new String[orgUnits.size()];
            for (int i = 0; i < orgUnits.size(); i++)
            {
                joinOu[i] = orgUnits.get(i).getLibEtb();
            }
            return synchronizeStringArrayMetadata(program, "jointOrgUnit", joinOu, importMode);
        }
        return false;
    }

    @Override
    public boolean synchronizeSubProgramOrgUnits(SubProgram subprogram, ApogeeSubProgramRemoteItem remoteProgram, SynchronizationReport report, Logger logger, boolean importMode) throws DaltaliaRepositoryException, WorkflowException
    {
        Map<String, String> ouParams = new HashMap<>();
        // The subprogram is tied to at most one org unit, identified by its cod_cmp code.
        ouParams.put("cod_cmp", remoteProgram.getCmpCode());
        
        List<String> ouReferences = new ArrayList<>();
        OrgUnit ou = _getOrImportOrgUnit(ouParams, report);
        if (ou != null)
        {
            ouReferences.add(ou.getId());
        }
        
        // If no org unit is found or imported, an empty array is stored, which clears any previous
        // orgUnit value.
        return synchronizeStringArrayMetadata(subprogram, "orgUnit", ouReferences.toArray(new String[ouReferences.size()]), importMode);
    }

    @Override
    public boolean synchronizeProgramOrgUnits(Program program, ApogeeProgramRemoteItem remoteProgram, SynchronizationReport report, Logger logger, boolean importMode) throws DaltaliaRepositoryException, WorkflowException
    {
        boolean hasChanges = false;
        
        Map<String, String> params = new HashMap<>();
        params.put("dip", remoteProgram.getDip());
        params.put("vdi", remoteProgram.getVdi());
        
        // The org units attached to the program's dip/vdi pair are fetched in one query and then
        // resolved one by one below.
        List<ApogeeOrgUnitRemoteItem> orgUnits = _apogeeDAO.getProgramOrgUnits(params);
        
        // The previous ids are read before orgUnit is rewritten, so both additions and removals
        // are detected against the old state.
        List<String> oldOrgUnits = program.getRemoteOrgUnits();
        
        if (orgUnits != null)
        {
            List<String> ouReferences = new ArrayList<>();
            for (ApogeeOrgUnitRemoteItem orgUnitItem : orgUnits)
            {
                // params still holds dip and vdi from the query above. cod_cmp is overwritten on
                // each pass, so the local lookup receives all three keys.
                params.put("cod_cmp", orgUnitItem.getCodCmp());
                OrgUnit ou = getODFSyncManager().getImportManager().getLocalOrgUnit(params);
                if (ou != null)
                {
                    ouReferences.add(ou.getId());
                }
                else
                {
                    // With no local match, the remote item already in hand is imported directly,
                    // without the separate remote fetch done in _getOrImportOrgUnit.
                    ou = getODFSyncManager().getImportManager().importOrgUnit(orgUnitItem, report);
                    if (ou != null)
                    {
                        ouReferences.add(ou.getId());
                    }
                }
                
                // Each org unit that was not in the previous list is reported and logged as an
                // addition and sets hasChanges, whether it was found locally or just imported.
                if (ou != null && !oldOrgUnits.contains(ou.getId()))
                {
                    String info = "La composante " + ou.getCode() + " a été ajouté à la formation : " + program.getCode();
                    report.info(info);
                    logger.info(info);
                    hasChanges = true;
                }
            }
            
            // Removals are only reported outside import mode, and empty ids are skipped. The org
            // unit contents are never deleted here; the warning asks for manual deletion.
            if (!importMode)
            {
                // Check for deleted org units
                for (String id : oldOrgUnits)
                {
                    if (StringUtils.isNotEmpty(id) && !ouReferences.contains(id))
                    {
                        OrgUnit orgUnit = (OrgUnit) _resolver.resolveById(id);
                        String warn = "La composante : " + orgUnit.getCode() + ", n'est plus liée à la formation : " + program.getCode() + ", elle devra être supprimée manuellement.";
                        report.warn(warn);
                        logger.warn(warn);
                    }
                }
            }
            
            // orgUnit is replaced with exactly the ids found on this run, so unlinked org units
            // drop out of the metadata. When the DAO returns null, this whole block is skipped and
            // the existing value stays.
            hasChanges = synchronizeStringArrayMetadata(program, "orgUnit", ouReferences.toArray(new String[ouReferences.size()]), importMode) || hasChanges;
        }
        
        return hasChanges;
    }

    @Override
    public boolean synchronizeCourseOrgUnits(Course course, ApogeeCourseRemoteItem remoteCourse, SynchronizationReport report, Logger logger, boolean importMode) throws DaltaliaRepositoryException, WorkflowException
    {
        Map<String, String> ouParams = new HashMap<>();
        // Same single-org-unit pattern as synchronizeSubProgramOrgUnits. The course's component
        // code selects the org unit, and an empty array is stored when none is found.
        ouParams.put("cod_cmp", remoteCourse.getCmpCode());
        
        List<String> ouReferences = new ArrayList<>();
        OrgUnit ou = _getOrImportOrgUnit(ouParams, report);
        if (ou != null)
        {
            ouReferences.add(ou.getId());
        }
        
        return synchronizeStringArrayMetadata(course, "orgUnit", ouReferences.toArray(new String[ouReferences.size()]), importMode);
    }
    
    /**
     * Get an org unit from ods local DB, or import it
     * 
     * @param ouParams The parameters (OU code)
     * @param report The sync report
     * @return The org unit, or 'null' if it is not found in ODS DB.
     */
    protected OrgUnit _getOrImportOrgUnit(Map<String, String> ouParams, SynchronizationReport report) throws WorkflowException
    {
        // Get the orgUnit.
        OrgUnit localOrgUnit = getODFSyncManager().getImportManager().getLocalOrgUnit(ouParams);
        
        // The local content is preferred, which avoids a remote query and a second import of the
        // same org unit.
        if (localOrgUnit != null)
        {
            return localOrgUnit;
        }
        
        // If it does not exists in DB, import it
        RemoteItem ouItem = getODFSyncManager().getImportManager().getRemoteOrgUnit(ouParams);
        
        // null is returned when the remote source has no org unit for the code, or when the import
        // itself returns null.
        if (ouItem != null)
        {
            OrgUnit orgUnit = getODFSyncManager().getImportManager().importOrgUnit(ouItem, report);
            if (orgUnit != null)
            {
                return orgUnit;
            }
        }
        
        return null;
    }
    
    @Override
    public boolean synchronizeCourseListFields(CourseList list, ApogeeCourseListRemoteItem remoteCl, SynchronizationReport report, Logger logger, boolean importMode) throws DaltaliaRepositoryException
    {
        boolean hasChanges = false;
        
        // When the remote title is empty, the list code is used as the title instead.
        String title = StringUtils.isNotEmpty(remoteCl.getTitle()) ? remoteCl.getTitle() : remoteCl.getLseCode();
        
        // In import mode the remote title is always set and hasChanges becomes true even if
        // nothing differs. Outside import mode it is set only when it equals the list's current
        // title.
        if (importMode || (!importMode && title.equals(list.getTitle())))
        {
            list.setRemoteTitle(title);
            hasChanges = true;
        }
        // As in the typed helpers, synchronizeMetadata is called only while importing, here for
        // the title, the choice type and the min and max counts.
        if (importMode)
        {
            list.synchronizeMetadata("title", true);
        }
        
        // Choice type and course counts are only handled when the remote list type code is
        // non-empty; otherwise they are left as they are.
        if (StringUtils.isNotEmpty(remoteCl.getTypLseCode()))
        {
            ChoiceType choiceType = remoteCl.getChoiceType();
            
            list.setRemoteType(choiceType);
            if (importMode)
            {
                list.synchronizeMetadata("choiceType", true);
            }
            
            // A mandatory list stores 0 for both the minimum and maximum number of courses.
            if (choiceType.equals(ChoiceType.MANDATORY))
            {
                if (importMode || (!importMode && list.getRemoteMinNumberOfCourse() != 0))
                {
                    list.setRemoteMinNumberOfCourses(0);
                    hasChanges = true;
                }
                if (importMode || (!importMode && list.getRemoteMaxNumberOfCourse() != 0))
                {
                    list.setRemoteMaxNumberOfCourses(0);
                    hasChanges = true;
                }
                if (importMode)
                {
                    list.synchronizeMetadata("min", true);
                    list.synchronizeMetadata("max", true);
                }
            }
            else if (choiceType.equals(ChoiceType.CHOICE))
            {
                // The bounds are parsed from strings; Integer.parseInt throws
                // NumberFormatException for empty or non-numeric input, and that exception
                // propagates to the caller. For example, "1" and "3" give min 1 and max 3.
                int min = Integer.parseInt(remoteCl.getMinMandatory());
                if (importMode || (!importMode && list.getRemoteMinNumberOfCourse() != min))
                {
                    list.setRemoteMinNumberOfCourses(min);
                    hasChanges = true;
                }
                int max = Integer.parseInt(remoteCl.getMaxMandatory());
                if (importMode || (!importMode && list.getRemoteMaxNumberOfCourse() != max))
                {
                    list.setRemoteMaxNumberOfCourses(max);
                    hasChanges = true;
                }
                if (importMode)
                {
                    list.synchronizeMetadata("min", true);
                    list.synchronizeMetadata("max", true);
                }
            }
        }
        
        return hasChanges;
    }
    
    @Override
    public boolean synchronizeStringMetadata (SynchronizableContent content, String metadataName, String remoteValue, boolean importMode)
    {
        // A null or empty remote value returns false without any write, so this method never
        // clears a string metadata.
        if (StringUtils.isNotEmpty(remoteValue))
        {
            boolean isSynchronizable = isSynchronizable(content, metadataName);
            if (isSynchronizable)
            {
                // The remote copy lives under metadataName + "_remote". synchronizeMetadata is
                // called when importing, or when that remote copy does not exist yet, so an
                // existing content picks the metadata up the first time it is seen.
                if (importMode || !content.getMetadataHolder().hasMetadata(metadataName + "_remote"))
                {
                    content.synchronizeMetadata(metadataName, isSynchronizable);
                }
                
                // Only a remote value that differs from the stored remote copy is written, and
                // only that case returns true.
                if (!remoteValue.equals(content.getRemoteString(metadataName)))
                {
                    content.setRemoteMetadata(metadataName, remoteValue);
                    return true;
                }
            }
            else if (!remoteValue.equals(content.getString(metadataName)))
            {
                // Metadata that the content type does not mark as synchronized is written straight
                // into the local value.
                content.getMetadataHolder().setMetadata(metadataName, remoteValue);
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean synchronizeBooleanMetadata(SynchronizableContent content, String metadataName, boolean remoteValue, boolean importMode)
    {
        // There is no null or empty case for a primitive, so every remote boolean is compared and
        // applied the same way as a string value.
        boolean isSynchonizable = isSynchronizable(content, metadataName);
        if (isSynchonizable)
        {
            if (importMode || !content.getMetadataHolder().hasMetadata(metadataName + "_remote"))
            {
                content.synchronizeMetadata(metadataName, isSynchonizable);
            }
            
            if (content.getRemoteBoolean(metadataName) != remoteValue)
            {
                content.setRemoteMetadata(metadataName, remoteValue);
                return true;
            }
        }
        else if (content.getBoolean(metadataName) != remoteValue)
        {
            content.getMetadataHolder().setMetadata(metadataName, remoteValue);
            return true;
        }
        return false;
    }
    
    @Override
    public boolean synchronizeLongMetadata(SynchronizableContent content, String metadataName, long remoteValue, boolean importMode)
    {
        // Same flow as the boolean version, comparing longs with != against the remote copy or the
        // local value.
        boolean isSynchonizable = isSynchronizable(content, metadataName);
        if (isSynchonizable)
        {
            if (importMode || !content.getMetadataHolder().hasMetadata(metadataName + "_remote"))
            {
                content.synchronizeMetadata(metadataName, isSynchonizable);
            }
            
            if (content.getRemoteLong(metadataName) != remoteValue)
            {
                content.setRemoteMetadata(metadataName, remoteValue);
                return true;
            }
        }
        else if (content.getLong(metadataName) != remoteValue)
        {
            content.getMetadataHolder().setMetadata(metadataName, remoteValue);
            return true;
        }
        return false;
    }
    
    @Override
    public boolean synchronizeDateMetadata(SynchronizableContent content, String metadataName, Date remoteValue, boolean importMode)
    {
        // A null date is ignored like an empty string, so dates are never cleared by this method.
        if (remoteValue != null)
        {
            boolean isSynchonizable = isSynchronizable(content, metadataName);
            if (isSynchonizable)
            {
                if (importMode || !content.getMetadataHolder().hasMetadata(metadataName + "_remote"))
                {
                    content.synchronizeMetadata(metadataName, isSynchonizable);
                }
                
                if (!remoteValue.equals(content.getRemoteDate(metadataName)))
                {
                    content.setRemoteMetadata(metadataName, remoteValue);
                    return true;
                }
            }
            else if (!remoteValue.equals(content.getDate(metadataName)))
            {
                content.getMetadataHolder().setMetadata(metadataName, remoteValue);
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean synchronizeStringArrayMetadata(SynchronizableContent content, String metadataName, String[] remoteValues, boolean importMode)
    {
        boolean isSynchonizable = isSynchronizable(content, metadataName);
        if (isSynchonizable)
        {
            if (importMode || !content.getMetadataHolder().hasMetadata(metadataName + "_remote"))
            {
                content.synchronizeMetadata(metadataName, isSynchonizable);
            }
            
            // ArrayUtils.isEquals compares element by element and is order-sensitive, so {"a","b"}
            // against a stored {"b","a"} counts as a change and is rewritten.
            if (!ArrayUtils.isEquals(remoteValues, content.getRemoteStringArray(metadataName)))
            {
                content.setRemoteMetadata(metadataName, remoteValues);
                return true;
            }
        }
        else if (!ArrayUtils.isEquals(remoteValues, content.getStringArray(metadataName)))
        {
            content.getMetadataHolder().setMetadata(metadataName, remoteValues);
            return true;
        }
        return false;
    }

    @Override
    public boolean synchronizeRichTextMetadata(SynchronizableContent content, String metadataName, String remoteText, boolean importMode) throws UnsupportedEncodingException
    {
        // Unlike the other typed helpers, non-empty text is always rewritten and the method
        // returns true even when the text is unchanged.
        boolean isSynchonizable = isSynchronizable(content, metadataName);
        if (StringUtils.isNotEmpty(remoteText))
        {
            ModifiableRichText richText = null;
            boolean alReadyExists = true;
            if (isSynchonizable)
            {
                // Asking with false returns null when no remote rich text exists; asking again
                // with true creates it, and that marks it as new.
                richText = (ModifiableRichText) content.getRemoteRichText(metadataName, false);
                if (richText == null)
                {
                    richText = (ModifiableRichText) content.getRemoteRichText(metadataName, true);
                    alReadyExists = false;
                }
            }
            else 
            {
                try
                {
                    // For the local value, absence shows up as UnknownMetadataException, and the
                    // catch creates the rich text instead.
                    richText = content.getMetadataHolder().getRichText(metadataName, false);
                }
                catch (UnknownMetadataException e)
                {
                    richText = content.getMetadataHolder().getRichText(metadataName, true);
                    alReadyExists = false;
                }
            }
            
            // synchronizeMetadata runs when importing or when the rich text was just created,
            // mirroring the "_remote" existence check in the other helpers.
            if (importMode || !alReadyExists)
            {
                content.synchronizeMetadata(metadataName, isSynchonizable);
            }
            
            // The text is wrapped in DocBook, encoded as UTF-8 bytes, stored as text/xml, and
            // stamped with the current time.
            String docbook = textToDocbook(remoteText);
            ByteArrayInputStream is = new ByteArrayInputStream(docbook.getBytes("UTF-8"));
            richText.setInputStream(is);
            richText.setMimeType("text/xml");
            richText.setLastModified(new Date());
            
            return true;
        }
        
        // Empty or null text removes the stored rich text: the "_remote" copy if synchronized, the
        // local value otherwise. It returns true only if something was removed.
        String richTextMetadataName = metadataName;
        if (isSynchonizable)
        {
            richTextMetadataName = richTextMetadataName + "_remote";
        }
        
        if (content.getMetadataHolder().hasMetadata(richTextMetadataName))
        {
            content.getMetadataHolder().removeMetadata(richTextMetadataName);
            return true;
        }
        
        return false;
    }
    
    @Override
    public boolean synchronizeModalities(Program program, List<Integer> modalities, boolean importMode)
    {
        boolean hasChanges = false;
        
        // The LinkedHashSet drops duplicate codes while keeping first-seen order. For example, if
        // modalities 1, 2, 1 map to "A", "B", "A", the stored value is {"A","B"}.
        Set<String> formOfTeachingOrg = new LinkedHashSet<String>();
        
        for (Integer modality : modalities)
        {
            if (modality != null)
            {
                // Null modalities and modalities with no mapping are skipped. Unlike the program
                // fields, there is no fallback to the raw value here.
                String code = _codeHelper.getCode(ConversionCodes.FORMOFTEACHING_ORG, modality.toString());
                if (code != null)
                {
                    formOfTeachingOrg.add(code);
                }
            }
        }
        
        String[] values = formOfTeachingOrg.toArray(new String[formOfTeachingOrg.size()]);
        hasChanges = synchronizeStringArrayMetadata(program, "formofteachingOrg", values, importMode) || hasChanges;
        
        return hasChanges;
    }
    
    @Override
    public boolean synchronizeADDElements(Program program, Map<String, Object> addElements, boolean importMode) throws UnsupportedEncodingException
    {
        boolean hasChanges = false;
        
        // Each entry is read by its key and cast to String. A missing key gives null, which
        // removes an existing rich text but leaves educationLanguage unchanged.
        hasChanges = synchronizeRichTextMetadata(program, "presentation", (String) addElements.get("EXI_PRG"), importMode) || hasChanges;
        hasChanges = synchronizeRichTextMetadata(program, "teachingOrganization", (String) addElements.get("ORG_ETUDE"), importMode) || hasChanges;
        hasChanges = synchronizeRichTextMetadata(program, "accessCondition", (String) addElements.get("CND_ACC"), importMode) || hasChanges;
        hasChanges = synchronizeStringMetadata(program, "educationLanguage", (String) addElements.get("LNG_CRS_EXM"), importMode) || hasChanges;
        
        return hasChanges;
    }

    /**
     * Check the metadata.
     * 
     * @param content The content to check
     * @param metadataName The metadata name.
     * @return 'true' if the metadata is synchronizable.
     */
    public boolean isSynchronizable(Content content, String metadataName)
    {
        // Only ODFContentType content types can mark a metadata as synchronized. For any other
        // type, or an unknown one, this returns false and the helpers write the local value.
        boolean isSynchronizable = false;
        ContentType cType = _cTypeEP.getExtension(content.getType());
        if (cType instanceof ODFContentType)
        {
            isSynchronizable = ((ODFContentType) cType).isSynchronized(metadataName);
        }
        return isSynchronizable;
    }
    
    /**
     * Convert into docbook format.
     * 
     * @param text The text to convert.
     * @return the text in docbook format
     */
    protected static String textToDocbook(String text)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<article xmlns=\"http://docbook.org/ns/docbook\">");
        sb.append("<para>");
        // "&" must be escaped before "<", or the "&" of each "&lt;" would be escaped again.
        // Example: "a<b & c\r\nd" becomes "a&lt;b &amp; c<phrase role="linebreak"/>d". Both "\n"
        // and "\r\n" count as line breaks.
        sb.append(text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\r?\n", "<phrase role=\"linebreak\"/>"));
        sb.append("</para>");
        sb.append("</article>");
        return sb.toString();
    }
    
    /**
     * Check if a content metadata is multiple.
     * 
     * @param content The content to check
     * @param metadataName The metadata name to check
     * @return 'true' if the metadata is multiple
     */
    @SuppressWarnings("unchecked")
    protected boolean _isMultiple(Content content, String metadataName)
    {
        // The multiplicity is read from the content type's metadata definition for this name.
        ContentType type = (ContentType) _cTypeEP.getExtension(content.getType());
        return type.getMetadataDefinition(metadataName).isMultiple();
    }

}
