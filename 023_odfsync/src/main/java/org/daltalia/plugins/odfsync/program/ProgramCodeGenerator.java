/*
 * Emits a SAX document holding at most one code element: the program code of the content whose id
 * is given in the flow's parent context. A program gives its own code, and a container or
 * subprogram gives the code of its parent program. Any other case yields an empty document.
 */
package org.daltalia.plugins.odfsync.program;

import java.io.IOException;
import java.util.Map;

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
 * Generates code XML information
 */
public class ProgramCodeGenerator extends ServiceableGenerator
{
    /** the resolver */
    protected DaltaliaObjectResolver _resolver;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        // The resolver that generate uses to load the content by id.
        this._resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
    }
    
	public void generate() throws IOException, SAXException, ProcessingException
	{
    	Map<String, Object> jsParameters = (Map<String, Object>) objectModel.get("parent-context");
		String contentId = (String) jsParameters.get("id");

        // startDocument and endDocument always bracket the output, whatever the id resolves to.
        contentHandler.startDocument();
		
		// An empty or missing id skips resolution but still produces a well-formed empty document.
		if (StringUtils.isNotEmpty(contentId))
		{
		    DaltaliaObject object = _resolver.resolveById(contentId);
		    
		    if (object instanceof Program)
    		{
    		    XMLUtils.createElement(contentHandler, "code", ((Program) object).getCode());
    		}
    		else if (object instanceof Container)
    		{
    		    XMLUtils.createElement(contentHandler, "code", ((Container) object).getParentProgram().getCode());
    		}
    		else if (object instanceof SubProgram)
    		{
    		    XMLUtils.createElement(contentHandler, "code", ((SubProgram) object).getParentProgram().getCode());
    		}
		}
		
        contentHandler.endDocument();
	}
}
