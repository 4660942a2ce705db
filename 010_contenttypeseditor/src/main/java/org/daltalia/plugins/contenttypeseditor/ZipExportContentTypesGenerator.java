/*
 * Writes XML in Cocoon's zip-archive namespace listing one entry per content type. Each entry
 * carries a file name and a cocoon: source URL for a spreadsheet of that type, optionally for one
 * view. The requested ids are deduplicated in a set, and when none are given every registered
 * content type is listed. Output order follows the set's iteration order.
 */
package org.daltalia.plugins.contenttypeseditor;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.core.util.I18nUtils;
import org.daltalia.core.util.URIUtils;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Export a zip that contains for each content type an excel file. 
 */
public class ZipExportContentTypesGenerator extends ServiceableGenerator
{
    /** The request parameter name for the requested content types, consisting the ids of the content types. */
    public static final String PARAMETER_CONTENTTYPE_IDS = "contenttype-ids";

    /** The request parameter name for the requested content type view.*/
    public static final String PARAMETER_VIEW_NAME = "viewName";

    private ContentTypeExtensionPoint _contentTypeEP;
    private I18nUtils _i18nUtils;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);

        _contentTypeEP = (ContentTypeExtensionPoint) smanager.lookup(ContentTypeExtensionPoint.ROLE);
        _i18nUtils = (I18nUtils) smanager.lookup(I18nUtils.ROLE);
    }

    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
        // May be null when the parameter is absent, which selects every content type below.
        String[] contentTypeIds = request.getParameterValues(PARAMETER_CONTENTTYPE_IDS);
        String viewName = request.getParameter(PARAMETER_VIEW_NAME);

        Set<String> contentTypeSet = new HashSet<>();
        
        if (contentTypeIds != null)
        {
            for (String contentTypeId : contentTypeIds)
            {
                // A blank id rejects the request before any SAX event is sent.
                if (StringUtils.isBlank(contentTypeId))
                {
                    throw new IllegalArgumentException("Missing or empty '" + PARAMETER_CONTENTTYPE_IDS + "' parameter to export content type");
                }
    
                contentTypeSet.add(contentTypeId);
            }
        }
        else
        {
            // The extension point's id set is used as is, and is only read here.
            contentTypeSet = _contentTypeEP.getExtensionsIds();
        }

        contentHandler.startDocument();
        // The prefix mapping brackets the archive element and is ended after it, as SAX requires.
        contentHandler.startPrefixMapping("zip", "http://apache.org/cocoon/zip-archive/1.0");
        XMLUtils.startElement(contentHandler, "http://apache.org/cocoon/zip-archive/1.0", "archive");
        for (String id : contentTypeSet)
        {
            ContentType contentType = _contentTypeEP.getExtension(id);
            AttributesImpl attrs = new AttributesImpl();

            String translatedLabel = _i18nUtils.translate(contentType.getLabel());
            // For example, a translated label "Article" with view "main" gives "Article-main.xls",
            // and with no view it gives "Article.xls". If translation fails, the label's string
            // form is used instead.
            final String fileName = (translatedLabel == null ? contentType.getLabel() : translatedLabel) + (StringUtils.isEmpty(viewName) ? "" : "-" + viewName) + ".xls";
            
            attrs.addCDATAAttribute("name", fileName);
            // The parameter names match those that ExportContentTypeAction reads ("contenttype-id"
            // and "viewName"). Values are encoded so special characters in ids or view names do
            // not break the query string.
            String src = "cocoon:/export/content-type.xls?contenttype-id=" + URIUtils.encodeParameter(contentType.getId());
            if (StringUtils.isNotEmpty(viewName))
            {
                src += "&viewName=" + URIUtils.encodeParameter(viewName);
            }
            attrs.addCDATAAttribute("src", src);
            
            // Each entry is left empty; its content is taken from the src URL.
            XMLUtils.startElement(contentHandler, "http://apache.org/cocoon/zip-archive/1.0", "entry", attrs);
            XMLUtils.endElement(contentHandler, "http://apache.org/cocoon/zip-archive/1.0", "entry");
        }
        XMLUtils.endElement(contentHandler, "http://apache.org/cocoon/zip-archive/1.0", "archive");
        contentHandler.endPrefixMapping("zip");
        contentHandler.endDocument();
    }
}
