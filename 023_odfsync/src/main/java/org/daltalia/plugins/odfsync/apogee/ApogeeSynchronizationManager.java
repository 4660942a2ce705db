package org.daltalia.plugins.odfsync.apogee;

import com.opensymphony.workflow.WorkflowException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.daltalia.cms.repository.ContentLanguageExpression;
import org.daltalia.cms.repository.ContentQueryHelper;
import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.odf.contenttype.ODFContentType;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.courselist.CourseListContainer;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.odf.translation.ContentCopyHelper;
import org.daltalia.odf.translation.TranslationHelper;
import org.daltalia.plugins.odfsync.ImportManager;
import org.daltalia.plugins.odfsync.RemoteItem;
import org.daltalia.plugins.odfsync.SynchronizationManager;
import org.daltalia.plugins.odfsync.SynchronizationReport;
import org.daltalia.plugins.odfsync.apogee.item.ApogeeContainerRemoteItem;
import org.daltalia.plugins.odfsync.apogee.item.ApogeeCourseListRemoteItem;
import org.daltalia.plugins.odfsync.apogee.item.ApogeeCourseRemoteItem;
import org.daltalia.plugins.odfsync.apogee.item.ApogeeOrgUnitRemoteItem;
import org.daltalia.plugins.odfsync.apogee.item.ApogeeProgramRemoteItem;
import org.daltalia.plugins.odfsync.apogee.item.ApogeeSubProgramRemoteItem;
import org.daltalia.plugins.odfsync.global.GlobalSynchronizationEngine;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.UnknownDaltaliaObjectException;
import org.daltalia.plugins.repository.lock.LockHelper;
import org.daltalia.plugins.repository.lock.LockableDaltaliaObject;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.util.LoggerFactory;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Class managing elements synchronization from Apogee.
 */
public class ApogeeSynchronizationManager extends AbstractApogeeManager implements SynchronizationManager
{
    /** The component Role. */
    public static final String ROLE = ApogeeSynchronizationManager.class.getName();

    // Logger
    private Logger _logger = LoggerFactory.getLoggerFor(GlobalSynchronizationEngine.class);
    
    /**
     * The import manager is looked up from the service manager under ApogeeImportManager.ROLE on
     * each call.
     */
    @Override
    protected ImportManager getImportManager() throws ServiceException
    {
        return (ImportManager) _serviceManager.lookup(ApogeeImportManager.ROLE);
    }
    
    @Override 
    protected Logger getLogger()
    {
        return _logger;
    }
    
    /**
     * Synchronize all programs.
     * @param report the sync report
     * @param logger the logger 
     */
    @Override
    public void synchronizePrograms(SynchronizationReport report, Logger logger)
    {
        String infoMsg = "Synchronisation des formations ...";
        report.info(infoMsg);
        logger.info(infoMsg);
        
        try
        {
            Expression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, "org.daltalia.plugins.odf.Content.program");
            // Only contents in the configured programs language are queried. Translations are
            // reached through synchronizeTranslations.
            Expression langFrExpr = new ContentLanguageExpression(Expression.Operator.EQ, Config.getInstance().getValueAsString("odf.programs.lang"));
            // only contents in the programs language; their translations are synchronized from them
            Expression expression = new AndExpression(cTypeExpr, langFrExpr);
            String query = ContentQueryHelper.getContentXPathQuery(expression);
            
            DaltaliaObjectIterable<Program> programs = _resolver.query(query);
            // An empty result is only reported. The loop then does nothing and the root comparison
            // finds no difference.
            if (programs.getSize() == 0)
            {
                String msg = "Aucune formation à synchroniser";
                logger.info(msg);
                report.info(msg);
            }
            
            OrgUnit rootOU = _rootOUProvider.getRoot();
            // Snapshot of the root's sub-orgunits before programs are synchronized. Program sync
            // may attach new orgunits.
            List<String> orgUnitsBeforeImport = rootOU.getSubOrgUnits();
            
            for (Program program : programs)
            {
                synchronizeProgram(program.getCode(), program, report, logger);
            }
            
            List<String> orgUnitsAfterImport = rootOU.getSubOrgUnits();
            // With non-array arguments ArrayUtils.isEquals falls back to equals, so the lists must
            // hold the same IDs in the same order to count as unchanged.
            if (!ArrayUtils.isEquals(orgUnitsBeforeImport, orgUnitsAfterImport))
            {
                applyChangesToRootOrgUnit(rootOU, report, logger);
            }
        }
        catch (Exception e)
        {
            String msg = "La synchronisation des formations a échoué.";
            logger.error(msg, e);
            report.error(msg, e);
        }
        
