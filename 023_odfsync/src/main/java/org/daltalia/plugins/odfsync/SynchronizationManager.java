package org.daltalia.plugins.odfsync;

import org.daltalia.odf.course.Course;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.program.Program;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.apache.avalon.framework.logger.Logger;

/**
 * This interface is used by components which manages the synchronization of ODF items.
 */
public interface SynchronizationManager
{
    /**
     * Synchronize all imported programs from apogee
     * @param report the report
     * @param logger the logger
     */
    public void synchronizePrograms(SynchronizationReport report, Logger logger);
    
    /**
     * Synchronize an imported program from apogee
     * @param syncCode the code of the program to synchronize
     * @param program the program to synchronize
     * @param report the report to update
     * @param logger the logger
     * @return true if it is a success
     * @throws DaltaliaRepositoryException if an error occurred
     */
    public boolean synchronizeProgram(String syncCode, Program program, SynchronizationReport report, Logger logger) throws DaltaliaRepositoryException;
    
    /**
     * Validate that the 'syncCode' can be used for a synchronization from apogee
     * @param syncCode the code
     * @return true if it is OK to use 'syncCode'
     */
    public boolean validateProgramSyncCode(String syncCode);
    
    /**
     * Synchronize all imported courses from apogee
     * @param report the report
     * @param logger the logger
     */
    public void synchronizeCourses(SynchronizationReport report, Logger logger);
    
    /**
     * Synchronize an imported course from apogee
     * @param syncCode the code of the course to synchronize
     * @param course the course to synchronize
     * @param report the report to update
     * @param logger the logger
     * @return true if it is a success
     */
    public boolean synchronizeCourse(String syncCode, Course course, SynchronizationReport report, Logger logger);
    
    /**
     * Validate that the 'syncCode' can be used for a synchronization from apogee
     * @param syncCode the code
     * @return true if it is OK to use 'syncCode'
     */
    public boolean validateCourseSyncCode(String syncCode);
    
    /**
     * Synchronize all imported organization units from apogee
     * @param rootOU the root org unit
     * @param report the report
     * @param logger the logger
     */
    public void synchronizeOrgUnits(OrgUnit rootOU, SynchronizationReport report, Logger logger);
    
    /**
     * Synchronize an imported organization unit from apogee
     * @param syncCode the code of the org unit to synchronize
     * @param orgUnit the orgUnit to synchronize
     * @param report the report to update
     * @param logger the logger
     * @return true if it is a success
     */
    public boolean synchronizeOrgUnit(String syncCode, OrgUnit orgUnit, SynchronizationReport report, Logger logger);
    
    /**
     * Synchronize the root organization unit from apogee
     * @param syncCode the code
     * @param rootOU the local root org unit
     * @param report the report
     * @param logger the logger
     * @return true if it is a success
     */
    public boolean synchronizeRootOrgUnit(String syncCode, OrgUnit rootOU, SynchronizationReport report, Logger logger);
    
    /**
     * Validate that the 'syncCode' can be used for a synchronization from apogee
     * @param syncCode the code
     * @return true if it is OK to use 'syncCode'
     */
    public boolean validateOrgUnitSyncCode(String syncCode);
}
