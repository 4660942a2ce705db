/*
 * Outputs the persons the person content type finds for an optional pattern, as a persons element
 * containing one person element with dn and name attributes per entry. Pattern and limit come from
 * sitemap parameters, and the search and its result size are left to the content type's
 * getPersons.
 */
package org.daltalia.plugins.mypage.person;

import java.io.IOException;
import java.util.Map;

import org.daltalia.plugins.mypage.contenttype.LdapPersonContentType;
import org.daltalia.plugins.mypage.contenttype.PersonContentTypeRetriever;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Generates the list of persons registered in the "Person" content type contribution
 */
public class PersonSearchGenerator extends ServiceableGenerator
{
    /**
     * Default number of persons requested when no "limit" parameter is given.
     */
    private static final int _MAX_RESULTS = 100;

    /** The person content type retriever */
    protected PersonContentTypeRetriever _personContentTypeRetriever;
    
    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        super.service(serviceManager);
        // The retriever supplies the content type that performs the directory search.
        _personContentTypeRetriever = (PersonContentTypeRetriever) serviceManager.lookup(PersonContentTypeRetriever.ROLE);
    }
    
    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        String pattern = parameters.getParameter("pattern", null);
        // An empty pattern is turned into null, so it is passed the same way as an absent one.
        pattern = StringUtils.defaultIfEmpty(pattern, null);
        int limit = parameters.getParameterAsInteger("limit", _MAX_RESULTS);
        
        LdapPersonContentType contentType = _personContentTypeRetriever.getPersonContentType();
        // The returned map is keyed by DN with the display name as value.
        Map<String, String> persons = contentType.getPersons(pattern, limit);
        
        contentHandler.startDocument();
        
        XMLUtils.startElement(contentHandler, "persons");
        
        // Elements follow the map's own iteration order; no sorting is applied here.
        for (String dn : persons.keySet())
        {
            String name = persons.get(dn);

            AttributesImpl atts = new AttributesImpl();
            atts.addCDATAAttribute("dn", dn);
            atts.addCDATAAttribute("name", name);
            XMLUtils.createElement(contentHandler, "person", atts);
        }
        
        XMLUtils.endElement(contentHandler, "persons");
        
        contentHandler.endDocument();
    }
}
