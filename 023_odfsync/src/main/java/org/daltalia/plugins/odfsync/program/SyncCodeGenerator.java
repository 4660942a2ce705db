/*
 * Streams a one-element XML document holding the synchronization code of the repository object
 * whose id arrives in the "parent-context" map of the object model. The resolver looked up in
 * service is used by generate to load that object, and the object's concrete type picks which
 * getter supplies the code, so service must run before generate.
 */
package org.daltalia.plugins.odfsync.program;

import java.io.IOException;
import java.util.Map;

import org.daltalia.odf.course.Course;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.person.Person;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Extract code depending on the context of this generator.
 */
public class SyncCodeGenerator extends ServiceableGenerator
{

    /**
     * Set once in service and used in generate to turn the content id into a repository object.
     */
    protected DaltaliaObjectResolver _resolver;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);

        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
    }

    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        // The id comes from the "parent-context" entry of the object model, cast to a string-keyed
        // map; a null or empty id gives a document with no code element.
        Map<String, Object> jsParameters = (Map<String, Object>) objectModel.get("parent-context");
        String contentId = (String) jsParameters.get("id");

        contentHandler.startDocument();
        if (StringUtils.isNotEmpty(contentId))
        {
            DaltaliaObject object = _resolver.resolveById(contentId);
            // Type tests run in this order and only the first match writes a code element; a null
            // or unmatched object leaves the document empty.
            if (object instanceof SubProgram)
            {
                XMLUtils.createElement(contentHandler, "code", ((SubProgram) object).getCode());
            }
            else if (object instanceof Program)
            {
                XMLUtils.createElement(contentHandler, "code", ((Program) object).getCode());
            }
            else if (object instanceof Container)
            {
                XMLUtils.createElement(contentHandler, "code", ((Container) object).getCode());
            }
            else if (object instanceof Course)
            {
                // Courses supply their code through getElpCode rather than getCode.
                XMLUtils.createElement(contentHandler, "code", ((Course) object).getElpCode());
            }
            else if (object instanceof OrgUnit)
            {
                XMLUtils.createElement(contentHandler, "code", ((OrgUnit) object).getCode());
            }
            else if (object instanceof Person)
            {
                // For people the login is written under the same code element name.
                XMLUtils.createElement(contentHandler, "code", ((Person) object).getLogin());
            }
        }
        // Reached on every path that does not throw, so the document is closed even when nothing
        // was written.
        contentHandler.endDocument();
    }
}
