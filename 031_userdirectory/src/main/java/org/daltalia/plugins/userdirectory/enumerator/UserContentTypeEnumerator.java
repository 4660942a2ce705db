/*
 * Lists the content types used by the populations, mapping each content type id to its label from
 * the content type extension point. When there are at least two types, it adds a search-all entry.
 * service must run first to provide the population manager and the extension point. getEntries
 * rebuilds the map on every call, and getEntry looks up one key in it.
 */
package org.daltalia.plugins.userdirectory.enumerator;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.plugins.userdirectory.component.PopulationManager;
import org.daltalia.plugins.userdirectory.population.Population;
import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.runtime.util.parameter.Enumerator;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang.StringUtils;

/**
 * Enumerator to get user content types only from UserDirectory plugin
 *
 */
public class UserContentTypeEnumerator implements Enumerator, Serviceable
{
    private PopulationManager _populationManager;
    private ContentTypeExtensionPoint _cTypeEP;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        _populationManager = (PopulationManager) smanager.lookup(PopulationManager.ROLE);
        _cTypeEP = (ContentTypeExtensionPoint) smanager.lookup(ContentTypeExtensionPoint.ROLE);
    }

    @Override
    public I18nizableText getEntry(String value) throws Exception
    {
        // An unknown id returns null, and so does a comma list whose order differs from the one
        // built.
        return getEntries().get(value);
    }

    @Override
    public Map<Object, I18nizableText> getEntries() throws Exception
    {
        Map<Object, I18nizableText> entries = new HashMap<>();

        Map<String, Population> populations = _populationManager.getPopulations();

        for (Population population : populations.values())
        {
            // A type shared by several populations appears only once, since the map key is its id.
            for (String contentTypeId : population.getContentTypes())
            {
                // Each id must be registered in the extension point for its label to be read.
                ContentType cType = (ContentType) _cTypeEP.getExtension(contentTypeId);

                entries.put(contentTypeId, cType.getLabel());
            }
        }

        // Add a choice to search on all user content types
        if (entries.size() > 1)
        {
            // Example: types t1 and t2 give the key "t1,t2" in the map's iteration order, labelled
            // with the search-all text.
            String value = StringUtils.join(entries.keySet(), ',');
            entries.put(value, new I18nizableText("plugin.user-directory", "PLUGINS_USER_DIRECTORY_SEARCH_ALL_OPTION"));
        }

        return entries;
    }
}
