/*
 * Streams a "gadgets" XML document that lists the gadget settings stored as user preferences for
 * the logged-in front-office user. generate reads the site name, service id and column count from
 * the sitemap parameters, then builds a storage context and context variables through the two
 * protected helpers. With these it asks the preferences manager for untyped preferences.
 * Preferences named with the "gadget_" prefix are parsed as JSON, grouped by vertical position,
 * and emitted as one element each. If no user is logged in, only the empty root element is
 * written.
 */
package org.daltalia.plugins.gadgets.generators;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.daltalia.runtime.plugins.core.userpref.UserPreferencesManager;
import org.daltalia.runtime.util.JSONUtils;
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
 * User gadgets generator
 */
public class UserGadgetsGenerator extends ServiceableGenerator
{
    /**
     * Set in service, so service must run before generate uses it.
     */
    private UserPreferencesManager _userPrefs;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        // Looks up the manager under its role with a ".FO" suffix and keeps that instance for
        // every later generate call.
        _userPrefs = (UserPreferencesManager) smanager.lookup(UserPreferencesManager.ROLE + ".FO");
    }
    
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
        String serviceId = parameters.getParameter("serviceUniqueId", "");
        // Defaults to 1 column, so without the parameter every X position greater than 0 is
        // clamped to 0.
        int columns = parameters.getParameterAsInteger("columns", 1);
        String siteName = parameters.getParameter("siteName", "");

        contentHandler.startDocument();
        XMLUtils.startElement(contentHandler, "gadgets");

        try
        {
            // Only a non-empty login attribute leads to the lookup; otherwise no gadget elements
            // are produced.
            String username = (String) request.getAttribute("Web:FO-login");
            if (StringUtils.isNotEmpty(username))
            {
                String storageContext = getStorageContext(siteName, serviceId);
                Map<String, String> contextVars = getContextVars(request, siteName);
                Map<String, String> unTypedUserPrefs = _userPrefs.getUnTypedUserPrefs(username, storageContext, contextVars);
                
                // The TreeMap orders the groups by ascending Y. Within a group, the HashMap gives
                // no fixed order, so gadgets that share a Y come out in any order.
                Map<Long, Map<String, String>> gadgetsSortedByPosY = new TreeMap<>();
                
                for (String userPrefName : unTypedUserPrefs.keySet())
                {
                    if (userPrefName.startsWith("gadget_"))
                    {
                        String settings = unTypedUserPrefs.get(userPrefName);
                        Map<String, Object> parse = JSONUtils.parse(settings);
                        
                        // A missing position_Y counts as 0. A value whose string form is not a
                        // whole number throws here, and the catch then ends the listing before any
                        // gadget is written.
                        long posY = Long.valueOf(parse.get("position_Y") != null ? String.valueOf(parse.get("position_Y")) : "0");
                        
                        if (!gadgetsSortedByPosY.containsKey(posY))
                        {
                            gadgetsSortedByPosY.put(posY, new HashMap<String, String>());
                        }
                        gadgetsSortedByPosY.get(posY).put(userPrefName, settings);
                    }
                }
                
                for (Map<String, String> gadgets : gadgetsSortedByPosY.values())
                {
                    for (String gadgetId : gadgets.keySet())
                    {
                        String settings = gadgets.get(gadgetId);
                        // The settings are parsed again because only the raw JSON strings were
                        // kept in the groups.
                        Map<String, Object> parse = JSONUtils.parse(settings);
                        String posY = parse.get("position_Y") != null ? String.valueOf(parse.get("position_Y")) : "0";
                        String posX = parse.get("position_X") != null ? String.valueOf(parse.get("position_X")) : "0";
                        
                        // Clamps X to the last column; with 3 columns, an X of 5 becomes "2". A
                        // non-numeric X throws, and gadgets already written stay in the output.
                        if (Integer.parseInt(posX) >= columns)
                        {
                            posX = String.valueOf(columns - 1);
                        }

                        AttributesImpl attr = new AttributesImpl();
                        attr.addAttribute("", "id", "id", "CDATA", gadgetId);
                        // A missing key becomes the text "null", because String.valueOf is applied
                        // to the null value.
                        attr.addAttribute("", "specUrl", "specUrl", "CDATA", String.valueOf(parse.get("specUrl")));
                        attr.addAttribute("", "gadgetUrl", "gadgetUrl", "CDATA", String.valueOf(parse.get("gadgetUrl")));
                        
                        if (parse.get("netvibesSpecUrl") != null)
                        {
                            attr.addAttribute("", "netvibesSpecUrl", "netvibesSpecUrl", "CDATA", String.valueOf(parse.get("netvibesSpecUrl")));
                        }
                        
                        attr.addAttribute("", "position_X", "position_X", "CDATA", posX);
                        attr.addAttribute("", "position_Y", "position_Y", "CDATA", posY);
                        
                        // The element's text content is the raw JSON settings string.
                        XMLUtils.createElement(contentHandler, "gadget", attr, settings);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The failure is logged and swallowed, so the root element is still closed and the
            // document ended.
            getLogger().error("Unable to get user gadgets", e);
        }

        XMLUtils.endElement(contentHandler, "gadgets");
        contentHandler.endDocument();
    }
    
    /**
     * Get the storage context for gadgets user preferences
     * @param siteName The site name
     * @param serviceId The service identifier
     * @return The storage context
     */
    protected String getStorageContext(String siteName, String serviceId)
    {
        // For siteName "www" and serviceId "svc1" this gives "/sites/www/svc1"; with an empty
        // serviceId it gives "/sites/www".
        return "/sites/" + siteName + (serviceId.length() > 0 ? "/" + serviceId : "");
    }
    
    /**
     * Get the context variables for gadgets user preferences
     * @param request The request
     * @param siteName The site name
     * @return The context variables
     */
    protected Map<String, String> getContextVars(Request request, String siteName)
    {
        Map<String, String> contextVars = new HashMap<>();
        String language = (String) request.getAttribute("sitemapLanguage");
        // Falls back to the "language" request parameter when the sitemap attribute is empty; the
        // result may still be null.
        if (StringUtils.isEmpty(language))
        {
            language = request.getParameter("language");
        }

        contextVars.put("siteName", siteName);
        contextVars.put("sitemapLanguage", language);
        
        return contextVars;
    }
    
}