        infoMsg = "Synchronisation des formations terminée";
        report.info(infoMsg);
        logger.info(infoMsg);
    }
    
    @Override
    public boolean synchronizeProgram(String syncCode, Program program, SynchronizationReport report, Logger logger) throws DaltaliaRepositoryException
    {
        boolean hasChanges = false;
        String infoMsg = "Synchronisation de la formation " + syncCode + " ...";
        report.info(infoMsg);
        logger.info(infoMsg);
        
        // check if the content is locked
        if (_isLockedContent(program))
        {
            String lockedMessage = "La formation " + program.getCode() + " est verrouillée, elle n'a pas pu être synchronisée.";
            report.error(lockedMessage);
            logger.error(lockedMessage);
            return false;
        }
        
        // lock the programs to sync
        if (!program.isLocked())
        {
            program.lock();
        }
        
        // manage standard fields and organization units
        try
        {
            // Only a code containing "-" is synchronized. Otherwise the whole body is skipped and
            // the method reports no change. The split keeps only the first two parts, so "A-B-C"
            // queries dip "A" and vdi "B".
            if (StringUtils.isNotEmpty(syncCode) && StringUtils.contains(syncCode, "-"))
            {
                String[] codes = syncCode.split("-");
                String dip = codes[0];
                String vdi = codes[1];
                
                Map<String, String> params = new HashMap<>(2);
                params.put("dip", dip);
                params.put("vdi", vdi);
                
                ApogeeProgramRemoteItem apogeeProgram = _apogeeDAO.getProgram(params);
                if (apogeeProgram == null)
                {
                    String error = "Impossible de retrouver la formation " + dip + "-" + vdi + ", ces codes n'existent plus dans Apogée.";
                    report.error(error);
                    logger.error(error);
                    
                    return false;
                }
                
                // codes DIP and VDI are concatened to create the sync code
                String oldCode = program.getCode();
                // The comparison ignores case, so a stored "abc-1" is not rewritten to "ABC-1".
                if (StringUtils.isEmpty(oldCode) || !syncCode.equalsIgnoreCase(oldCode))
                {
                    program.setCode(syncCode);
                    hasChanges = true;
                }
                
                // now manage program fields and organizational units
                hasChanges = _synchroHelper.synchronizeProgramFields(program, apogeeProgram, report, getLogger(), false) || hasChanges;
                hasChanges = _synchroHelper.synchronizeProgramOrgUnits(program, apogeeProgram, report, getLogger(), false) || hasChanges;
                hasChanges = _synchroHelper.synchronizeProgramJointOrgUnits(program, apogeeProgram, report, getLogger(), false) || hasChanges;
                hasChanges = synchronizeSubStructure(report, program.getChildren(), logger) || hasChanges;
                
                // Translations are pushed even when nothing changed on this program. The return
                // value is ignored because translated contents are saved inside
                // synchronizeTranslations.
                synchronizeTranslations(program, report, logger);
                
                if (hasChanges)
                {
                    applyChanges(program);
                }
            }
        }
        catch (Throwable t)
        {
            // Only the program's own pending changes are reverted here. Sub-programs, containers,
            // course lists and translations saved earlier through saveChanges are not reverted by
            // this call.
            program.revertChanges();
            
            String msg = "La synchronisation de la formation " + program.getCode() + " a échoué.";
            logger.error(msg, t);
            report.error(msg, t);
        }
        finally
        {
            // Also runs on the early return when the program no longer exists remotely, so the
            // lock taken above is always released.
            if (program.isLocked())
            {
                program.unlock();
            }
        }
        
        infoMsg = "Synchronisation de la formation " + syncCode + " terminée";
        if (!hasChanges)
        {
            infoMsg += ": il n'y a eu aucune modification depuis la dernière synchronisation";
        }
        report.info(infoMsg);
        logger.info(infoMsg);
        
        return hasChanges;
    }
    
    /**
     * Validate a program sync code.
     * @param code the code to validate
     * @return true if the sync code is valid
     */
    @Override
    public boolean validateProgramSyncCode(String code)
    {
        // Requires exactly one hyphen with a non-empty group on each side, matching the dip/vdi
        // split in synchronizeProgram. "ABC12-3" passes, "ABC12" and "A-B-C" fail. A null code
        // throws NullPointerException.
        return code.matches("^([a-z,A-Z,0-9]+)-([a-z,A-Z,0-9]+)$");
    }
    
    
    /* ------------- *
     * Synchronize courses
     * ------------- */
    
    @Override
    public void synchronizeCourses(SynchronizationReport report, Logger logger)
    {
        String infoMsg = "Synchronisation des ELPs ...";
        report.info(infoMsg);
        logger.info(infoMsg);
        
        try
        {
            Expression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, "org.daltalia.plugins.odf.Content.course");
            Expression langFrExpr = new ContentLanguageExpression(Expression.Operator.EQ, Config.getInstance().getValueAsString("odf.programs.lang"));
            
            // only contents in the programs language; their translations are synchronized from them
            Expression expression = new AndExpression(cTypeExpr, langFrExpr);
            String query = ContentQueryHelper.getContentXPathQuery(expression);
            
            DaltaliaObjectIterable<Course> courses = _resolver.query(query);
            if (courses.getSize() == 0)
            {
                String msg = "Aucun élement pédagogique à synchroniser";
                logger.info(msg);
                report.info(msg);
            }
            
            for (Course course : courses)
            {
                synchronizeCourse(course.getElpCode(), course, report, logger);
            }
        }
        catch (Exception e)
        {
            String msg = "La synchronisation des élements pédagogiques a échoué";
            logger.error(msg, e);
            report.error(msg, e);
        }
        
        infoMsg = "Synchronisation des ELP terminée";
        report.info(infoMsg);
        logger.info(infoMsg);
    }
    
    
    
    /**
     * Synchronize course using its elp code.
     * @param syncCode the code of the ELP to be synchronized
     * @param course the course to synchronize
     * @param report the sync report for logs
     * @param logger the logger
     * @return <code>true</code> if the content has some changes to save; <code>false</code> otherwise
     */
    @Override
    public boolean synchronizeCourse(String syncCode, Course course, SynchronizationReport report, Logger logger)
    {
        boolean hasChanges = false;
        String infoMsg = "Synchronisation de l'ELP " + syncCode + " ...";
        logger.info(infoMsg);
        report.info(infoMsg);

        // check if the element is locked
        if (_isLockedContent(course))
        {
            String lockedMessage = "L'ELP " + course.getElpCode() + " est verrouillée, elle n'a pas pu être synchronisée.";
            report.warn(lockedMessage);
            logger.warn(lockedMessage);
            return false;
        }
        // The lock is taken after the lock check, so only an unlocked course or one locked by the
        // current user reaches this point. The finally block releases it.
        course.lock();
        
        // manage standard fields and organization units
        try
        {
            if (StringUtils.isNotEmpty(syncCode))
            {
                Map<String, String> params = new HashMap<>(1);
                params.put("elpCode", syncCode);
                
                ApogeeCourseRemoteItem apogeeCourse = _apogeeDAO.getCourse(params);
                
                if (apogeeCourse == null)
                {
                    String error = "Impossible de retrouver l'ELP : " + syncCode + ", ce code n'existe plus dans Apogée.";
                    report.error(error);
                    logger.error(error);
                    return false;
                }
                
                String oldCode = course.getElpCode();
                if (StringUtils.isEmpty(oldCode) || !syncCode.equalsIgnoreCase(oldCode))
                {
                    course.setElpCode(syncCode);
                    hasChanges = true;
                }
                
                // now manage course fields and organizational units
                hasChanges = _synchroHelper.synchronizeCourseFields(course, apogeeCourse, report, getLogger(), false) || hasChanges;
                hasChanges = _synchroHelper.synchronizeCourseOrgUnits(course, apogeeCourse, report, getLogger(), false) || hasChanges;
                // The course is itself a course list container, so its course lists are
                // synchronized with its own ELP code.
                hasChanges = synchronizeCourseListContainer(course, syncCode, report, logger) || hasChanges;
                
                synchronizeTranslations(course, report, logger);
                
                if (hasChanges)
                {
                    applyChanges(course);
                }
            }
        }
        catch (Exception e)
        {
            String msg = "La synchronisation de l'ELP " + course.getElpCode() + " a échoué.";
            logger.error(msg, e);
            report.error(msg, e);
        }
        finally
        {
            if (course.isLocked())
            {
                course.unlock();
            }
        }
        
        infoMsg = "Synchronisation de l'ELP " + syncCode + " terminée";
        if (!hasChanges)
        {
            infoMsg += ": il n'y a eu aucune modification depuis la dernière synchronisation";
        }
        logger.info(infoMsg);
        report.info(infoMsg);
        return hasChanges;
    }
    
    /**
     * Validate a course sync code.
     * @param code the code to validate
     * @return true if the sync code is valid
     */
    @Override
    public boolean validateCourseSyncCode(String code)
    {
        // Lowercase letters are not in the class, so "ELP01" passes and "elp01" fails. A null code
        // throws NullPointerException.
        return code.matches("^([A-Z,0-9]+)$");
    }

    
    /* ------------- *
     * Synchronize output orgunit structure
     * ------------- */
    
    /**
     * Synchronize all sub organization units of the root.
     * @param root the root organization unit
     * @param report the sync report
     * @param logger the logger 
     */
    @Override
    public void synchronizeOrgUnits(OrgUnit root, SynchronizationReport report, Logger logger)
    {
        String info = "Synchronisations des composantes ...";
        logger.info(info);
        report.info(info);
        
        try
        {
            List<String> subOrgUnits = root.getSubOrgUnits();
            // Each orgunit handles its own failures. An ID that fails to resolve throws here and
            // stops the remaining units.
            for (String id : subOrgUnits)
            {
                OrgUnit unit = (OrgUnit) _resolver.resolveById(id);
                synchronizeOrgUnit(unit.getCode(), unit, report, logger);
            }
        }
        catch (Exception e)
        {
            String msg = "La synchronisation des composantes a échoué.";
            logger.error(msg, e);
            report.error(msg, e);
        }
        
        info = "Synchronisations des composantes terminées";
        logger.info(info);
        report.info(info);
    }

    @Override
    public boolean synchronizeOrgUnit(String syncCode, OrgUnit orgunit, SynchronizationReport report, Logger logger)
    {
        boolean hasChanges = false;
        String infoMsg = "Synchronisation de la composante " + syncCode + " ...";
        report.info(infoMsg);
        logger.info(infoMsg);
        
        // check if the content is locked
        if (_isLockedContent(orgunit))
        {
            String lockedMessage = "La composante " + orgunit.getCode() + " est verrouillée, elle n'a pas pu être synchronisée.";
            report.warn(lockedMessage);
            logger.warn(lockedMessage);
            return false;
        }

        orgunit.lock();
        
        try
        {
            if (StringUtils.isNotEmpty(syncCode))
            {
                ApogeeOrgUnitRemoteItem apogeeUnit = _apogeeDAO.getOrgUnit(syncCode);
                if (apogeeUnit == null)
                {
                    String error = "Impossible de retrouver la composante " + syncCode + ", ce code n'existe plus dans Apogée.";
                    report.error(error);
                    logger.error(error);
                    return false;
                }
                
                String oldCode = orgunit.getCode();
                if (StringUtils.isEmpty(oldCode) || !syncCode.equalsIgnoreCase(oldCode))
                {
                    // The code update is not counted in hasChanges, but it is still saved because
                    // the save below depends on needsSave.
                    orgunit.setCode(syncCode);
                }
                
                hasChanges = _synchroHelper.synchronizeOrgUnitFields(orgunit, apogeeUnit, report, getLogger(), false);

                // Saving depends on needsSave rather than hasChanges, so any pending modification
                // is written even when the field sync reported none.
                if (orgunit.needsSave())
                {
                    applyChanges(orgunit);
                }
            }
        }
        catch (Exception e)
        {
            String msg = "La synchronisation de la composante " + orgunit.getCode() + " a échoué";
            logger.error(msg, e);
            report.error(msg, e);
        }
        finally
        {
            if (orgunit.isLocked())
            {
                orgunit.unlock();
            }
        }
        
        infoMsg = "Synchronisation de la composante " + syncCode + " terminée";
        if (!hasChanges)
        {
            infoMsg += ": il n'y a eu aucune modification depuis la dernière synchronisation";
        }
        report.info(infoMsg);
        logger.info(infoMsg);
        
        return hasChanges;
    }
    
    
    @Override
    public boolean synchronizeRootOrgUnit(String syncCode, OrgUnit rootOrgUnit, SynchronizationReport report, Logger logger)
    {
        boolean hasChanges = false;

        String info = "Synchronisation de la composante " + syncCode + " ...";
        logger.info(info);
        report.info(info);
        
        // check if the element is locked
        if (_isLockedContent(rootOrgUnit))
        {
            String lockedMessage = "La composante " + rootOrgUnit.getCode() + " est verrouillée, elle n'a pas pu être synchronisée.";
            report.warn(lockedMessage);
            logger.warn(lockedMessage);
            return false;
        }
        
        try
        {
            if (StringUtils.isNotEmpty(syncCode))
            {
                ApogeeOrgUnitRemoteItem apogeeUnit = _apogeeDAO.getRootOrgUnit(syncCode);
                if (apogeeUnit != null)
                {
                    String oldCode = rootOrgUnit.getCode();
                    if (StringUtils.isEmpty(oldCode) || !syncCode.equalsIgnoreCase(oldCode))
                    {
                        rootOrgUnit.setCode(syncCode);
                    }
                    
                    hasChanges = _synchroHelper.synchronizeOrgUnitFields(rootOrgUnit, apogeeUnit, report, getLogger(), false);
                    
                    // The UAI code is taken from configuration on every sync, overwriting any
                    // value held locally.
                    rootOrgUnit.setUAICode(Config.getInstance().getValueAsString("odf.root-orgunit.uaiCode"));
                    
                    List<String> subOrgUnits = rootOrgUnit.getSubOrgUnits();
                    if (!subOrgUnits.isEmpty())
                    {
                        // synchronize sub-orgunits
                        for (String id : subOrgUnits)
                        {
                            OrgUnit unit = (OrgUnit) _resolver.resolveById(id);
                            // Each sub-orgunit takes its own lock and saves itself. A failure in
                            // one is caught inside synchronizeOrgUnit and does not stop the
                            // others.
                            hasChanges = synchronizeOrgUnit(unit.getCode(), unit, report, logger) || hasChanges;
                        }
                    }
                    
                    // save the root orgunit if it was modified
                    if (rootOrgUnit.needsSave())
                    {
                        rootOrgUnit.saveChanges();
                        // The root is saved with saveChanges and checkpoint here rather than
                        // through applyChanges.
                        rootOrgUnit.checkpoint();
                    }
                    
                }
                else
                {
                    // A missing remote root is only reported, and the method returns false.
                    String error = "Impossible de retrouver le code " + syncCode + ", il n'existe plus dans Apogée.";
                    report.error(error);
                    logger.error(error);
                }
            }
        }
        catch (Exception e)
        {
            String msg = "La synchronisation de la composante " + rootOrgUnit.getCode() + " a échoué.";
            logger.error(msg, e);
            report.error(msg, e);
        }
        finally
        {
            if (rootOrgUnit.isLocked())
            {
                rootOrgUnit.unlock();
            }
        }
        
        return hasChanges;
    }
    
    /**
     * Synchronize Course list container from the ELP contianer synchronized code
     * @param clContainer the container
     * @param syncCode the ELP sync code
     * @param report the sync report
     * @param logger the logger
     * @return true if there are any changes
     * @throws WorkflowException in case of error on edit action
     */
    protected boolean synchronizeCourseListContainer(CourseListContainer clContainer, String syncCode, SynchronizationReport report, Logger logger) throws WorkflowException
    {
        boolean hasChanges = false;
        
        // get child LSE
        List<String> remoteLSEList = _apogeeDAO.getLSEChildren(syncCode);
        
        DaltaliaObjectIterable<CourseList> currentCLs = clContainer.getCourseLists();

        // Synchronize child list (remaining elements)
        String contentLang = ((SynchronizableContent) clContainer).getLanguage();
        for (CourseList courseList : currentCLs)
        {
            String code = courseList.getCode();
            if (remoteLSEList.contains(code))
            {
                Map<String, String> params = new HashMap<>();
                params.put("elpCode", syncCode);
                params.put("lseCode", code);
                
                RemoteItem remoteCL = _importManager.getRemoteCourseList(params);
                hasChanges = synchronizeCourseList(code, courseList, contentLang, (ApogeeCourseListRemoteItem) remoteCL, report, logger) || hasChanges;
                
                // After the loop, remoteLSEList holds only the remote lists not yet present
                // locally.
                remoteLSEList.remove(code);
            }
            else
            {
                //LSE not found remotely : send warning in order to delete manually the list
                String warn = "La liste d'ELP " + code + " n'est plus liée au contenu " + syncCode + ", elle devra être supprimée manuellement.";
                report.warn(warn);
                logger.warn(warn);
            }
        }

        // if Apogee prevails, all remaining elements must be added
        if (Config.getInstance().getValueAsBoolean("odf.sync.apogee.prevails"))
        {
            for (String code : remoteLSEList)
            {
                Map<String, String> params = new HashMap<>();
                params.put("elpCode", syncCode);
                params.put("lseCode", code);
                
                RemoteItem clItem = _importManager.getRemoteCourseList(params);
                
                if (clItem != null) 
                { 
                    CourseList cl = _importManager.importCourseList(clItem, clContainer, report);
                    
                    // A null result from the import adds nothing and leaves hasChanges unchanged.
                    if (cl != null)
                    {
                        String info = "La liste '" + code + "' a été ajouté à l'ELP : " + syncCode;
                        report.info(info);
                        logger.info(info);
                        hasChanges = true;
                    }
                }
            }
        }
        
        return hasChanges;
    }
    
    /**
     * Validate an organization unit sync code.
     * @param code the code to validate
     * @return true if the sync code is valid
     */
    @Override
    public boolean validateOrgUnitSyncCode(String code)
    {
        // Same pattern as course codes: no lowercase letters, no hyphen.
        return code.matches("^([A-Z,0-9]+)$");
    }
    
    
    /* ------------- *
     * Synchronize sub-programs and containers
     * ------------- */
    
    /**
     * Synchronize a list of course list containers and its children.
     * @param report the sync report
     * @param children the element to synchronize
     * @param logger the logger
     * @return true if there are any changes
     * @throws DaltaliaRepositoryException in case of error on edit action
     * @throws WorkflowException in case of error on edit action
     */
    protected boolean synchronizeSubStructure(SynchronizationReport report, DaltaliaObjectIterable<DaltaliaObject> children, Logger logger) throws DaltaliaRepositoryException, WorkflowException
    {
        // Depth-first walk: each sub-program or container is synchronized before its own children.
        // Other child types are ignored. Exceptions propagate to the caller's catch.
        boolean hasChanges = false;
        for (DaltaliaObject ao : children)
        {
            if (ao instanceof SubProgram)
            {
                hasChanges = synchronizeSubProgram((SubProgram) ao, report, logger) || hasChanges;
                hasChanges = synchronizeSubStructure(report, ((SubProgram) ao).getChildren(), logger) || hasChanges;
            }
            else if (ao instanceof Container)
            {
                hasChanges = synchronizeContainer((Container) ao, report, logger) || hasChanges;
                hasChanges = synchronizeSubStructure(report, ((Container) ao).getChildren(), logger) || hasChanges;
            }
        }
        return hasChanges;
    }
    
    /**
     * Synchronize a container
     * @param container the container
     * @param report the sync report
     * @param logger the logger
     * @return true if there are any changes
     * @throws DaltaliaRepositoryException in case of error on edit action
     * @throws WorkflowException in case of error on edit action
     */
    protected boolean synchronizeContainer(Container container, SynchronizationReport report, Logger logger) throws DaltaliaRepositoryException, WorkflowException
    {
        boolean hasChanges = false;
        String code = container.getCode();
        if (StringUtils.isNotEmpty(code))
        {
            report.info("Synchronisation du conteneur " + code + " ...");
            Map<String, String> params = new HashMap<>(1);
            params.put("elpCode", code);
            
            ApogeeContainerRemoteItem remoteContainer = _apogeeDAO.getContainer(params);
            // A container missing remotely is only reported. The method returns false and still
            // logs the end message.
            if (remoteContainer == null)
            {
                String error = "Impossible de retrouver le conteneur " + code + ", ce code n'existe plus dans Apogée.";
                report.error(error);
                logger.error(error);
            }
            else
            {
                // now manage container fields and course lists
                hasChanges = _synchroHelper.synchronizeContainerFields(container, remoteContainer, report, getLogger(), true);
                hasChanges = synchronizeCourseListContainer(container, code, report, logger) || hasChanges;
                synchronizeTranslations(container, report, logger);
                
                if (hasChanges)
                {
                    container.saveChanges();
                }
            }
            report.info("Synchronisation du conteneur " + code + " terminé");
        }
        
        return hasChanges;
    }
    
    /**
     * Synchronize a necessary sub program (path)
     * @param subProgram the sub program to synchronize
     * @param report the sync report
     * @param logger the logger
     * @return true if there are any changes
     * @throws DaltaliaRepositoryException in case of error on edit action
     * @throws WorkflowException in case of error on edit action
     */
    protected boolean synchronizeSubProgram(SubProgram subProgram, SynchronizationReport report, Logger logger) throws DaltaliaRepositoryException, WorkflowException
    {
        boolean hasChanges = false;
        String code = subProgram.getCode();
        // Sub-program codes follow the same "etp-vet" form as program codes. A code without "-" is
        // skipped and returns false.
        if (StringUtils.isNotEmpty(code) && StringUtils.contains(code, "-"))
        {
            report.info("Synchronisation du parcours " + code + " ...");
            String[] codes = code.split("-");
            String etp = codes[0];
            String vet = codes[1];
            
            Map<String, String> params = new HashMap<>(2);
            params.put("etp", etp);
            params.put("vet", vet);
            
            ApogeeSubProgramRemoteItem remoteSubProgram = _apogeeDAO.getStepSubProgram(params);
            if (remoteSubProgram == null)
            {
                String error = "Impossible de retrouver le parcours " + code + ", ce code n'existe plus dans Apogée.";
                report.error(error);
                logger.error(error);
                return false;
            }
            
            // now manage program fields and organizational units
            hasChanges = _synchroHelper.synchronizeSubProgramFields(subProgram, remoteSubProgram, report, getLogger(), false);
            hasChanges = _synchroHelper.synchronizeSubProgramOrgUnits(subProgram, remoteSubProgram, report, getLogger(), false) || hasChanges;
            synchronizeTranslations(subProgram, report, logger);
            
            if (hasChanges)
            {
                // Sub-programs and containers use saveChanges, while programs and courses use
                // applyChanges.
                subProgram.saveChanges();
            }
            report.info("Synchronisation du parcours " + code + " terminé");
        }
        return hasChanges;
    }

    /**
     * Synchronize all the translations of a synchronized content
     * @param content the synchronized content
     * @param report the sync report
     * @param logger the logger
     * @return true if there are any changes
     * @throws WorkflowException in case of error on edit action
     */
    protected boolean synchronizeTranslations(SynchronizableContent content, SynchronizationReport report, Logger logger) throws WorkflowException
    {
        boolean hasChanges = false;
        Map<String, String> translations = TranslationHelper.getTranslations(content);
        ODFContentType cType = (ODFContentType) _cTypeEP.getExtension(content.getType());
        
        for (String contentId : translations.values())
        {
            try
            {
                SynchronizableContent translatedContent = (SynchronizableContent) _resolver.resolveById(contentId);
                if (translatedContent != null)
                {
                    String info = "Synchronisation du contenu traduit dans la langue " + translatedContent.getLanguage();
                    report.info(info);
                    logger.info(info);
                    
                    // Only metadata the content type marks as synchronized is copied from the
                    // source, so translated-only fields are kept. The type comes from the source
                    // content.
                    ContentCopyHelper.copySynchronizedMetadatas(content.getMetadataHolder(), translatedContent.getMetadataHolder(), cType);
                    
                    if (translatedContent.needsSave())
                    {
                        // Programs, courses and orgunits go through applyChanges. Other translated
                        // contents are only saved.
                        if (!(translatedContent instanceof Program) && !(translatedContent instanceof Course) && !(translatedContent instanceof OrgUnit))
                        {
                            translatedContent.saveChanges();
                        }
                        else
                        {
                            applyChanges(translatedContent);
                        }
                        
                        hasChanges = true;
                    }
                    
                }
            }
            catch (UnknownDaltaliaObjectException e)
            {
                // unknown content with this id, so do not try to sync it, simply ignore
            }
        }
     
        return hasChanges;
    }
    
    /**
     * Get or import a course with the remoteItem
     * @param elpCode the elpCode
     * @param lang the course lang
     * @param report the sync report
     * @return the course, or null if it does not exist remotely
     * @throws WorkflowException in case of error on edit action
     */
    protected Course importOrGetCourse(String elpCode, String lang, SynchronizationReport report) throws WorkflowException 
    {
        Course course;

        Map<String, String> courseParams = new HashMap<>();
        courseParams.put("elpCode", elpCode);     
        
        RemoteItem remoteCourse = _importManager.getRemoteCourse(courseParams);
        
        if (remoteCourse != null)
        {
            // now create or modify the course
            Course localCourse = _importManager.getLocalCourse(courseParams, lang);
            // An existing local course for this ELP code and language is reused. A new one is
            // imported only when none exists, so repeated syncs do not duplicate courses.
            if (localCourse != null)
            {
                course = localCourse;
            }
            else
            {
                course = _importManager.importCourse(remoteCourse, lang, report);
            }
            
            return course;
        }
        
        // null means the ELP code is unknown remotely. Callers then skip it.
        return null;
    }
    
    protected boolean synchronizeCourseList(String syncCode, CourseList courseList, String lang, ApogeeCourseListRemoteItem remoteCL, SynchronizationReport report, Logger logger) throws WorkflowException, DaltaliaRepositoryException 
    {
        boolean hasChanges = false;

        report.info("Synchronisation de la liste d'ELP " + syncCode + " ...");
             
        // Synchronize standard fields
        hasChanges = _synchroHelper.synchronizeCourseListFields(courseList, remoteCL, report, getLogger(), false) || hasChanges;

        // Get all the courses directly linked to that course list
        List<String> remoteCourses = _apogeeDAO.getCourseListChildren(syncCode);
        
        // List used to know the order of remote courses
        List<String> orderedCL = new LinkedList<>(remoteCourses); 
        
        // first, synchronize courses already included into the course list
        List<String> currentCourses =  courseList.getCourses();
        for (String courseId : currentCourses)
        {
            Course course = (Course) _resolver.resolveById(courseId);
            String code = course.getElpCode();
            
            if (remoteCourses.contains(course.getElpCode()))
            {
                // already linked: the remaining remote courses are the ones to add
                remoteCourses.remove(code);
                
                // course order
                orderedCL.set(orderedCL.indexOf(code), courseId);
            }
            else
            {
                // the course is no more linked to this course, so send a warning for manual deletion
                String warn = "L'ELP " + code + " n'est plus liée à la liste " + syncCode + ", elle devra être supprimée manuellement.";
                report.warn(warn);
                logger.warn(warn);
                
                // Unlinked courses are not in the remote list, so they are appended after all
                // remote positions and end up last.
                orderedCL.add(courseId);
            }
        }
        
        // if Apogee prevails, all remaining elements must be added
        if (Config.getInstance().getValueAsBoolean("odf.sync.apogee.prevails"))
        {
            for (String elpCode : remoteCourses)
            {
                Course course = importOrGetCourse(elpCode, lang, report);
                
                if (course != null)
                {
                    courseList.addCourse(course.getId());
                    String info = "L'ELP " + elpCode + " a été ajouté à la liste " + syncCode;
                    report.info(info);
                    logger.info(info);
                    hasChanges = true;
                    
                    // Overwrites the slot still holding the ELP code with the new content ID, so
                    // the imported course keeps its remote position.
                    orderedCL.set(orderedCL.indexOf(elpCode), course.getId());
                }
            }
            
            // reorder the courses following the remote order
            for (String courseId : orderedCL)
            {
                // Only entries already replaced by a content ID are reordered. ELP codes whose
                // import returned null stay as raw codes and are skipped, so they never reach
                // orderCourseBefore.
                if (courseId.startsWith("courseContent://"))
                {
                    courseList.orderCourseBefore(courseId, null);
                }
            }
        }
         

        // save the course list
        if (courseList.needsSave())
        {
            courseList.saveChanges();
        }
        report.info("Synchronisation de la liste d'ELP " + syncCode + " terminée");

        return hasChanges;
    }
    
    private boolean _isLockedContent(LockableDaltaliaObject content)
    {
        // A lock blocks synchronization only when someone other than the current user holds it.
        // With no current user, any lock blocks.
        boolean isLocked = content.isLocked();
        if (isLocked)
        {
            String user = _currentUserProvider.getUser();
            if (user != null)
            {
                isLocked = !LockHelper.isLockOwner(content, user);
            }
        }
        return isLocked;
    }
}
