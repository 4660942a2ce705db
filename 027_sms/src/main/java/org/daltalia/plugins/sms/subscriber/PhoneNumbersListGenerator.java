/*
 * Emits the phone numbers subscribed to one SMS list, each with its subscription date, as a
 * phoneNumbers XML document. The sitemap parameter "id" selects the list, and SubscribeDAO returns
 * a map from number to date. SQL failures are rethrown as a ProcessingException.
 */
package org.daltalia.plugins.sms.subscriber;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

import org.daltalia.plugins.sms.dao.SubscribeDAO;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * sitemap generator.
 * Return the list of phone numbers associated to a list
 */
public class PhoneNumbersListGenerator extends ServiceableGenerator
{

    /** The DAO to access the SMS subscribers database. */
    protected SubscribeDAO _subscribeDAO;

    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        super.service(serviceManager);

        _subscribeDAO = (SubscribeDAO) serviceManager.lookup(SubscribeDAO.ROLE);
    }

    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        // A missing "id" parameter defaults to the empty string instead of raising an error.
        String idList = this.parameters.getParameter("id", "");

        try
        {
            // The document starts before the query runs. If the DAO throws, the SAX stream is left
            // open and the ProcessingException ends generation.
            contentHandler.startDocument();

            XMLUtils.startElement(contentHandler, "phoneNumbers");

            HashMap<String, String> listNumber = _subscribeDAO.getPhoneNumbersFromList(idList);
            
            // The numbers come from a HashMap, so each distinct number appears once and the output
            // order is unspecified.
            for(String number : listNumber.keySet())
            {
                AttributesImpl attr = new AttributesImpl();
                attr.addCDATAAttribute("value", number);
                // The date is the DAO's string form of the row's Date column.
                attr.addCDATAAttribute("date", listNumber.get(number));
                XMLUtils.createElement(contentHandler, "phoneNumber", attr);
            }
                
            XMLUtils.endElement(contentHandler, "phoneNumbers");

            contentHandler.endDocument();
        }
        catch (SQLException e)
        {
            // The SQLException is kept as the cause so that the database error still appears in
            // logs.
            throw new ProcessingException("An error occurred while generating the list of phone numbers", e);
        }
    }

}
