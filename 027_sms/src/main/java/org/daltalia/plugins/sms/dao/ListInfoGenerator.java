/*
 * Streams an XML description of several subscriber lists, one list element per id supplied by the
 * calling flow. The service method looks up the object resolver, user provider and rights manager
 * once. Generate then reads the ids from the flow's "parent-context" map, resolves each one, and
 * copies its title and description into attributes.
 */
package org.daltalia.plugins.sms.dao;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.right.RightsManager;
import org.daltalia.runtime.user.CurrentUserProvider;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * sitemap generator.
 * Return informations about a list to display in the admin subscribers interface.
 */
public class ListInfoGenerator extends ServiceableGenerator
{
    
    /** Resolver of DaltaliaObject. */
    protected DaltaliaObjectResolver _resolver;
    
    /** The rights manager. */
    protected RightsManager _rightsManager;
    
    /** The user provider. */
    protected CurrentUserProvider _userProvider;
    
    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        // The base generator must receive the manager first, because it keeps the manager for its
        // own lookups and release.
        super.service(serviceManager);
        
        _resolver = (DaltaliaObjectResolver) serviceManager.lookup(DaltaliaObjectResolver.ROLE);
        _userProvider = (CurrentUserProvider) serviceManager.lookup(CurrentUserProvider.ROLE);
        _rightsManager = (RightsManager) serviceManager.lookup(RightsManager.ROLE);
    }
    
    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        // The flow must put a "parent-context" map into the object model. If that map is absent,
        // reading the "id" entry from it throws a NullPointerException.
        Map<String, Object> jsParameters = (Map<String, Object>) objectModel.get("parent-context");
        
        // The "id" entry must be a List of id strings. An empty list produces an infos element
        // that wraps an empty lists element.
        List<String> listIDs = (List<String>) jsParameters.get("id");
        
        contentHandler.startDocument();
        
        XMLUtils.startElement(contentHandler, "infos");
        XMLUtils.startElement(contentHandler, "lists");
        for (String id : listIDs)
        {
            // Every id must resolve to a JCRSubscribersList. Any other object type makes this cast
            // throw a ClassCastException and ends the document partway.
            JCRSubscribersList list = (JCRSubscribersList) _resolver.resolveById(id);

            AttributesImpl attr = new AttributesImpl();
            attr.addCDATAAttribute("id", id);
            attr.addCDATAAttribute("label", list.getTitle());
            attr.addCDATAAttribute("desc", list.getDescription());
            XMLUtils.createElement(contentHandler, "list", attr);
        }
        // The elements close in the reverse order they were opened (lists, then infos), which
        // keeps the SAX stream well formed.
        XMLUtils.endElement(contentHandler, "lists");
        XMLUtils.endElement(contentHandler, "infos");
        
        contentHandler.endDocument();
        
        
    }

}
