/*
 * Stand-in of the Daltalia platform: the data sources of one kind, defined in the settings file:
 * PREFIX.ID.name, PREFIX.ID.description and the connection parameters PREFIX.ID.PARAM; PREFIX.default names
 * the default one.
 */
package org.daltalia.core.datasource;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.daltalia.runtime.start.Host;

/**
 * The data sources of one kind.
 */
public abstract class AbstractDataSourceManager
{
    /**
     * A data source.
     */
    public static class DataSourceDefinition
    {
        private final String _id;
        private final boolean _isDefault;
        private final Map<String, String> _parameters;

        DataSourceDefinition(String id, boolean isDefault, Map<String, String> parameters)
        {
            _id = id;
            _isDefault = isDefault;
            _parameters = parameters;
        }

        /**
         * @return the id
         */
        public String getId()
        {
            return _id;
        }

        /**
         * @return true if it is the default one of its kind
         */
        public boolean isDefault()
        {
            return _isDefault;
        }

        /**
         * @return the name
         */
        public String getName()
        {
            return _parameters.get("name");
        }

        /**
         * @return the description
         */
        public String getDescription()
        {
            return _parameters.get("description");
        }

        /**
         * @return the connection parameters (url, user, password...)
         */
        public Map<String, String> getParameters()
        {
            return _parameters;
        }
    }

    /**
     * @return the prefix of the settings of this kind
     */
    protected abstract String getSettingsPrefix();

    /**
     * @param includePrivate unused: every source is listed
     * @param includeInternal unused: every source is listed
     * @param includeDefault unused: every source is listed
     * @return the data sources, by id
     */
    public Map<String, DataSourceDefinition> getDataSourceDefinitions(boolean includePrivate, boolean includeInternal, boolean includeDefault)
    {
        Map<String, Map<String, String>> parameters = new TreeMap<>();
        String prefix = getSettingsPrefix() + ".";
        Host.getCurrent().getSettings().forEach((key, value) ->
        {
            int dot = key.indexOf('.', prefix.length());
            if (key.startsWith(prefix) && dot > 0)
            {
                parameters.computeIfAbsent(key.substring(prefix.length(), dot), k -> new HashMap<>()).put(key.substring(dot + 1), value);
            }
        });
        Map<String, DataSourceDefinition> definitions = new TreeMap<>();
        parameters.forEach((id, params) -> definitions.put(id, new DataSourceDefinition(id, id.equals(getDefaultDataSourceId()), params)));
        return definitions;
    }

    /**
     * @param id an id
     * @return the data source, or null
     */
    public DataSourceDefinition getDataSourceDefinition(String id)
    {
        return getDataSourceDefinitions(true, true, true).get(id);
    }

    /**
     * @return the id of the default data source, or null
     */
    public String getDefaultDataSourceId()
    {
        return Host.getCurrent().getSettings().get(getSettingsPrefix() + ".default");
    }
}
