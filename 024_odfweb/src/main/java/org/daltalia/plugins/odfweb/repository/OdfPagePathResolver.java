package org.daltalia.plugins.odfweb.repository;

import java.util.List;

import org.daltalia.cms.repository.Content;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.web.repository.page.Page;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Component to resolve the path of ODF pages.
 */
public class OdfPagePathResolver extends AbstractLogEnabled implements Component, Serviceable
{
    /** Avalon Role */
    public static final String ROLE = OdfPagePathResolver.class.getName();
    
    /** Resolver of DaltaliaObject */
    protected DaltaliaObjectResolver _daltaliaResolver;
    /** Handler of the root page of odf site */
    protected OdfRootPageHandler _odfRootPageHandler;
    
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        _daltaliaResolver = (DaltaliaObjectResolver) serviceManager.lookup(DaltaliaObjectResolver.ROLE);
        _odfRootPageHandler = (OdfRootPageHandler) serviceManager.lookup(OdfRootPageHandler.ROLE);
    }
    
    /**
     * Get the path of a program
     * @param siteName the name of the site
     * @param language the language
     * @param program the program
     * @return the path of the page
     */
    public String getPath(String siteName, String language, Program program)
    {
        // The result is an empty string when the site has no ODF root page for this language.
        StringBuilder buff = new StringBuilder();
        
        Page rootPage = _odfRootPageHandler.getOdfRootPage(siteName, language);
        if (rootPage != null)
        {
            String degree = program.getDegree();
            String domain = program.getDomain();
            String name = program.getName();
            
            // The result has no leading slash. For example, language "fr", root path "odf", degree
            // "l", domain "d" and name "p" give "fr/odf/l/d/p".
            buff.append(language).append('/')
                .append(rootPage.getPathInSitemap()).append('/')
                .append(degree).append('/')
                .append(domain).append('/')
                .append(name);
        }
        
        return buff.toString();
    }
    
    /**
     * Get the path of a sub program
     * @param siteName the name of the site
     * @param language the language
     * @param subProgram the sub program
     * @return the path of the page
     */
    public String getPath(String siteName, String language, SubProgram subProgram)
    {
        // The direct parent must be a Program, otherwise the cast fails. The sub program name
        // becomes one extra segment: "fr/odf/l/d/p/sp".
        Program program = (Program) subProgram.getParent();
        String path = getPath(siteName, language, program) + '/' + subProgram.getName();
        
        return path;
    }
    
    /**
     * Get the path of a course
     * @param siteName the name of the site
     * @param language the language
     * @param course the course
     * @param parent the parent where the course is located
     * @return the path of the page
     */
    public String getPath(String siteName, String language, Course course, Content parent)
    {
        // When the parent is neither a SubProgram nor a Program, including null, the result starts
        // with '/' and holds only the course segment.
        String path = "";
        
        if (parent instanceof SubProgram)
        {
            path = getPath(siteName, language, (SubProgram) parent);
        }
        else if (parent instanceof Program)
        {
            path = getPath(siteName, language, (Program) parent);
        }
        
        // The course segment is name, dash, ELP code. For example, "c1" with code "X1" gives
        // "/c1-X1".
        path = path + '/' + course.getName() + '-' + course.getElpCode();
        
        return path;
    }
    
    /**
     * Get the path of a course
     * @param siteName the name of the site
     * @param language the language
     * @param course the course
     * @param parents the parents where the course is located
     * @return the path of the page
     */
    public String getPath(String siteName, String language, Course course, List<Content> parents)
    {
        StringBuilder path = new StringBuilder();
        
        // Each parent's path is appended in list order with no separator added between them.
        // Courses among the parents add only their own "/name-code" segment.
        for (Content parent : parents)
        {            
            if (parent instanceof SubProgram)
            {
                path.append(getPath(siteName, language, (SubProgram) parent));
            }
            else if (parent instanceof Program)
            {
                path.append(getPath(siteName, language, (Program) parent));
            }
            else if (parent instanceof Course)
            {
                // The cast picks the single-parent overload. With a null parent it returns only
                // "/name-code", so nested courses stack: [program, course c1-X1] gives
                // "fr/odf/l/d/p/c1-X1/c2-Y2".
                path.append(getPath(siteName, language, (Course) parent, (Content) null));
            }
        }
        
        path.append('/')
            .append(course.getName()).append('-').append(course.getElpCode());
        
        return path.toString();
    }
}
