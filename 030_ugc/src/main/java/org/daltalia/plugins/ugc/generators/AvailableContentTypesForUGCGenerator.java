package org.daltalia.plugins.ugc.generators;

import java.io.IOException;
import java.util.Set;

import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.web.repository.page.ContentTypesAssignmentHandler;
import org.daltalia.web.repository.site.Site;
import org.daltalia.web.repository.site.SiteManager;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Generates a list of content types (the ID and a label for each of them)
 * available for the requested site, or all content types when no site is given.
 * Only content types having both "title" and "content" metadata are listed.
 */
public class AvailableContentTypesForUGCGenerator extends ServiceableGenerator
{
    /** The content types assignment handler. */
    protected ContentTypesAssignmentHandler _cTypeHandler;
    /** The site manager. */
    protected SiteManager _siteManager;
    /** The context. */
    protected Context _context;

    /** Do we want to include also private content types that are usually not showed ?*/ 
    protected boolean _includePrivate;    

    /** The content type extension point */
    protected ContentTypeExtensionPoint _cTypeExtPt;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);

        _cTypeHandler = (ContentTypesAssignmentHandler) smanager.lookup(ContentTypesAssignmentHandler.ROLE);
        _siteManager = (SiteManager) smanager.lookup(SiteManager.ROLE);
        _cTypeExtPt = (ContentTypeExtensionPoint) smanager.lookup(ContentTypeExtensionPoint.ROLE);
    }

    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        boolean includePrivate = parameters.getParameterAsBoolean("include-private", false);
        Request request = ObjectModelHelper.getRequest(objectModel);
        String siteName = request.getParameter("siteName");
        
        this.contentHandler.startDocument();
        XMLUtils.startElement(this.contentHandler, "content-types");
        
        if (siteName != null)
        {
            Site site = _siteManager.getSite(siteName);
            Set<String> cTypeIds = _cTypeHandler.getAvailableContentTypes(site, includePrivate); 
            
            for (String cTypeId : cTypeIds)
            {
                saxContentType(cTypeId);
            }            
        }
        else 
        {
            Set<String> cTypeIds = _cTypeExtPt.getExtensionsIds();
            
            for (String cTypeId : cTypeIds)
            {
                saxContentType(cTypeId);
            } 
        }
        
        XMLUtils.endElement(this.contentHandler, "content-types");
        this.contentHandler.endDocument();
    }

    /**
     * SAX a content type if it has "content" and "title" metadata
     * @param cTypeId The content type id
     * @throws SAXException if an error occurs while saxing
     */
    protected void saxContentType(String cTypeId) throws SAXException 
    {
        ContentType cType = _cTypeExtPt.getExtension(cTypeId);
        if (cType.getMetadataDefinition("content") != null && cType.getMetadataDefinition("title") != null)
        {
	        AttributesImpl attr = new AttributesImpl();
	        attr.addCDATAAttribute("id", cTypeId);
	        
	        XMLUtils.startElement(this.contentHandler, "content-type", attr);
	        cType.getLabel().toSAX(this.contentHandler);
	        XMLUtils.endElement(this.contentHandler, "content-type");
        }
    }
}
