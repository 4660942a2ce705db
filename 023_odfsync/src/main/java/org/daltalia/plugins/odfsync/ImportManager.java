package org.daltalia.plugins.odfsync;

import com.opensymphony.workflow.WorkflowException;

import java.util.List;
import java.util.Map;

import org.daltalia.cms.repository.Content;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.courselist.CourseListContainer;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.apache.avalon.framework.logger.Logger;

/**
 * This interface is used by components which manages the import of ODF items.
 */
public interface ImportManager
{
    /**
     * Import list of programs from apogee
     * @param cursus the cursus to import
     * @param catalog the catalog of the import
     * @param report the report to update
     * @param logger the logger
     * @return the list of the programs (created or modified) 
     * @throws DaltaliaRepositoryException if an error occurred
     * @throws WorkflowException if an error occurred
     */
    public List<Program> importPrograms(RemoteItem cursus, String catalog, SynchronizationReport report, Logger logger) throws DaltaliaRepositoryException, WorkflowException;
    
    /**
     * Import a course from apogee
     * @param element the element to import
     * @param catalog the catalog of the import
     * @param report the report to update
     * @return the imported course
     * @throws DaltaliaRepositoryException if an error occurred
     * @throws WorkflowException if an error occurred
     */
    public Course importCourse(RemoteItem element, String catalog, SynchronizationReport report) throws DaltaliaRepositoryException, WorkflowException;
    
    /**
     * Import an org unit from apogee
     * @param department the department to import
     * @param report the report to update
     * @return the imported OrgUnit
     * @throws DaltaliaRepositoryException if an error occurred
     * @throws WorkflowException if an error occurred
     */
    public OrgUnit importOrgUnit(RemoteItem department, SynchronizationReport report) throws DaltaliaRepositoryException, WorkflowException;
    
    /**
     * Import a course list from apogee
     * @param element the element to import
     * @param parent the parent in which import
     * @param report the report to update
     * @return the imported course list
     * @throws DaltaliaRepositoryException if an error occurred
     * @throws WorkflowException if an error occurred
     */
    public CourseList importCourseList(RemoteItem element, CourseListContainer parent, SynchronizationReport report) throws DaltaliaRepositoryException, WorkflowException;
    
    /**
     * Import a container from apogee
     * @param element the element to import
     * @param parent the parent in which import
     * @param report the report to update
     * @return the imported container
     * @throws DaltaliaRepositoryException if an error occurred
     * @throws WorkflowException if an error occurred
     */
    public Container importContainer(RemoteItem element, Content parent, SynchronizationReport report) throws DaltaliaRepositoryException, WorkflowException;
    
    /**
     * Import a subprogram from apogee
     * @param sousCursus the element to import
     * @param parent the parent in which import
     * @param report the report to update
     * @return the imported sub program
     * @throws DaltaliaRepositoryException if an error occurred
     * @throws WorkflowException if an error occurred
     */
    public SubProgram importSubProgram(RemoteItem sousCursus, Content parent, SynchronizationReport report) throws DaltaliaRepositoryException, WorkflowException;
    
    /**
     * Search (distant) cursus
     * @param parameters the parameters of the search
     * @return the SearchRemoteCursus
     */
    public List<? extends SearchRemoteItem> searchRemotePrograms(Map<String, String> parameters);
    
    /**
     * Search (distant) courses
     * @param parameters the parameters of the search
     * @return the SearchRemoteCourses
     */
    public List<? extends SearchRemoteItem> searchRemoteCourses(Map<String, String> parameters);
    
    /**
     * Search (distant) courseLists
     * @param parameters the parameters of the search
     * @return the SearchRemoteCourses
     */
    public List<? extends SearchRemoteItem> searchRemoteCourseLists(Map<String, String> parameters);
    
    /**
     * Search (distant) containers
     * @param parameters the parameters of the search
     * @return the SearchRemoteCourses
     */
    public List<? extends SearchRemoteItem> searchRemoteContainers(Map<String, String> parameters);
    
    /**
     * Search (distant) sub cursus
     * @param parameters the parameters of the search
     * @return the SearchRemoteCursus
     */
    public List<? extends SearchRemoteItem> searchRemoteSubPrograms(Map<String, String> parameters);
    
    /**
     * Search (distant) departments
     * @param parameters the parameters of the search
     * @return the RemoteItem
     */
    public List<? extends SearchRemoteItem> searchRemoteOrgUnits(Map<String, String> parameters);
    
    /**
     * Get the distant Cursus
     * @param parameters the parameters of the search
     * @return the RemoteItem
     */
    public RemoteItem getRemoteProgram(Map<String, String> parameters);
    
    /**
     * Get the distant Course
     * @param parameters the parameters of the search
     * @return the RemoteItem
     */
    public RemoteItem getRemoteCourse(Map<String, String> parameters);
    
    /**
     * Get the distant CourseList
     * @param parameters the parameters of the search
     * @return the RemoteItem
     */
    public RemoteItem getRemoteCourseList(Map<String, String> parameters);
    
    /**
     * Get the distant Container
     * @param parameters the parameters of the search
     * @return the RemoteItem
     */
    public RemoteItem getRemoteContainer(Map<String, String> parameters);
    
    /**
     * Get the distant SubProgram
     * @param parameters the parameters of the search
     * @return the RemoteItem
     */
    public RemoteItem getRemoteSubProgram(Map<String, String> parameters);
    
    /**
     * Get the distant Department
     * @param parameters the parameters of the search
     * @return the RemoteItem
     */
    public RemoteItem getRemoteOrgUnit(Map<String, String> parameters);
    
    /**
     * Get the local cursus
     * @param parameters the parameters of filtering
     * @param catalog the catalog
     * @return the local cursus
     */
    public Program getLocalProgram(Map<String, String> parameters, String catalog);
    
    /**
     * Get the local Course
     * @param parameters the parameters of search
     * @param catalog the catalog
     * @return the local course
     */
    public Course getLocalCourse(Map<String, String> parameters, String catalog);
    
    /**
     * Get the local Course
     * @param parameters the parameters of search
     * @return the local course
     */
    public OrgUnit getLocalOrgUnit(Map<String, String> parameters);
    
    /**
     * Get the local Course
     * @param parameters the parameters of search
     * @param parent the parent
     * @return the local course
     */
    public Container getLocalContainer(Map<String, String> parameters, Content parent);
    
    /**
     * Get the local Course
     * @param parameters the parameters of search
     * @param parent the parent
     * @return the local course
     */
    public SubProgram getLocalSubProgram(Map<String, String> parameters, Content parent);
    
    /**
     * Get the local Course List
     * @param parameters the parameters of search
     * @param parent the parent
     * @return the local course list
     */
    public CourseList getLocalCourseList(Map<String, String> parameters, Content parent);
}
