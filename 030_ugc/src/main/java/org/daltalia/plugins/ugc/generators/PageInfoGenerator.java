/*
 * Emits a small page-info XML document about the page stored on the request. When a Page is
 * present under the Page class name attribute, it adds a has-captcha element whose value comes
 * from PageHelper. Otherwise the element is left empty.
 */
package org.daltalia.plugins.ugc.generators;

import java.io.IOException;

import org.daltalia.web.cache.PageHelper;
import org.daltalia.web.pageaccess.PageAccessManager;
import org.daltalia.web.repository.page.Page;
import org.daltalia.web.site.SiteConfigurationExtensionPoint;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Generate information of the current page in xml
 */
public class PageInfoGenerator extends ServiceableGenerator
{
    /** Avalon role */
    protected PageAccessManager _accessManager;
    /** Avalon role */
    protected SiteConfigurationExtensionPoint _siteConfiguration;
    /** Avalon role */
    protected PageHelper _pageHelper;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);

        // The components are looked up once here and kept for every later generate call.
        _accessManager = (PageAccessManager) smanager.lookup(PageAccessManager.ROLE);
        _siteConfiguration = (SiteConfigurationExtensionPoint) smanager.lookup(SiteConfigurationExtensionPoint.ROLE);
        _pageHelper = (PageHelper) smanager.lookup(PageHelper.ROLE);
    }

    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);

        contentHandler.startDocument();
        XMLUtils.startElement(contentHandler, "page-info");
        // The page is read from the request attribute keyed by the Page class name. It is absent
        // when no page was set on this request.
        Page page = (Page) request.getAttribute(Page.class.getName());
        if (page != null)
        {
            // String.valueOf turns the boolean into the text "true" or "false".
            XMLUtils.createElement(contentHandler, "has-captcha", String.valueOf(_pageHelper.isCaptchaRequired(page)));
        }
        XMLUtils.endElement(contentHandler, "page-info");
        contentHandler.endDocument();
    }
}
