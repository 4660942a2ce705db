package org.daltalia.plugins.odfweb.repository;

import org.daltalia.cms.repository.Content;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.config.Config;
import org.daltalia.web.URIPrefixHandler;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Helper to management of ODF pages url generation.
 */
public class OdfPagePathHelper extends AbstractLogEnabled implements Component, Serviceable, Initializable
{
    /**
     * This is set by initialize(). Every static method below dereferences it, so they may only be
     * called once the component has been initialized, or a NullPointerException follows.
     */
    private static OdfPagePathHelper _instance;
    
    private DaltaliaObjectResolver _daltaliaResolver;
    private OdfPagePathResolver _odfPageResolver;
    private URIPrefixHandler _prefixHandler;
    
    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        _daltaliaResolver = (DaltaliaObjectResolver) serviceManager.lookup(DaltaliaObjectResolver.ROLE);
        _odfPageResolver = (OdfPagePathResolver) serviceManager.lookup(OdfPagePathResolver.ROLE);
        _prefixHandler = (URIPrefixHandler) serviceManager.lookup(URIPrefixHandler.ROLE);
    }
    
    @Override
    public void initialize() throws Exception
    {
        // Publishes this component to the static accessors. A later initialization replaces the
        // earlier instance.
        _instance = this;
    }
    
    /**
     * Get the program path from the program id for the default site
     * @param language the language of the page
     * @param programId the id of the program
     * @return the path of the page
     */
    public static String getProgramPath(String language, String programId)
    {
        // Links always point to the ODF site named by the "odf.web.site.name" configuration
        // parameter, whatever site asked for them.
        String odfSiteName = Config.getInstance().getValueAsString("odf.web.site.name");
        
        // A ClassCastException is thrown if the id resolves to something other than a program.
        Program program = (Program) _instance._daltaliaResolver.resolveById(programId);
        String path = _instance._odfPageResolver.getPath(odfSiteName, language, program);

        // The resolver path has no leading slash, so the separator is added here. For example,
        // prefix "/site" and path "fr/odf/l/d/p" give "/site/fr/odf/l/d/p.html". If the site has
        // no ODF root page the path is empty, which gives "/site/.html".
        String resultPath = _instance._prefixHandler.getUriPrefix(odfSiteName) + '/' + path + ".html";
        return resultPath;
    }
    
    /**
     * Get the sub program path from the sub program id for the default site
     * @param language the language of the page
     * @param subProgramId the id of the sub program
     * @return the path of the page
     */
    public static String getSubProgramPath(String language, String subProgramId)
    {
        String odfSiteName = Config.getInstance().getValueAsString("odf.web.site.name");
        
        SubProgram subProgram = (SubProgram) _instance._daltaliaResolver.resolveById(subProgramId);
        String path = _instance._odfPageResolver.getPath(odfSiteName, language, subProgram);

        String resultPath = _instance._prefixHandler.getUriPrefix(odfSiteName) + '/' + path + ".html";
        return resultPath;
    }
    
    /**
     * Get the course path from the course id for the default site
     * @param language the language of the page
     * @param courseId the id of the course
     * @param parentId the parent id of the course
     * @return the path of the page
     */
    public static String getCoursePath(String language, String courseId, String parentId)
    {
        String odfSiteName = Config.getInstance().getValueAsString("odf.web.site.name");
        
        Course course = (Course) _instance._daltaliaResolver.resolveById(courseId);
        // The parent decides whether the course path hangs under a program or a sub program.
        Content parent = (Content) _instance._daltaliaResolver.resolveById(parentId);
        String path = _instance._odfPageResolver.getPath(odfSiteName, language, course, parent);

        String resultPath = _instance._prefixHandler.getUriPrefix(odfSiteName) + '/' + path + ".html";
        return resultPath;
    }
    
    /**
     * Get the program path from the program id for a source site
     * @param siteName the name of the site
     * @param language the language of the page
     * @param originalPath the original path
     * @param programId the id of the program
     * @return the path of the page
     */
    public static String getProgramPath(String siteName, String language, String originalPath, String programId)
    {
        String odfSiteName = Config.getInstance().getValueAsString("odf.web.site.name");        
        String path = _instance._prefixHandler.getUriPrefix(odfSiteName);
        
        // When the caller is the ODF site itself, the given original path is reused under the
        // language and nothing is resolved. The program id is only read in the other branch.
        if (siteName.equals(odfSiteName))
        {
            path = path + '/' + language + '/' + originalPath + ".html";
        }
        else
        {
            // From any other site, the canonical page path on the ODF site is computed, so the
            // link leaves the calling site.
            Program program = (Program) _instance._daltaliaResolver.resolveById(programId);
            String programPath = _instance._odfPageResolver.getPath(odfSiteName, language, program);
            path = path + '/' + programPath + ".html";
        }
        return path;
    }    
    
    /**
     * Get the sub program path from the sub program id for a source site
     * @param siteName the name of the site
     * @param language the language of the page
     * @param originalPath the original path
     * @param subProgramId the id of the sub program
     * @return the path of the page
     */    
    public static String getSubProgramPath(String siteName, String language, String originalPath,  String subProgramId)
    {
        String odfSiteName = Config.getInstance().getValueAsString("odf.web.site.name");
        
        String path = _instance._prefixHandler.getUriPrefix(odfSiteName);
    
        // Same rule as for programs: the original path on the ODF site, the resolved path
        // elsewhere.
        if (siteName.equals(odfSiteName))
        {
            path = path + '/' + language + '/' + originalPath + ".html";
        }
        else
        {
            SubProgram subProgram = (SubProgram) _instance._daltaliaResolver.resolveById(subProgramId);
            String subProgramPath = _instance._odfPageResolver.getPath(odfSiteName, language, subProgram);
            path = path + '/' + subProgramPath + ".html";
        }
        
        return path;
    }
    
    /**
     * Get the course path from the course id for a source site
     * @param siteName the name of the site
     * @param language the language of the page
     * @param originalPath the original path
     * @param courseId the id of the course
     * @param parentId the parent id of the course
     * @return the path of the page
     */
    public static String getCoursePath(String siteName, String language, String originalPath,  String courseId, String parentId)
    {
        String odfSiteName = Config.getInstance().getValueAsString("odf.web.site.name");        
        String path = _instance._prefixHandler.getUriPrefix(odfSiteName);
    
        // Same rule as for programs. The parent id is only resolved when the caller is another
        // site.
        if (siteName.equals(odfSiteName))
        {
            path = path + '/' + language + '/' + originalPath + ".html";
        }
        else
        {
            Course course = (Course) _instance._daltaliaResolver.resolveById(courseId);
            Content parent = (Content) _instance._daltaliaResolver.resolveById(parentId);
            
            String coursePath = _instance._odfPageResolver.getPath(odfSiteName, language, course, parent);
            path = path + '/' + coursePath + ".html";
        }
        return path;
    }
    
}
