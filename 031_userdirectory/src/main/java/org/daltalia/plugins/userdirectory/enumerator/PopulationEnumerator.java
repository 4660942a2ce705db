/*
 * Lists the populations known to the population manager, mapping each population id to its label.
 * When configured, it also adds one extra entry whose key joins all the ids with commas. configure
 * reads the option that enables this extra entry, and service obtains the manager. getEntries
 * rebuilds the map from the manager on every call, and getEntry relies on that for single lookups.
 */
package org.daltalia.plugins.userdirectory.enumerator;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.plugins.userdirectory.component.PopulationManager;
import org.daltalia.plugins.userdirectory.population.Population;
import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.runtime.util.parameter.Enumerator;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang.StringUtils;

/**
 * Enumerator that gives population id as key and population label as value.
 */
public class PopulationEnumerator implements Enumerator, Serviceable, Configurable
{
    private PopulationManager _promoManager;
    /**
     * Set by configure, and false unless a child named all has the value true.
     */
    private boolean _allPopulation;

    public void service(ServiceManager manager) throws ServiceException
    {
        _promoManager = (PopulationManager) manager.lookup(PopulationManager.ROLE);
    }
    
    @Override
    public I18nizableText getEntry(String value) throws Exception
    {
        // The whole map is built on each call, so an unknown value returns null.
        return (I18nizableText) getEntries().get(value);
    }

    @Override
    public Map<Object, I18nizableText> getEntries() throws Exception
    {
        Map<Object, I18nizableText> entries = new HashMap<>();
        
        for (Population population : _promoManager.getPopulations().values())
        {
            String id = population.getId();
            I18nizableText label = population.getLabel();
            entries.put(id, label);
        }

        // When option activated, add a choice to search on all populations
        if (_allPopulation && entries.size() > 1)
        {
            // Example: populations a and b give the key "a,b", labelled with the search-all text;
            // the order follows HashMap iteration. With zero or one population this entry is
            // skipped.
            String value = StringUtils.join(entries.keySet(), ',');
            entries.put(value, new I18nizableText("plugin.user-directory", "PLUGINS_USER_DIRECTORY_SEARCH_ALL_OPTION"));
        }
        
        return entries;
    }
    
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // Having "all" choice is significant only if there are a minimum of 2
        // populations.
        // Default value is false.
        _allPopulation = false;

        // Avalon's getChild returns an empty configuration when the element is absent, so a
        // missing element leaves the option false.
        Configuration child = configuration.getChild("enumeration").getChild("custom-enumerator");
        for (Configuration conf : child.getChildren())
        {
            // Any child named all with the value true turns the option on. getAttribute throws if
            // a child has no name attribute.
            if (conf.getAttribute("name").equals("all") && conf.getValue().equals("true"))
            {
                _allPopulation = true;
            }
        }
    }
}
